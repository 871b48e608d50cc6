package com.sun.opencard.service.unknowncard;

import java.util.Enumeration;
import java.util.Vector;

import opencard.core.service.CardServiceFactory;
import opencard.core.terminal.CardID;

/**
 * The catch-all factory, last in the registry: it knows every card and offers no card
 * service. A card bound to it is one no other factory has claimed.
 */
public class UnknownCardServiceFactory
    extends CardServiceFactory
{
    public Enumeration cardServiceClasses(CardID cardID)
    {
        return new Vector().elements();
    }

    public String getName()
    {
        return "UnknownCard";
    }

    public boolean knows(CardID cardID)
    {
        return true;
    }
}
