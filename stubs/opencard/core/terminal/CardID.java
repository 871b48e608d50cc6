package opencard.core.terminal;

import java.util.HexFormat;

/**
 * Stand-in for the OpenCard Framework's CardID: the card's ATR.
 */
public class CardID
{
    private byte[] atr;

    public CardID(byte[] atr)
    {
        this.atr = atr;
    }

    /**
     * Returns the ATR in upper-case hex
     */
    public String toString()
    {
        return HexFormat.of().withUpperCase().formatHex(atr);
    }
}
