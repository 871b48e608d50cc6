/*
 * Calls OCFServer directly, without the request loop, against the configured readers, with an
 * empty services setting and defaultreader=r2. The tests check that handles follow card insertion
 * and removal, which readers a client's display, filter key and uid let it see, and the supported
 * card and reader lists. They also check client removal with its close listeners, version checks
 * and pair bookkeeping.
 */
package com.sun.opencard.server;

import static org.junit.Assert.*;

import com.sun.opencard.common.ObjectCloseListener;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import opencard.core.event.EventGenerator;
import org.junit.BeforeClass;
import org.junit.Test;

public class OCFServerTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        OCFTestSetup.setUp("", "ocf.client.default.defaultreader=r2\n");
        OCFServer.initializeOCF();
    }

    @Test
    public void cardInReaderGetsHandleAndLosesItWhenTakenOut() throws Exception
    {
        // OCFServerMain serves here only as the listener that creates and removes card handles.
        EventGenerator.getGenerator().addCTListener(new OCFServerMain());
        OCFTestSetup.insert("r1", "3B0102\n");
        // Events arrive from the generator's polling thread, so waitFor checks up to 50 times, 100
        // ms apart, about five seconds, before the assertions.
        OCFTestSetup.waitFor(() -> OCFServer.getCardHandle(null, "r1") != null);
        // ATR 3B0102 matches no configured factory, so the card is bound to UnknownCard and a
        // lookup under another card name gives null.
        OCFCardHandle card = OCFServer.getCardHandle("UnknownCard", "r1");
        assertEquals("3B0102", card.getCardID().toString());
        assertSame(card, OCFServer.getCardHandle(card.getHandle()));
        assertNull(OCFServer.getCardHandle("Other", "r1"));

        // Deleting the card file takes the card out of its reader.
        OCFTestSetup.card("r1").delete();
        OCFTestSetup.waitFor(() -> OCFServer.getCardHandle(null, "r1") == null);
        assertNull(OCFServer.getCardHandle(card.getHandle()));
        // Removal also closes the handle, so it is no longer active.
        assertFalse(card.isActive());
    }

    @Test
    public void readersFollowFilterKeyDisplayAndUid() throws Exception
    {
        OCFClientHandle client = clientOf(":1", ":1");
        // Display :1 and filter key :1 give the two :1 readers of uid 100, listed r2 before r1. r3
        // (key :2) and r4 (uid 200) are hidden.
        assertEquals(Arrays.asList("r2", "r1"), OCFServer.listTerminalNames(client));
        assertTrue(OCFServer.isTerminalVisible(client, "r1"));
        assertFalse(OCFServer.isTerminalVisible(client, "r3"));
        assertFalse(OCFServer.isTerminalVisible(client, "r4"));
        // The raw name keeps the |:1 that the short name drops. r4, which this client may not use,
        // gives null.
        assertEquals("r2|:1", OCFServer.getTerminalRawName(client, "r2"));
        assertNull(OCFServer.getTerminalRawName(client, "r4"));
        // Info about a reader's filter key is given even for r3, which this client does not see.
        assertEquals(":2", OCFServer.getTerminalInfo(client, "r3", "filterKey"));

        // ":*" sees every reader its uid may use: its display's by short name, the others by raw name
        OCFClientHandle all = clientOf(":2", ":*");
        assertEquals(Arrays.asList("r2|:1", "r1", "r3"), OCFServer.listTerminalNames(all));
        assertTrue(OCFServer.isTerminalVisible(all, "r1"));

        // isSupportedReader takes no client: r4 is configured though hidden from uid 100 clients,
        // while r9 is not configured.
        assertTrue(OCFServer.isSupportedReader("r4"));
        assertFalse(OCFServer.isSupportedReader("r9"));
        assertFalse(OCFServer.noReadersConfig());
    }

    @Test
    public void supportedCardsEndWithTheUnknownCardFactory()
    {
        assertEquals(Arrays.asList("UnknownCard"), Collections.list(OCFServer.listSupportedCards()));
        assertTrue(OCFServer.isSupportedCard("UnknownCard"));
        assertFalse(OCFServer.isSupportedCard("Other"));
        assertFalse(OCFServer.noCardsConfig());
    }

    @Test
    public void removingClientHandleClosesItAndTellsListeners() throws Exception
    {
        OCFClientHandle client = clientOf(":1", ":1");
        // Identical arguments still give a new client handle with its own value.
        assertNotEquals(client.getValue(), clientOf(":1", ":1").getValue());
        CountDownLatch closed = new CountDownLatch(1);
        // Notice may come on another thread, so the await below allows five seconds.
        client.addCloseListener(object -> closed.countDown());
        // a removed listener's waiting thread ends, and the listener is not told of the close
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        CountDownLatch told = new CountDownLatch(1);
        ObjectCloseListener removed = object -> told.countDown();
        client.addCloseListener(removed);
        // Threads that are new after addCloseListener are taken to be the listener's waiting
        // threads.
        Set<Thread> waiting = new HashSet<>(Thread.getAllStackTraces().keySet());
        waiting.removeAll(before);
        client.removeCloseListener(removed);
        // The join has a timeout, so a thread that never ends fails the assertion below instead of
        // hanging the test.
        for (Thread thread : waiting)
            thread.join(5000);
        assertFalse(waiting.stream().anyMatch(Thread::isAlive));
        assertEquals(1, told.getCount());

        OCFServer.removeClientHandle(client);
        // Removal drops the client from the server's lookup as well as closing it.
        assertNull(OCFServer.getClientHandle(client.getValue()));
        assertTrue(closed.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void versionsUpToOnePass()
    {
        assertTrue(OCFServer.checkVersion(1.0f));
        assertFalse(OCFServer.checkVersion(1.1f));
    }

    @Test
    public void pairIsFoundUntilRemoved()
    {
        OCFClientHandle client = clientOf(":1", ":1");
        // A null event, slot and card ID are enough here, because no card is accessed.
        OCFCardHandle card = new OCFCardHandle(99, null, null, null);
        OCFServer.addPair(new OCFPair(client, card));
        assertSame(card, OCFServer.getPair(client, card).getCardHandle());
        OCFServer.removePair(client, card);
        assertNull(OCFServer.getPair(client, card));
    }

    private static OCFClientHandle clientOf(String display, String filterKey)
    {
        // createClientHandle returns the handle's number, and getClientHandle turns it back into
        // the object.
        return OCFServer.getClientHandle(OCFServer.createClientHandle("app", 100, display, filterKey));
    }
}
