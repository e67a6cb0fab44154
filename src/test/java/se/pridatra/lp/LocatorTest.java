package se.pridatra.lp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.GpsFix;
import se.pridatra.lp.util.Place;
import se.pridatra.lp.util.StringIo;

/**
 * Follows a route through the navigator as the program joins it: the route is read from the bytes
 * of a server reply and handed over as a reroute reply would be, then positions come in as from a GPS.
 * <p>
 * The route, in Paris: east along the Quai du Louvre for about 300 m, left into the Rue du Louvre,
 * and north for about 330 m to the destination.
 */
public class LocatorTest {

    // Corners of the route, E5
    private static final int LAT = 4885000, LON = 234000, TURN_LON = 234400, DEST_LAT = 4885300;

    /** GpsFix.heading is 90 - compass course: 0 is east, 270 south. Speed is in tenths of km/h. */
    private static final int EAST = 0, NORTH = 90, SOUTH = 270, CITY_SPEED = 500;

    private static Locator navigator;

    @BeforeClass
    public static void startMidlet() throws Exception {
        MidletRunner.startOnTheLicenceScreen();
        navigator = Lightpilot.navigator;
        // A class-wide setting made before any test, since every test shares the one started
        // MIDlet.
        Settings.autoRecalculate = true;  // the user's choice: recalculate the route when lost
    }

    /** Lost with "recalculate" chosen, the navigator asks for a new route at once, without asking the user. */
    @Test
    public void aCarLostOffTheRouteGetsANewRouteAskedFor() throws Exception {
        receiveRoute();
        // State 2 after a route is handed over, 3 once the car is on it, and 4 when off it, as the
        // assertions here use them.
        assertEquals(2, navigator.getState());
        drive(48.85008f, 2.34100f, EAST, CITY_SPEED);
        assertEquals("joined the route", 3, navigator.getState());

        // A wrong turn to the right, south
        for (int i = 0; i < 3; i++) {
            // The fixes are 44 m south of the quai, then 0.0006° (about 67 m) further south each
            // time, for three in a row.
            drive(48.84960f - i * 0.0006f, 2.34200f, SOUTH, CITY_SPEED);
        }
        assertEquals("off the route", 4, navigator.getState());
        // The last fix at 48.84840 is 0.0016° south of the quai: 111120 × 0.0016 ≈ 177 m.
        assertNear("back to the route", metresNorth(48.84840f, 48.85000f), navigator.getDistanceToNext());
        ServerRequest reroute = navigator.getRouteRequest();
        assertNotNull("a new route was asked for", reroute);
        assertEquals(7, reroute.cmdType);
    }

    /** The three positions in a row that the navigator needs to call the car lost must be three real ones. */
    @Test
    public void aStrayPositionDoesNotLoseTheRoute() throws Exception {
        receiveRoute();
        drive(48.85002f, 2.34100f, EAST, CITY_SPEED);
        assertEquals(3, navigator.getState());

        // One position thrown 250 m ahead, beside the Rue du Louvre, while the car goes on along the quai
        drive(48.85160f, 2.34460f, EAST, CITY_SPEED);
        for (int i = 1; i <= 3; i++) {
            // Each step is 0.0003° east, about 22 m at this latitude, ending at 2.34190.
            drive(48.85002f, 2.34100f + i * 0.0003f, EAST, CITY_SPEED);
        }
        assertEquals("still on the route", 3, navigator.getState());
        assertNull("no new route asked for", navigator.getRouteRequest());
        assertEquals("Rue du Louvre", navigator.getCurrentTurn().name);
        // 2.34400 - 2.34190 = 0.0021°, and 111120 × 0.0021 × cos 48.85° ≈ 153 m.
        assertNear("to the turn", metresEast(2.34190f, 2.34400f), navigator.getDistanceToNext());
    }

    /**
     * Without a fix on a segment of kind 1 (the Rue du Louvre here, whose last point is the destination
     * itself) the position goes on along the route at the speed of the car, and stops at the destination.
     */
    @Test
    public void withoutAFixThePositionGoesOnAlongTheRouteAndStopsAtTheDestination() throws Exception {
        // A point 300 north of the turn lies on DEST_LAT itself, so this segment ends at the
        // destination.
        receiveRoute(routeReply(1, 300));
        drive(48.85100f, 2.34400f, NORTH, CITY_SPEED);
        assertEquals(3, navigator.getState());
        // A minute at 50 km/h is about 833 m, far more than the 222 m left to the destination, so
        // the position must stop there.
        Lightpilot.gpsReceiver.lastPositionTime = System.currentTimeMillis() - 60000;  // a minute without a fix
        GpsFix lost = new GpsFix(48.85100f, 2.34400f, NORTH);
        lost.state = 1;
        MidletRunner.deliver(lost);
        assertEquals(4, Lightpilot.gpsReceiver.position.state);
        assertEquals(DEST_LAT / 1e5f, Lightpilot.gpsReceiver.position.lat, 1e-5f);
    }

