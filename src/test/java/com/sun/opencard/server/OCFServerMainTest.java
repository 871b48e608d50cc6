/*
 * Runs OCFServerMain end to end. Standard input and output are swapped for pipes and main runs on
 * its own thread. Each test writes a request line and reads the reply. Parameters are sent as the
 * Base64 of their String form, and replies are compared with a status word followed by an encoded
 * value. All tests share one server and its readers, so each first creates its own client handle.
 * The last test calls OCFDispatcher.invokeMethod directly to see which Hashtable contents a
 * parameter may hold.
 */
package com.sun.opencard.server;

import static org.junit.Assert.*;

import com.sun.opencard.common.OCFParameters;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The start serving request lines on its standard input, with the sample card service, a
 * SampleCard card in r1 (PIN 1234, data "hello") and a card of ATR 3B0C0D in r3.
 */
public class OCFServerMainTest
{
    /**
     * The write end of the pipe that feeds the server's System.in; autoflush sends each request at
     * once.
     */
    private static PrintStream requests;
    private static BufferedReader returns;

    @BeforeClass
    public static void start() throws Exception
    {
        // Settings and card files are written before main starts the library, which reads them.
        OCFTestSetup.setUp("samplecard.SampleCardFactory", "");
        OCFTestSetup.insert("r1", "3B0A0B\n1234\nhello\n");
        OCFTestSetup.insert("r3", "3B0C0D\n");
        PipedOutputStream in = new PipedOutputStream();
        // System.in and System.out are replaced before main runs, so its reader and its println
        // use these pipes.
        System.setIn(new PipedInputStream(in));
        requests = new PrintStream(in, true);
        PipedInputStream out = new PipedInputStream();
        System.setOut(new PrintStream(new PipedOutputStream(out), true));
        returns = new BufferedReader(new InputStreamReader(out));
        // main blocks on readLine until input ends, so it gets its own thread.
        new Thread(() ->
        {
            try
            {
                OCFServerMain.main(new String[0]);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }).start();
    }

    /**
     * Sends a request line; returns the start's return line for it
     */
    static String ask(String kind, String method, long uid, Object... params) throws Exception
    {
        // For example, ask("ocf", "listTerminalNames", 100, client) sends "ocf OCFService
        // listTerminalNames 100" followed by the encoded client, with the uid as the fourth word,
        // as serve expects.
        String line = kind + " " + (kind.equals("ocf") ? "OCFService" : "SampleCard") + " " + method + " " + uid;
        for (Object param : params)
            line += " " + encoded(param);
        return ask(line);
    }

    static String ask(String line) throws Exception
    {
        requests.println(line);
        String returned;
        // Lines that do not start with OCF_ are skipped, because anything else printed to
        // System.out shares this pipe; every status code starts with OCF_.
        while (!(returned = returns.readLine()).startsWith("OCF_"))
            ;
        return returned;
    }

    /**
     * Encodes the String form, so handle 42 is sent as the Base64 of "42" and null as the Base64
     * of "null".
     */
    static String encoded(Object value)
    {
        return Base64.getEncoder().encodeToString(String.valueOf(value).getBytes());
    }

    static String value(String returned)
    {
        return new String(Base64.getDecoder().decode(returned.substring(returned.indexOf(' ') + 1)));
    }

    static String createClient() throws Exception
    {
        // Uid 100 with display :1 and filter key :1; the decoded value is the client handle's
        // number as text.
        return value(ask("ocf", "createClientHandle", 100, "app", ":1", ":1"));
    }

    @Test
    public void clientSessionFindsTheCardInItsReader() throws Exception
    {
        String client = createClient();
        assertEquals("OCF_SUCCESS " + encoded("[r1, r2]"), ask("ocf", "listTerminalNames", 100, client));
        // The server runs in this JVM, so the expected handle is read straight from OCFServer.
        assertEquals("OCF_SUCCESS " + encoded(OCFServer.getCardHandle(null, "r1").getHandle()),
            ask("ocf", "getCardHandle", 100, client, "SampleCard", "r1"));
        assertEquals("OCF_SUCCESS " + encoded(null), ask("ocf", "removeClientHandle", 100, client));
        // After removal, the same client number is refused.
        assertEquals("OCF_INVALID_CLIENT " + encoded(null), ask("ocf", "listTerminalNames", 100, client));
    }

    @Test
    public void badRequestsGetErrorStatus() throws Exception
    {
        String client = createClient();
        // An unknown method gives OCF_EXCEPTION, not a parameter error.
        assertTrue(ask("ocf", "noSuchMethod", 100).startsWith("OCF_EXCEPTION "));
        // Uid 200 did not create this client, so it is refused.
        assertEquals("OCF_INVALID_CLIENT " + encoded(null), ask("ocf", "listTerminalNames", 200, client));
        // getTerminalInfo takes three parameters; with two, the call fails as a parameter error.
        assertEquals("OCF_PARAMETER_ERROR " + encoded(null), ask("ocf", "getTerminalInfo", 100, client, "r1"));
        assertEquals("OCF_PARAMETER_ERROR " + encoded(null), ask("ocf OCFService"));
    }

    @Test
    public void pinIsKeptAfterValidateAndUnlockForItsUidOnly() throws Exception
    {
        String client = createClient();
        String card = value(ask("ocf", "getCardHandle", 100, client, "SampleCard", "r1"));
        // The handle object is fetched directly so that the test can inspect its PIN and uid.
        OCFCardHandle handle = OCFServer.getCardHandle(Long.parseLong(card));

        // A wrong PIN throws, and no PIN is stored.
        assertTrue(ask("card", "validateAndUnlock", 100, client, card, "0000").startsWith("OCF_EXCEPTION "));
        assertNull(handle.getPin());
        assertEquals("OCF_SUCCESS " + encoded(null), ask("card", "validateAndUnlock", 100, client, card, "1234"));
        assertEquals("1234", handle.getPin());
        assertEquals(100, handle.getUID());

        // Each status checked below differs from this successful read in one input: the uid (200,
        // then 0) or the card number (999, which no handle has).
        assertEquals("OCF_SUCCESS " + encoded("hello"), ask("card", "readData", 100, client, card));
        assertEquals("OCF_INVALID_CLIENT " + encoded(null), ask("card", "readData", 200, client, card));
        assertEquals("OCF_UNAUTHORIZED_ACCESS " + encoded(null), ask("card", "readData", 0, client, card));
        assertEquals("OCF_INVALID_CARD " + encoded(null), ask("card", "readData", 100, client, 999));
    }

    @Test
    public void settingAnAtrRebindsAnUnknownCard() throws Exception
    {
        String client = createClient();
        // The r3 card (ATR 3B0C0D) is not claimed by SampleCard at first, so a SampleCard lookup
        // finds nothing.
        assertEquals("OCF_NOCARD " + encoded(null), ask("ocf", "getCardHandle", 100, client, "SampleCard", "r3"));
        // Adding 3B0C0D to SampleCard's ATR list lets the r3 card be found as SampleCard; this
        // reply is not checked.
        ask("ocf", "setProperty", 100, "ocf.server.SampleCard.ATR", "3B0A0B 3B0C0D");
        assertEquals("OCF_SUCCESS " + encoded(OCFServer.getCardHandle(null, "r3").getHandle()),
            ask("ocf", "getCardHandle", 100, client, "SampleCard", "r3"));
    }

    /**
     * The target of the direct invokeMethod calls, with one Hashtable parameter.
     */
    public static class Target
    {
        public String take(Hashtable table)
        {
            return String.valueOf(table);
        }
    }

    @Test
    public void hashtableParameterHoldsJavaClassesOnly() throws Exception
    {
        Hashtable table = new Hashtable();
        table.put("n", 1);
        assertEquals("{n=1}", take(table));
        table.put("client", new OCFClientHandle("app", 1, 100, ":1", ":1"));
        // Once the table also holds an OCFClientHandle, the dispatcher answers OCF_PARAMETER_ERROR
        // instead of calling take.
        assertEquals("OCF_PARAMETER_ERROR " + encoded(null), take(table));
    }

    /**
     * Java-serializes the table, Base64-encodes the bytes and wraps them as one encoded Hashtable
     * parameter. invokeMethod thus gets what a client request would carry, with 100 as the
     * caller's uid.
     */
    private static String take(Hashtable table) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(table);
        Vector params = new Vector();
        params.addElement(new OCFParameters("Hashtable", Base64.getEncoder().encodeToString(bytes.toByteArray()), true));
        return new OCFDispatcher().invokeMethod(Target.class, new Target(), "take", params, 100);
    }
}
