/*
 * Checks OCFUtils settings and parameter encoding against files it writes to /etc/smartcard: a
 * settings file with one client default and one server setting, and a separate keys file. Settings
 * are read, changed with listener notice and a backup copy, listed with or without key names, and
 * deleted.
 */
package com.sun.opencard.utils;

import static org.junit.Assert.*;

import com.sun.opencard.common.OCFException;

import java.beans.PropertyChangeEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class OCFUtilsTest
{
    @BeforeClass
    public static void writeSettings() throws Exception
    {
        Files.createDirectories(Path.of("/etc/smartcard"));
        // The client default is the fallback that the first lookup uses, and ocf.server.old is
        // there to be deleted.
        Files.writeString(Path.of("/etc/smartcard/opencard.properties"), "ocf.client.default.timeout=30\nocf.server.old=1\n");
        Files.writeString(Path.of("/etc/smartcard/.keys"), "ocf.server.keys.k=secret\n");
    }

    @Test
    public void settingsAreReadWrittenAndDeleted() throws Exception
    {
        // ocf.client.app.timeout is not set, so the ocf.client.default. value 30 is returned.
        assertEquals("30", OCFUtils.getProperty("ocf.client.app.timeout", null));
        assertEquals("secret", OCFUtils.getProperty("ocf.server.keys.k", null));
        assertEquals("d", OCFUtils.getProperty("ocf.server.missing", "d"));
        // With no value and a null default, the lookup throws instead of returning null.
        assertThrows(OCFException.class, () -> OCFUtils.getProperty("ocf.server.missing", null));

        List<PropertyChangeEvent> told = new Vector<>();
        OCFUtils.addPropertyChangeListener(told::add);
        OCFUtils.setProperty("ocf.server.new", "2");
        // The event is read right after setProperty returns, so the listener must run before the
        // call returns.
        assertEquals("2", told.get(0).getNewValue());
        assertTrue(Files.readString(Path.of("/etc/smartcard/opencard.properties")).contains("ocf.server.new=2"));
        // The .bak file holds the settings as they were before this write.
        assertFalse(Files.readString(Path.of("/etc/smartcard/opencard.properties.bak")).contains("ocf.server.new"));

        List names = Collections.list(OCFUtils.listPropertyNames(false));
        assertTrue(names.contains("ocf.server.new") && !names.contains("ocf.server.keys.k"));
        assertTrue(Collections.list(OCFUtils.listPropertyNames(true)).contains("ocf.server.keys.k"));

        // The removed value "1" is returned, and a second change event names the deleted setting.
        assertEquals("1", OCFUtils.deleteProperty("ocf.server.old"));
        assertEquals("ocf.server.old", told.get(1).getPropertyName());
        assertFalse(Files.readString(Path.of("/etc/smartcard/opencard.properties")).contains("ocf.server.old"));
    }

    @Test
    public void encodedParamsHaveNoLineBreaksAndDecodeBack() throws Exception
    {
        String text = "x".repeat(100);
        String encoded = OCFUtils.encodeParams(text);
        // 100 bytes encode to 136 characters, more than the 76 at which MIME Base64 breaks lines;
        // the result must stay on one line because requests and replies are whitespace-split
        // lines.
        assertFalse(encoded.contains("\n"));
        assertEquals(text, new String((byte[]) OCFUtils.decodeParams(encoded)));
        // null is encoded through its String form, so it decodes to the bytes of "null".
        assertEquals("null", new String((byte[]) OCFUtils.decodeParams(OCFUtils.encodeParams(null))));
    }
}
