package opencard.core.terminal;

import java.util.Enumeration;
import java.util.Vector;

import opencard.core.util.OpenCardPropertyLoadingException;

/**
 * Stand-in for the OpenCard Framework's CardTerminalRegistry: the readers named in
 * OpenCard.terminals, entries separated by spaces, each name,filterKey,uid,cardFile.
 */
public class CardTerminalRegistry
{
    private static CardTerminalRegistry registry = new CardTerminalRegistry();
    private Vector terminals = new Vector();

    public static CardTerminalRegistry getRegistry()
    {
        return registry;
    }

    /**
     * Each entry here is name,filterKey,uid,cardFile and makes a file-backed reader directly,
     * unlike OpenCard, where an entry names a CardTerminalFactory class, then name, type and
     * address, separated by '|'.
     */
    public static void load(String entries)
        throws OpenCardPropertyLoadingException
    {
        CardTerminalRegistry loaded = new CardTerminalRegistry();
        for (String entry : entries.trim().split("\\s+"))
        {
            if (entry.isEmpty())
                continue;
            String[] f = entry.split(",");
            try
            {
                loaded.terminals.addElement(new CardTerminal(f[0], f[1], Long.parseLong(f[2]), f[3]));
            }
            catch (RuntimeException ex)
            {
                throw new OpenCardPropertyLoadingException("OpenCard.terminals: " + entry);
            }
        }
        registry = loaded;
    }

    public CardTerminal cardTerminalForName(String name)
    {
        for (int i = 0; i < terminals.size(); i++)
        {
            CardTerminal ct = (CardTerminal) terminals.elementAt(i);
            if (ct.getName().equals(name))
                return ct;
        }
        return null;
    }

    public Enumeration getCardTerminals()
    {
        return terminals.elements();
    }
}
