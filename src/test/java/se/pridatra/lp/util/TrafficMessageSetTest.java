package se.pridatra.lp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

import se.pridatra.lp.MidletRunner;

public class TrafficMessageSetTest {

    private static void message(DataOutputStream out, int code, int type, int expirySeconds) throws IOException {
        out.writeInt(code);
        StringIo.writeShortString(out, "Titre " + code);
        StringIo.writeShortString(out, "Description " + code);
        out.write(type);
        out.write(0);
        StringIo.writeByteString(out, "Message " + code);
        out.writeInt(expirySeconds);
        out.write(0);
        // The effect's bytes, 3 and the int 120, are read and thrown away.
        out.write(1); // one effect, skipped
        out.write(3);
        out.writeInt(120);
    }

    private static void point(DataOutputStream out, int lat, int lon) throws IOException {
        out.writeByte('P');
        out.writeInt(lat);
        out.writeInt(lon);
        out.writeByte(0);
    }

    /** The reply read into the set of a traffic request over central Paris. */
    private static TrafficMessageSet read(ByteArrayOutputStream bytes) throws IOException {
        // The mask 0xFE keeps types 1 to 7 and drops type 0.
        TrafficMessageSet set = new TrafficMessageSet(new BoundingBox(48.85f, 2.32f, 48.87f, 2.35f), 500f, 0xFE);
        set.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), new StringIo(true));
        return set;
    }

    @Test
    public void areaMessagesAreReadFilteredAndPurged() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A flag, then the number of messages; each message is followed by its location, tagged
        // 'P', 'A' or 'L'.
        out.writeBoolean(true);
        out.writeShort(4);
        message(out, 1, 1, 3600); // road works at a point
        point(out, 4886000, 233000);
        message(out, 2, 2, 0); // an accident over an area, no expiry
        out.writeByte('A');
        out.writeInt(4885000);
        out.writeInt(232000);
        out.writeInt(4887000);
        out.writeInt(235000);
        message(out, 3, 3, 600); // a queue along a line
        out.writeByte('L');
        // Two points, each followed by a byte.
        out.write(2);
        out.writeInt(4886100);
        out.writeInt(233100);
        out.writeByte(1);
        out.writeInt(4886200);
        out.writeInt(233300);
        out.writeByte(1);
        message(out, 4, 3, -60); // expired already
        point(out, 4886300, 233400);

        TrafficMessageSet set = read(bytes);

        // The message whose expiry is already past, -60 s, is dropped on reading, so three of the
        // four remain in their order.
        assertEquals(3, set.size());
        assertEquals("Titre 2", set.getMessage(1).title);
        assertTrue(set.getMessage(1).isAccident());
        assertEquals(2, set.getMessage(2).locations.length);
        // 4886200 E5 is the line's northern point, 48.862°.
        assertEquals(48.862f, set.getMessage(2).getArea().maxX, 1e-5f);
        assertTrue(set.isValid());

        // Narrowing the mask drops the other types; widening it needs a new request.
        assertTrue(set.applyFlags(1 << 3));
        assertEquals(1, set.size());
        assertEquals(3, set.getMessage(0).code);
        // Dropped messages cannot come back, so widening the mask returns false.
        assertFalse(set.applyFlags(0xFE));
    }

    /** The set's id, by which the maps know to redraw it, changes when a message expires. */
    @Test
    public void theSetIdChangesWhenAMessageExpires() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBoolean(true);
        out.writeShort(2);
        for (int expirySeconds : new int[] { 1, 3600 }) {
            // The code equals the expiry, so the remaining message shows which one expired.
            message(out, expirySeconds, 1, expirySeconds);
            point(out, 4886000, 233000);
        }
        TrafficMessageSet set = read(bytes);

        int id = set.hashCode();
        // The first message expires after 1 s; the wait ends once the set's id changes.
        MidletRunner.await("the first message to expire", () -> set.hashCode() != id);
        assertEquals(1, set.size());
        assertEquals(3600, set.getMessage(0).code);
    }
}
