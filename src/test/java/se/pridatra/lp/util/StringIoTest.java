package se.pridatra.lp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

public class StringIoTest {

    private static DataInputStream in(byte[] bytes) {
        return new DataInputStream(new ByteArrayInputStream(bytes));
    }

    @Test
    public void stringsRoundTripWithNullMarkers() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        StringIo.writeByteString(out, "Rue de Rivoli");
        StringIo.writeByteString(out, null);
        StringIo.writeShortString(out, "Église Saint-Étienne");
        StringIo.writeShortString(out, null);

        StringIo io = new StringIo(true);
        DataInputStream in = in(bytes.toByteArray());
        assertEquals("Rue de Rivoli", io.readByteString(in));
        assertNull(io.readByteString(in));
        assertEquals("Église Saint-Étienne", io.readShortString(in));
        assertNull(io.readShortString(in));
    }

    @Test
    public void longByteStringsAreCutAt127Bytes() throws IOException {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 200; i++) {
            // ASCII letters take one byte each, so 127 characters are 127 bytes.
            text.append((char) ('a' + i % 26));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        StringIo.writeByteString(new DataOutputStream(bytes), text.toString());
        // The cut happens on writing; reading returns just what was written.
        assertEquals(text.substring(0, 127), new StringIo(true).readByteString(in(bytes.toByteArray())));
    }

    @Test
    public void latinDecodingForOldRecords() throws IOException {
        // A length of 2, then 0xE9, which is "é" in Latin-1, and "t".
        byte[] bytes = { 2, (byte) 0xE9, 't' };
        assertEquals("ét", new StringIo(false, false).readByteString(in(bytes)));
    }
}
