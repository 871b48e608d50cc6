/*
 * Runs the server. It starts the library and registers an instance as the card-reader listener, so
 * an inserted card gets a handle and a removal passes its reader's name to OCFServer.removeHandle.
 * It then reads request lines from standard input and prints one return line for each. The first
 * word of a request picks ocf or card dispatch, the fourth is the caller's uid, and the rest are
 * encoded parameters.
 */
package com.sun.opencard.server;

import com.sun.opencard.common.OCFConstants;
import com.sun.opencard.common.OCFParameters;
import com.sun.opencard.common.OCFReturnValues;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Vector;

import opencard.core.event.CTListener;
import opencard.core.event.CardTerminalEvent;
import opencard.core.event.EventGenerator;

/**
 * The start: starts the library, turns card-reader events into card handles, and serves
 * request lines from standard input until it ends,
 * "ocf|card serviceName method uid [param ...]", each param Base64-encoded.
 */
public class OCFServerMain
    implements CTListener
{
    public void cardInserted(CardTerminalEvent event)
    {
        OCFServer.createCardHandle(event);
    }

    public void cardRemoved(CardTerminalEvent event)
    {
        OCFServer.removeHandle(event.getCardTerminal().getName());
    }

    public static void main(String[] args) throws Exception
    {
        OCFServer.initializeOCF();
        // The listener is registered before any request is read, so card events can create the
        // handles that later requests look up.
        EventGenerator.getGenerator().addCTListener(new OCFServerMain());
        OCFDispatcher dispatcher = new OCFDispatcher();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        // Each line is trimmed and split on runs of whitespace, so extra spaces make no empty
        // fields. An empty line becomes [""] and ends as a parameter error in serve. The library
        // is shut down only when input ends.
        while ((line = in.readLine()) != null)
            System.out.println(serve(dispatcher, line.trim().split("\\s+")));
        OCFServer.shutdownOCF();
    }

    /**
     * Words 0 to 3 are the kind, service name, method and uid, and every word from index 4 on is
     * decoded as a parameter. Anything thrown while parsing or dispatching becomes
     * OCF_PARAMETER_ERROR. For example, "ocf OCFService" has two words, so request[3] is out of
     * range.
     */
    private static String serve(OCFDispatcher dispatcher, String[] request)
    {
        try
        {
            long uid = Long.parseLong(request[3]);
            Vector params = new Vector();
            for (int i = 4; i < request.length; i++)
                params.addElement(new OCFParameters("String", request[i], true));
            if (request[0].equals("ocf"))
                return dispatcher.dispatchOCFService(request[1], request[2], uid, params);
            if (request[0].equals("card"))
                return dispatcher.dispatchCardService(request[1], request[2], uid, params);
        }
        catch (Exception ex)
        {
        }
        // A kind other than ocf or card also ends here, with a null value.
        return new OCFReturnValues(OCFConstants.OCF_PARAMETER_ERROR, null).getReturnValues();
    }
}
