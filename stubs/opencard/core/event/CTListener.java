package opencard.core.event;

/**
 * Stand-in for the OpenCard Framework's CTListener: told when a card is put in a reader or
 * taken out.
 */
public interface CTListener
{
    public void cardInserted(CardTerminalEvent event);

    public void cardRemoved(CardTerminalEvent event);
}
