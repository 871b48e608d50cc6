package opencard.core.event;

import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.Slot;

/**
 * Stand-in for the OpenCard Framework's CardTerminalEvent: a card came or went in a slot.
 */
public class CardTerminalEvent
{
    private Slot slot;

    public CardTerminalEvent(Slot slot)
    {
        this.slot = slot;
    }

    public CardTerminal getCardTerminal()
    {
        return slot.getCardTerminal();
    }

    public Slot getSlot()
    {
        return slot;
    }
}
