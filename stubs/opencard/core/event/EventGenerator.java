package opencard.core.event;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Vector;

import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalRegistry;
import opencard.core.terminal.Slot;

/**
 * Stand-in for the OpenCard Framework's EventGenerator: it looks at the readers' card files
 * about once a second and tells its listeners of each card that came or went. A listener
 * that registers is told of the cards already there.
 */
public class EventGenerator
    implements Runnable
{
    private static EventGenerator generator = new EventGenerator();
    private Vector listeners = new Vector();
    private HashSet present = new HashSet();
    private Thread thread;

    public static EventGenerator getGenerator()
    {
        return generator;
    }

    public synchronized void addCTListener(CTListener listener)
    {
        poll();
        listeners.addElement(listener);
        Enumeration e = CardTerminalRegistry.getRegistry().getCardTerminals();
        while (e.hasMoreElements())
        {
            CardTerminal ct = (CardTerminal) e.nextElement();
            if (present.contains(ct))
                listener.cardInserted(new CardTerminalEvent(new Slot(ct)));
        }
    }

    private synchronized void poll()
    {
        Enumeration e = CardTerminalRegistry.getRegistry().getCardTerminals();
        while (e.hasMoreElements())
        {
            CardTerminal ct = (CardTerminal) e.nextElement();
            boolean inserted = ct.isCardPresent();
            if (inserted == present.contains(ct))
                continue;
            if (inserted)
                present.add(ct);
            else
                present.remove(ct);
            CardTerminalEvent event = new CardTerminalEvent(new Slot(ct));
            for (int i = 0; i < listeners.size(); i++)
            {
                if (inserted)
                    ((CTListener) listeners.elementAt(i)).cardInserted(event);
                else
                    ((CTListener) listeners.elementAt(i)).cardRemoved(event);
            }
        }
    }

    public void run()
    {
        while (thread == Thread.currentThread())
        {
            poll();
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException ex)
            {
            }
        }
    }

    /**
     * Starts watching the readers now in the CardTerminalRegistry
     */
    public synchronized void start()
    {
        stop();
        thread = new Thread(this, "EventGenerator");
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void stop()
    {
        if (thread != null)
            thread.interrupt();
        thread = null;
        listeners.clear();
        present.clear();
    }
}
