package opencard.core.service;

import java.util.Enumeration;
import java.util.Vector;

import opencard.core.terminal.CardID;

/**
 * Stand-in for the OpenCard Framework's CardServiceRegistry: the card service factories in
 * order, filled by SmartCard.start from OpenCard.services.
 */
public class CardServiceRegistry
{
    static CardServiceRegistry registry = new CardServiceRegistry();
    private Vector factories = new Vector();

    public static CardServiceRegistry getRegistry()
    {
        return registry;
    }

    public synchronized void addToEnd(CardServiceFactory factory)
    {
        factories.addElement(factory);
    }

    /**
     * Returns the first factory that knows the card, or null
     */
    public synchronized CardServiceFactory find(CardID cardID)
    {
        for (int i = 0; i < factories.size(); i++)
        {
            CardServiceFactory factory = (CardServiceFactory) factories.elementAt(i);
            if (factory.knows(cardID))
                return factory;
        }
        return null;
    }

    public synchronized CardServiceFactory getCardServiceFactory(String name)
    {
        for (int i = 0; i < factories.size(); i++)
        {
            CardServiceFactory factory = (CardServiceFactory) factories.elementAt(i);
            if (factory.getName().equals(name))
                return factory;
        }
        return null;
    }

    public synchronized Enumeration getCardServiceFactories()
    {
        return new Vector(factories).elements();
    }
}
