package opencard.core.service;

import opencard.core.event.CardTerminalEvent;
import opencard.core.event.EventGenerator;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalRegistry;
import opencard.core.terminal.Slot;
import opencard.core.util.OpenCardPropertyLoadingException;

/**
 * Stand-in for the OpenCard Framework's SmartCard. start() reads the system properties
 * OpenCard.services (factory class names, in order, separated by spaces) and OpenCard.terminals
 * (see CardTerminalRegistry) and starts watching the readers; an instance is a card in a slot.
 */
public class SmartCard
{
    private Slot slot;

    private SmartCard(Slot slot)
    {
        this.slot = slot;
    }

    public static void start()
        throws ClassNotFoundException, CardServiceException, OpenCardPropertyLoadingException,
               CardTerminalException
    {
        CardServiceRegistry services = new CardServiceRegistry();
        for (String name : System.getProperty("OpenCard.services", "").trim().split("\\s+"))
        {
            if (name.isEmpty())
                continue;
            try
            {
                services.addToEnd((CardServiceFactory) Class.forName(name).getDeclaredConstructor().newInstance());
            }
            catch (ClassNotFoundException ex)
            {
                throw ex;
            }
            catch (ReflectiveOperationException ex)
            {
                throw new CardServiceException(name + ": " + ex);
            }
        }
        CardServiceRegistry.registry = services;
        CardTerminalRegistry.load(System.getProperty("OpenCard.terminals", ""));
        EventGenerator.getGenerator().start();
    }

    public static void shutdown()
    {
        EventGenerator.getGenerator().stop();
    }

    public static SmartCard getSmartCard(CardTerminalEvent event)
    {
        return new SmartCard(event.getSlot());
    }

    public CardService getCardService(Class cls, boolean block)
        throws CardServiceException
    {
        try
        {
            CardService service = (CardService) cls.getDeclaredConstructor().newInstance();
            service.setCard(this);
            return service;
        }
        catch (ReflectiveOperationException ex)
        {
            throw new CardServiceException(cls.getName() + ": " + ex);
        }
    }

    public Slot getSlot()
    {
        return slot;
    }

    /**
     * A card read from a file holds nothing to give back.
     */
    public void close()
    {
    }
}
