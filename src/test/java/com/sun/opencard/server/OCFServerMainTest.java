package com.sun.opencard.server;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class OCFServerMainTest
{
    @BeforeClass
    public static void setUp() throws Exception
    {
        OCFTestSetup.setUp("", "");
    }

    /**
     * Runs the start with the request lines on standard input; returns its return lines
     */
    static List<String> run(String... lines) throws Exception
    {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setIn(new ByteArrayInputStream((String.join("\n", lines) + "\n").getBytes()));
        System.setOut(new PrintStream(printed, true));
        try
        {
            OCFServerMain.main(new String[0]);
        }
        finally
        {
            System.setOut(out);
        }
        List<String> returned = new ArrayList<>();
        for (String line : printed.toString().split("\n"))
            if (line.startsWith("OCF_"))
                returned.add(line);
        return returned;
    }

    static String request(String kind, String method, long uid, Object... params)
    {
        String line = kind + " " + (kind.equals("ocf") ? "OCFService" : "SampleCard") + " " + method + " " + uid;
        for (Object param : params)
            line += " " + Base64.getEncoder().encodeToString(String.valueOf(param).getBytes());
        return line;
    }

    static String returned(String status, Object value)
    {
        return status + " " + Base64.getEncoder().encodeToString(String.valueOf(value).getBytes());
    }

    static String createClient() throws Exception
    {
        String line = run(request("ocf", "createClientHandle", 100, "app", ":1", ":1")).get(0);
        return new String(Base64.getDecoder().decode(line.substring("OCF_SUCCESS ".length())));
    }

    @Test
    public void clientSessionFindsTheCardInItsReader() throws Exception
    {
        OCFTestSetup.insert("r1", "3B0102\n");
        String client = createClient();
        List<String> out = run(request("ocf", "listTerminalNames", 100, client),
            request("ocf", "getCardHandle", 100, client, "UnknownCard", "r1"),
            request("ocf", "removeClientHandle", 100, client),
            request("ocf", "listTerminalNames", 100, client));
        assertEquals(returned("OCF_SUCCESS", "[r1, r2]"), out.get(0));
        assertEquals(returned("OCF_SUCCESS", OCFServer.getCardHandle(null, "r1").getHandle()), out.get(1));
        assertEquals(returned("OCF_SUCCESS", null), out.get(2));
        assertEquals(returned("OCF_INVALID_CLIENT", null), out.get(3));
    }

    @Test
    public void badRequestsGetErrorStatus() throws Exception
    {
        String client = createClient();
        List<String> out = run(request("ocf", "noSuchMethod", 100),
            request("ocf", "listTerminalNames", 200, client),
            request("ocf", "getTerminalInfo", 100, client, "r1"),
            "ocf OCFService");
        assertTrue(out.get(0).startsWith("OCF_EXCEPTION "));
        assertEquals(returned("OCF_INVALID_CLIENT", null), out.get(1));
        assertEquals(returned("OCF_PARAMETER_ERROR", null), out.get(2));
        assertEquals(returned("OCF_PARAMETER_ERROR", null), out.get(3));
    }
}
