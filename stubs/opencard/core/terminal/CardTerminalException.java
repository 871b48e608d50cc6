package opencard.core.terminal;

/**
 * Stand-in for the OpenCard Framework's CardTerminalException.
 */
public class CardTerminalException
    extends Exception
{
    public CardTerminalException(String message)
    {
        super(message);
    }
}
