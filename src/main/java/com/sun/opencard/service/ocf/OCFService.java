package com.sun.opencard.service.ocf;

/**
 * The server's own calls that a client reaches through OCFDispatcher.dispatchOCFService.
 */
public class OCFService
{
    private long uid;

    public OCFService(long uid)
    {
        this.uid = uid;
    }
}
