package samplecard;

import opencard.core.service.CardService;
import opencard.core.terminal.CardTerminalException;

/**
 * The card service of the sample plug-in: its card file holds the ATR, the PIN and the data,
 * one a line.
 */
public class SampleCard
    extends CardService
{
    String line(int index)
        throws CardTerminalException
    {
        return getCard().getSlot().getCardTerminal().readCard().get(index).trim();
    }
}
