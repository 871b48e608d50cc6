/*
 * Implements the server's own calls by passing each to OCFServer or OCFUtils and wrapping the
 * result through success as an OCF_SUCCESS line. Methods declared throws Exception let a failure
 * leave the method without building a line here. getCardHandle is the only method that builds a
 * status other than success, OCF_NOCARD when no card matches.
 */
package com.sun.opencard.service.ocf;

import com.sun.opencard.common.OCFConstants;
import com.sun.opencard.common.OCFReturnValues;
import com.sun.opencard.server.OCFCardHandle;
import com.sun.opencard.server.OCFClientHandle;
import com.sun.opencard.server.OCFServer;
import com.sun.opencard.utils.OCFUtils;

import java.util.Collections;

/**
 * The server's own calls that a client reaches through OCFDispatcher.dispatchOCFService.
 * Each returns a return line; what a call throws reaches the client as OCF_EXCEPTION.
 */
public class OCFService
{
    /**
     * The caller's uid for this instance; it is read only by createClientHandle, which passes it
     * on for the new client.
     */
    private long uid;

    public OCFService(long uid)
    {
        this.uid = uid;
    }

    /**
     * Every successful result passes through here. A null result, as from removeClientHandle or
     * setProperty, is encoded like any other value.
     */
    private static String success(Object result)
    {
        return new OCFReturnValues(OCFConstants.OCF_SUCCESS, result).getReturnValues();
    }

    /**
     * In the tests OCFServer.checkVersion answers true for 1.0 and false for 1.1.
     */
    public String checkVersion(float version)
    {
        return success(OCFServer.checkVersion(version));
    }

    public String createClientHandle(String appName, String display, String filterKey)
    {
        return success(OCFServer.createClientHandle(appName, uid, display, filterKey));
    }

    public String removeClientHandle(OCFClientHandle client) throws Exception
    {
        OCFServer.removeClientHandle(client);
        return success(null);
    }

    public String listTerminalNames(OCFClientHandle client) throws Exception
    {
        return success(OCFServer.listTerminalNames(client));
    }

    public String isTerminalVisible(OCFClientHandle client, String name)
    {
        return success(OCFServer.isTerminalVisible(client, name));
    }

    public String getTerminalRawName(OCFClientHandle client, String name)
    {
        return success(OCFServer.getTerminalRawName(client, name));
    }

    public String getTerminalInfo(OCFClientHandle client, String name, String property)
    {
        return success(OCFServer.getTerminalInfo(client, name, property));
    }

    public String isSupportedReader(String name)
    {
        return success(OCFServer.isSupportedReader(name));
    }

    public String noReadersConfig()
    {
        return success(OCFServer.noReadersConfig());
    }

    /**
     * Collections.list copies the enumeration into a list, so the value given to success holds
     * every name at once.
     */
    public String listSupportedCards()
    {
        return success(Collections.list(OCFServer.listSupportedCards()));
    }

    public String isSupportedCard(String name)
    {
        return success(OCFServer.isSupportedCard(name));
    }

    public String noCardsConfig()
    {
        return success(OCFServer.noCardsConfig());
    }

    /**
     * The client gets back only the handle's number, which later card requests carry as a
     * parameter.
     */
    public String getCardHandle(OCFClientHandle client, String cardType, String readerName)
    {
        OCFCardHandle card = OCFServer.getCardHandle(cardType, readerName);
        if (card == null)
            return new OCFReturnValues(OCFConstants.OCF_NOCARD, null).getReturnValues();
        return success(card.getHandle());
    }

    public String getProperty(String property, String defaultValue) throws Exception
    {
        return success(OCFUtils.getProperty(property, defaultValue));
    }

    public String setProperty(String property, String value) throws Exception
    {
        OCFUtils.setProperty(property, value);
        return success(null);
    }

    /**
     * The value that the setting held before deletion is returned, as OCFUtilsTest checks.
     */
    public String deleteProperty(String property) throws Exception
    {
        return success(OCFUtils.deleteProperty(property));
    }

    /**
     * includeKeys chooses whether names from the separate keys file are listed too.
     */
    public String listPropertyNames(boolean includeKeys) throws Exception
    {
        return success(Collections.list(OCFUtils.listPropertyNames(includeKeys)));
    }
}
