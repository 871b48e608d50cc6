package opencard.core.service;

import java.util.Enumeration;

import opencard.core.terminal.CardID;

/**
 * Stand-in for the OpenCard Framework's CardServiceFactory: it tells which cards it knows
 * and the card service classes it offers for them.
 */
public abstract class CardServiceFactory
{
    public abstract String getName();

    public abstract boolean knows(CardID cardID);

    public abstract Enumeration cardServiceClasses(CardID cardID);
}
