package com.sun.opencard.server;

/**
 * A client handle together with a card handle it uses.
 */
public class OCFPair
{
    private OCFClientHandle _clientHandle;
    private OCFCardHandle _cardHandle;

    public OCFPair(OCFClientHandle clientHandle, OCFCardHandle cardHandle)
    {
        _clientHandle = clientHandle;
        _cardHandle = cardHandle;
    }

    public OCFCardHandle getCardHandle()
    {
        return _cardHandle;
    }

    public OCFClientHandle getClientHandle()
    {
        return _clientHandle;
    }
}
