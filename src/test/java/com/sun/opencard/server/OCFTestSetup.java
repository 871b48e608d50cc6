package com.sun.opencard.server;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

/**
 * Puts the shipped settings (and the extra lines given) in /etc/smartcard before OCFUtils
 * loads them, and sets up the stand-in readers r1 and r2|:1 (filter key :1, uid 100),
 * r3 (filter key :2, uid 100) and r4 (filter key :1, uid 200), their card files in cards.
 */
class OCFTestSetup
{
    static File cards;

    static void setUp(String services, String extraSettings) throws Exception
    {
        Files.createDirectories(Path.of("/etc/smartcard"));
        Files.writeString(Path.of("/etc/smartcard/opencard.properties"),
            Files.readString(Path.of("stubs/opencard.properties")) + extraSettings);
        cards = Files.createTempDirectory("cards").toFile();
        cards.deleteOnExit();
        System.setProperty("OpenCard.services", services);
        System.setProperty("OpenCard.terminals", "r1,:1,100," + card("r1") + " r2|:1,:1,100," + card("r2")
            + " r3,:2,100," + card("r3") + " r4,:1,200," + card("r4"));
    }

    static File card(String reader)
    {
        return new File(cards, reader);
    }

    static void insert(String reader, String content) throws Exception
    {
        Files.writeString(card(reader).toPath(), content);
        card(reader).deleteOnExit();
    }

    static void waitFor(BooleanSupplier condition) throws Exception
    {
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++)
            Thread.sleep(100);
    }
}
