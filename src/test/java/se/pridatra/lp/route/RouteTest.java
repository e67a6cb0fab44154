package se.pridatra.lp.route;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

import se.pridatra.lp.util.NaviCommandEncoder;
import se.pridatra.lp.util.Place;
import se.pridatra.lp.util.StringIo;

public class RouteTest {

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);

    /**
     * One segment as the route reader takes it. Speed goes in units of 2 km/h, so 72 km/h is sent
     * as 36.
     */
    private void segment(int lat, int lon, String street, int speed, int turn, String sign, int link)
            throws IOException {
        out.writeInt(lat);
        out.writeInt(lon);
        StringIo.writeByteString(out, street);
        out.writeByte(1); // kind
        out.writeByte(speed / 2);
        out.writeByte(0); // level
        out.write(turn);
        StringIo.writeByteString(out, sign);
        StringIo.writeByteString(out, null);
        out.writeByte(link);
        // Lane data follows only for turns other than 52, the plain segment.
        if (turn != 52) {
            out.write(0); // no lanes
            out.writeByte(0);
            out.write(0);
            StringIo.writeByteString(out, null);
        }
    }

    /** The route's head: no vehicle type, no description. */
    private void header(String name, int items, int junctions, int segments, int points) throws IOException {
        out.writeByte(0);
        StringIo.writeByteString(out, name);
        StringIo.writeShortString(out, null);
        out.writeByte(items);
        out.writeShort(junctions);
        out.writeShort(segments);
        out.writeInt(points);
    }

    private Route read(Vector destinations) throws IOException {
        Route route = new Route(destinations, 0, 0, null, null);
        route.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), new StringIo(true));
        return route;
    }

    @Test
    public void distancesTimesAndSignsAreWorkedOutFromTheSegments() throws IOException {
        Place destination = new Place((byte) 3, "Opéra", null, null);
        Vector destinations = new Vector();
        destinations.addElement(destination);
        header("Itinéraire", 1, 2, 3, 5); // junctions, segments, points
        // 1.1 km north on a 36 km/h street, with two shape points given as varints
        segment(4880000, 230000, "Rue de Rennes", 36, 52, null, -1);
        out.writeShort(2);
        // A shape point delta is a varint. In the first byte, bit 0 says a second byte follows and
        // the high bits sit above it: 1000 → (3 << 1 | 1) = 7, then 1000 & 0xFF = 232.
        out.writeByte((1000 >> 8) << 1 | 1); // +1000 in two bytes
        out.writeByte(1000 & 0xFF);
        out.writeByte(0);
        // Bit 0 is clear, so this delta is a single byte: 50 << 1 = 100.
        out.writeByte(50 << 1); // +50 in one byte
        out.writeByte(0);
        // turn right, then 333 m east at 72 km/h towards the signed exit
        segment(4881100, 230000, "Boulevard Saint-Germain", 72, 4, "Opéra", -1);
        out.writeShort(0);
        segment(4881100, 230450, "Place de l'Opéra", 72, 44, null, 0);
        out.writeShort(0);
        out.writeInt(4880000);
        out.writeInt(230000);
        out.writeInt(4881100);
        out.writeInt(230450);
        out.writeBoolean(true);

        Route route = read(destinations);

        assertEquals(5, route.nodeCount());
        // Node 2 is the second shape point. The deltas add up: 4880000 + 1000 + 50 = 4881050, that
        // is 48.8105°.
        assertEquals(48.8105f, route.nodeAt(2).lat, 1e-5f);
        // 1100 units of latitude are 0.011°, about 0.011 × 111.2 km = 1223 m. The 450 units east
        // at 48.81° are about 330 m.
        assertEquals(1223, route.segmentAt(1).distance, 2);
        assertEquals(route.segmentAt(1).distance + 330, route.totalDistance, 5);
        // Times: distance / speed for each segment before the next one.
        assertEquals(122, route.segmentAt(1).cumulativeTime, 1);
        assertEquals(122 + 16, route.totalTime, 1);
        assertEquals(2, route.junctionCount());
        assertEquals(4, route.junctionAt(0).getTurnType());
        assertSame(destination, route.pointSegmentAt(0).place);
        // The sign ahead is shown on the plain segment before it, within 2 km.
        assertEquals("Opéra", route.segmentAt(0).signs[0]);
        assertNull(route.segmentAt(2).signs);
    }

    /** The voice names a turn 1.5 km away as guidance does (sounds: NaviCommandEncoder.soundNames). */
    @Test
    public void theVoiceAnnouncesATurnOneAndAHalfKilometresAway() throws IOException {
        header(null, 0, 1, 1, 1);
        segment(4881100, 230000, "Boulevard Saint-Germain", 72, 4 | 2, null, -1); // turn right
        out.writeShort(0);
        for (int i = 0; i < 4; i++) {
            out.writeInt(0);
        }
        out.writeBoolean(true);
        TurnInstruction right = read(new Vector()).junctionAt(0);

        final byte[][] said = new byte[1][];
        new NaviCommandEncoder() {
            public boolean isConnected() {
                return false;
            }

            protected void send(byte[] sounds, int count) {
                // Only the first count sounds are the announcement, so the array is cut to that
                // length.
                said[0] = Arrays.copyOf(sounds, count);
            }
        }.sendInstruction(right, 1500);
        assertArrayEquals(new byte[] { 23, 11, 22, 24, 28 }, said[0]); // in 1point5 kilometer turn right
    }

    @Test
    public void aPlainJunctionIsDescribedByItsStreet() throws IOException {
        // a plain segment (52) that comes with a side is read as a junction, whose instruction text is empty
        TurnInstruction plain = new TurnInstruction(4880000, 230000, "Rue de Rennes", 0, 0, 0, null, 0, 0, 0, null, 52 | 2,
                new StringIo(true), new DataInputStream(new ByteArrayInputStream(new byte[] { 0, 0, 0, (byte) 255 })));
        assertTrue(plain.getDescription(), plain.getDescription().endsWith("sur Rue de Rennes."));
    }

    @Test
    public void aRouteWhosePointCountDisagreesIsRejected() throws IOException {
        header(null, 0, 0, 1, 3); // claims three points, sends one
        segment(4880000, 230000, "Rue de Rennes", 36, 52, null, -1);
        out.writeShort(0);
        // Any IOException passes, including one from running out of bytes. Only accepting the
        // route fails the test.
        try {
            read(new Vector());
            fail("malformed route accepted");
        } catch (IOException expected) {
        }
    }
}
