package opencard.core.terminal;

import java.util.HexFormat;
import java.util.List;

/**
 * Stand-in for the OpenCard Framework's Slot: the one slot of a reader.
 */
public class Slot
{
    private CardTerminal terminal;

    public Slot(CardTerminal terminal)
    {
        this.terminal = terminal;
    }

    public CardTerminal getCardTerminal()
    {
        return terminal;
    }

    /**
     * Returns the card's ATR, read from the first line of its file, or null when there is no card
     */
    public CardID getCardID()
        throws CardTerminalException
    {
        List<String> lines = terminal.readCard();
        if (lines == null || lines.isEmpty())
            return null;
        try
        {
            return new CardID(HexFormat.of().parseHex(lines.get(0).trim()));
        }
        catch (IllegalArgumentException ex)
        {
            throw new CardTerminalException(terminal.getName() + ": no ATR in hex");
        }
    }
}
