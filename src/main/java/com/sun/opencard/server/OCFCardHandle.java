package com.sun.opencard.server;

import com.sun.opencard.common.ClosableObject;
import com.sun.opencard.common.OCFDebug;

import opencard.core.event.CardTerminalEvent;
import opencard.core.service.CardServiceFactory;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CardID;
import opencard.core.terminal.Slot;

/**
 * The handle of a card in a reader, bound to the card service factory that knows it.
 * It keeps the PIN and the uid of a successful validateAndUnlock.
 */
public class OCFCardHandle
    extends ClosableObject
{
    private long _handle;
    private CardTerminalEvent _event;
    private Slot _slot;
    private CardID _cardID;
    private CardServiceFactory _factory;
    private String _pin;
    private long _uid;

    public OCFCardHandle(long handle, CardTerminalEvent event, Slot slot, CardID cardID)
    {
        _handle = handle;
        _event = event;
        _slot = slot;
        _cardID = cardID;
    }

    protected void close()
    {
        debug("close", "");
        super.close();
    }

    void debug(String method, String message)
    {
        try
        {
            OCFDebug.debugln( "OCFCardHandle::" + method + " " + message);
        }
        catch (Exception ex)
        {
        }
    }

    public CardID getCardID()
    {
        return _cardID;
    }

    /**
     * Returns the name of the card service factory the card is bound to
     */
    public String getCardName()
    {
        return _factory.getName();
    }

    public long getHandle()
    {
        return _handle;
    }

    public String getPin()
    {
        return _pin;
    }

    public String getReaderName()
    {
        return _slot.getCardTerminal().getName();
    }

    /**
     * Returns a SmartCard for this card; the caller closes it
     */
    public SmartCard getSmartCard()
    {
        return SmartCard.getSmartCard(_event);
    }

    public long getUID()
    {
        return _uid;
    }

    /**
     * The card's reader authorizes the client's uid
     */
    public boolean isAccessGranted(OCFClientHandle client)
    {
        return _slot.getCardTerminal().isClientAuthorized(client.getUID());
    }

    public void setCardServiceFactory(CardServiceFactory factory)
    {
        _factory = factory;
    }

    public void setPin(String pin)
    {
        _pin = pin;
    }

    public void setUID(long uid)
    {
        _uid = uid;
    }

    public String toString()
    {
        String rtn = "";
        rtn += "Card handle card name = " + getCardName();
        rtn += "\nCard handle reader = " + getReaderName();
        rtn += "\nCard handle value = " + _handle;
        return rtn;
    }
}