    private static void receiveRoute() throws IOException {
        // A point 150 north, about 167 m up the Rue du Louvre.
        receiveRoute(routeReply(0, 150));
    }

    /** Reads the route from a server reply and hands it to the navigator as ServerRequest.run() does. */
    private static void receiveRoute(byte[] reply) throws IOException {
        // The navigation is stopped first, so the route is taken as a new one.
        navigator.setActive(false);  // the user stops any navigation: no request is pending
        Vector destinations = new Vector();
        destinations.addElement(new Place((byte) 0, "Louvre", null, new GeoPoint(DEST_LAT, TURN_LON)));
        Route route = new Route(destinations, 0, 0, null, null);
        route.read(new DataInputStream(new ByteArrayInputStream(reply)), new StringIo(true, true));
        // Type 7, as the reply of a reroute request.
        navigator.sendPacket(null, 7, route);
        navigator.startMaps(null, 0, 0, 0, 0);  // a reply without map blocks
    }

    /** The route part of a route7/reroute7 reply (see Route.read): the Rue du Louvre of this kind, with a point this far north. */
    private static byte[] routeReply(int kind, int north) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0);                  // vehicle type
        byteString(out, "Louvre");
        out.writeShort(-1);                // no description
        out.writeByte(1);                  // destinations
        out.writeShort(3);                 // junctions: start, turn, destination
        out.writeShort(3);                 // segments
        // 4 points along the quai and 1 along the Rue du Louvre.
        out.writeInt(8);                   // points: 3 segment starts + 5 more

        segment(out, LAT, LON, "Quai du Louvre", 0, 48, -1);  // start
        // 80 in longitude E5 at this latitude is 0.0008 × 111120 × 0.658 ≈ 58 m. Four steps end at
        // 320, short of the turn at 400.
        out.writeShort(4);                 // every 60 m to the turn
        for (int i = 0; i < 4; i++) {
            varInt(out, 0);
            varInt(out, 80);
        }
        segment(out, LAT, TURN_LON, "Rue du Louvre", kind, 4 | 1, -1);  // turn left
        out.writeShort(1);
        varInt(out, north);
        varInt(out, 0);
        segment(out, DEST_LAT, TURN_LON, "", 0, 44, 0);
        out.writeShort(0);

        // The start and destination corners.
        out.writeInt(LAT);
        out.writeInt(LON);
        out.writeInt(DEST_LAT);
        out.writeInt(TURN_LON);
        out.writeBoolean(true);            // finished
        return bytes.toByteArray();
    }

    private static void segment(DataOutputStream out, int lat, int lon, String street, int kind, int turn, int link)
            throws IOException {
        out.writeInt(lat);
        out.writeInt(lon);
        byteString(out, street);
        out.writeByte(kind);               // 1: the position goes on along it without a fix
        out.writeByte(25);                 // 50 km/h
        out.writeByte(0);                  // level
        out.writeByte(turn);
        byteString(out, null);             // signs
        byteString(out, null);
        out.writeByte(link);
        // turn tail: no lanes, label offsets, no second name (no exit numbers for these turns)
        out.writeByte(0);
        out.writeByte(0);
        out.writeByte(0);
        byteString(out, null);
    }

    private static void byteString(DataOutputStream out, String s) throws IOException {
        if (s == null) {
            // 255 marks null. Since the length is one byte, a string must stay under 255 UTF-8
            // bytes.
            out.writeByte(255);
        } else {
            byte[] b = s.getBytes("UTF-8");
            out.writeByte(b.length);
            out.write(b);
        }
    }

    /** Route.readVarInt: one even byte for -64..63, otherwise an odd byte and a low byte. */
    private static void varInt(DataOutputStream out, int v) throws IOException {
        if (v >= -64 && v < 64) {
            // For example, 0 writes the single byte 0, 80 writes 0x01 0x50, and 300 writes 3 then
            // 44.
            out.writeByte(v << 1);
        } else {
            out.writeByte(((v >> 8) << 1) | 1);
            out.writeByte(v & 0xFF);
        }
    }

    /** A position from the GPS receiver, handed on as deliverPosition does (which hides errors). */
    private static void drive(float lat, float lon, int heading, int speed) {
        GpsFix fix = new GpsFix(lat, lon, heading);
        fix.speed = speed;
        fix.state = 0;
        fix.count = 10;
        // The navigator is fed directly, not through the GPS receiver.
        navigator.update(fix);
    }

    private static int metresEast(float fromLon, float toLon) {
        // Degrees times 111120 m, with the east-west degree shortened by the cosine of the
        // latitude.
        return (int) (111120 * (toLon - fromLon) * Math.cos(Math.toRadians(48.85)));
    }

    private static int metresNorth(float fromLat, float toLat) {
        return (int) (111120 * (toLat - fromLat));
    }

    /** Within 2% and 3 m: the program measures on a flat earth, with the cosine of whole degrees. */
    private static void assertNear(String what, int expected, int actual) {
        assertTrue(what + ": expected about " + expected + " m, was " + actual,
                Math.abs(expected - actual) <= 3 + expected / 50);
    }
}
