package se.pridatra.lp.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static se.pridatra.lp.MidletRunner.await;
import static se.pridatra.lp.MidletRunner.choose;
import static se.pridatra.lp.MidletRunner.field;
import static se.pridatra.lp.MidletRunner.panelText;
import static se.pridatra.lp.MidletRunner.press;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import se.pridatra.lp.Guidance;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Locator;
import se.pridatra.lp.MidletRunner;
import se.pridatra.lp.Settings;
import se.pridatra.lp.gps.PositionTracker;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.GpsFix;
import se.pridatra.lp.util.Place;
import se.pridatra.lp.util.ScreenUtil;

/**
 * Guidance against the stand-in, driven by positions from the GPS receiver along and off the route.
 * The route of most tests: east along the Quai du Louvre for about 475 m, left into the Rue du
 * Louvre, and about 245 m north to the Trattoria du Louvre.
 */
public class GuidanceTest {

    // Points of the route, degrees
    private static final float[] QUAI = { 48.85973f, 2.33500f }, TURN = { 48.86080f, 2.34120f },
            ARRIVAL = { 48.86298f, 2.34160f }, QUAI_END = { 48.85750f, 2.34200f };
    /** Speeds in tenths of km/h. */
    private static final int CITY_SPEED = 400;

    private static final Place TRATTORIA = new Place((byte) 0, "Trattoria du Louvre", null,
            new GeoPoint(4886300, 234160));

    private static Locator navigator;

    @BeforeClass
    public static void startBehindTheLicenceGate() throws Exception {
        // Set once for the class; stopNavigation does not reset it.
        MidletRunner.startOnTheMainMenu();
        Settings.routeTraffic = false; // the user's choice: no traffic information along the route
        navigator = Lightpilot.navigator;
    }

    /** The user stops any navigation and is back on the main menu, with the default settings. */
    @Before
    public void stopNavigation() throws Exception {
        navigator.setActive(false);
        Lightpilot.showScreen(0);
        await("the main menu", () -> Lightpilot.getCurrentScreenId() == 0 && Lightpilot.activeDialog == null);
        // Reset because two tests turn it off.
        Settings.autoRecalculate = true;
    }

    /** J18: the next turn, its distance and street, the voice, the lights, off route and the arrival. */
    @Test
    public void guidanceLeadsToTheTurnOffTheRouteAndToTheDestination() throws Exception {
        gps(QUAI, QUAI, CITY_SPEED);
        assertFalse("no route: the lights may go off", keepLights());
        startRoute();

        // The second position, towards the turn, joins the route.
        gps(QUAI, TURN, CITY_SPEED);
        assertEquals("joined the route", 3, navigator.getState());
        assertEquals("tournez à gauche", Guidance.getCurrentTurn().getInstructionText());
        assertEquals("Rue du Louvre", Guidance.getCurrentTurn().name);
        assertEquals("Quai du Louvre", navigator.getStreetName());
        // From QUAI to TURN is about 0.00107° north and 0.0062° east; at 48.86° that is roughly
        // 119 m and 454 m, about 470 m in all.
        assertNear(475, navigator.getDistanceToNext());
        assertTrue("the lights stay on near a turn", keepLights());

        // The menu pauses the guidance and resumes it
        press(MidletRunner.FIRE);
        choose("Plus d'options");
        choose("Suspendre navigation");
        await("the pause", () -> "Navigation en pause".equals(Guidance.getStatusText()));
        press(MidletRunner.FIRE);
        choose("Plus d'options");
        choose("Reprendre navigation");
        await("the guidance again", () -> !navigator.paused);

        // At about 300 m the voice announces the turn, and at the turn it says it again
        drive(QUAI, TURN, 0, 6, CITY_SPEED);
        assertArrayEquals(new byte[] { 23, 5, 21, 24, 27 }, voice()); // in 200 meters turn left
        drive(QUAI, TURN, 6, 12, CITY_SPEED);
        assertArrayEquals(new byte[] { 24, 27 }, voice()); // turn left

        // A wrong turn, to the right along the quai, with recalculation left to the user
        Settings.autoRecalculate = false;
        // Steps 1 to 3 from the turn towards QUAI_END: south-east along the quai, away from the
        // route.
        drive(TURN, QUAI_END, 1, 4, CITY_SPEED);
        assertEquals("off the route", 4, navigator.getState());
        assertArrayEquals(new byte[] { 39 }, voice());
        await("the question", () -> Lightpilot.activeDialog instanceof QuestionDialog);
        assertEquals("Fausse route", Lightpilot.activeDialog.title);
        press(MidletRunner.SOFT_RIGHT); // "Non"

        // Back on the Rue du Louvre the destination is next; then the arrival
        drive(TURN, ARRIVAL, 2, 10, CITY_SPEED);
        assertEquals(3, navigator.getState());
        assertEquals(44, Guidance.getCurrentTurn().getTurnType());
        assertEquals("Rue du Louvre", navigator.getStreetName());
        // 50 tenths of km/h is 5 km/h at the destination.
        gps(ARRIVAL, ARRIVAL, 50);
        assertEquals("arrived", 5, navigator.getState());
        assertArrayEquals(new byte[] { 36 }, voice()); // you have reached your destination
        await("the end summary", () -> Lightpilot.getCurrentScreenId() == 17);

        // The text route of the arrival, as its screen paints it, shows the last instruction, then stays where it is scrolled back to
        Route route = navigator.getRoute();
        Graphics g = Image.createImage(176, 60).getGraphics();
        // Element 0 of paint's result is the position in the text where painting stopped.
        int end = route.paint(g, 0, 0, 0, 176, 60)[0];
        int back = route.previousInstruction(end);
        assertTrue(back < end);
        assertEquals(back, route.paint(g, back, 0, 0, 176, 60)[0]);

        // The route is over: a place's menu offers a new route to it, not a stop on the old one
        Place museum = new Place((byte) 0, "Musée du Louvre", null, new GeoPoint(4886110, 233760));
        MidletRunner.placeMenu(museum, "Rouler ici");
        // Any state from 1 onwards except 5, the arrival.
        await("the new route", () -> navigator.getState() >= 1 && navigator.getState() != 5);
    }

    /** J20: a new route type from the guidance menu, then a new route from where the car went off. */
    @Test
    public void theRouteIsRecalculatedWithAnotherTypeAndWhenOffTheRoute() throws Exception {
        gps(QUAI, TURN, CITY_SPEED);
        Route fastest = startRoute();
        // A second position after the route starts puts the car on it.
        gps(QUAI, TURN, CITY_SPEED);
        assertEquals(0, fastest.mode);

        press(MidletRunner.FIRE);
        choose("Recalcul de l'itinéraire");
        choose("Le plus court");
        await("the new route", () -> navigator.getRoute() != fastest && navigator.getRoute() != null
                && Lightpilot.activeDialog == null);
        Route shortest = navigator.getRoute();
        String request = (String) field(navigator.getRouteRequest(), "reqUrl");
        // fla and flo are QUAI in 1e-5 degrees: 48.85973 is 4885973 and 2.33500 is 233500.
        assertTrue(request, request.startsWith("/wse1/Route?cmd=reroute7&compr=g&mm=1&fla=4885973&flo=233500&"));
        // la0 and lo0 are TRATTORIA's GeoPoint; rm=2 matches mode 2, "Le plus court".
        assertTrue(request, request.contains("&rm=2&ndest=1&la0=4886300&lo0=234160&"));
        assertEquals(2, shortest.mode);
        assertSame(TRATTORIA, shortest.lastItem());
        drive(QUAI, TURN, 1, 2, CITY_SPEED);
        assertEquals("guidance goes on", 3, navigator.getState());
        assertEquals("Rue du Louvre", Guidance.getCurrentTurn().name);

        // Off the route the user is asked, and "Oui" gets a new route from where the car is
        Settings.autoRecalculate = false;
        float[] south = { 48.85900f, 2.33560f };
        // Steps 4 to 11 towards a point south of the quai, off the route.
        drive(QUAI, south, 4, 12, CITY_SPEED);
        await("the question", () -> Lightpilot.activeDialog instanceof QuestionDialog);
        assertEquals("Fausse route", Lightpilot.activeDialog.title);
        press(MidletRunner.SOFT_LEFT);
        await("the new route", () -> navigator.getRoute() != shortest && navigator.getRoute() != null);
        GpsFix car = Lightpilot.gpsReceiver.position;
        request = (String) field(navigator.getRouteRequest(), "reqUrl");
        assertTrue(request, request.contains("cmd=reroute7&compr=g&mm=1&fla=" + car.getLatE5() + "&flo=" + car.getLonE5()));
        assertEquals(2, navigator.getRoute().mode);
    }

    /** J21: "Arrêter" shows the trip: destination, route type, duration, distance, average and top speed. */
    @Test
    public void stoppingShowsTheTripSummary() throws Exception {
        // Stopped before moving there is no trip to sum up: the main menu comes back
        gps(QUAI, TURN, 0);
        startRoute();
        stop();
        await("the main menu", () -> Lightpilot.getCurrentScreenId() == 0 && !navigator.hasRoute());

        gps(QUAI, TURN, CITY_SPEED);
        startRoute();
        drive(QUAI, TURN, 0, 5, CITY_SPEED);
        // A single position at 500, 50 km/h, becomes the maximum in the summary.
        drive(QUAI, TURN, 5, 6, 500);
        // Read before stopping, which ends the route.
        int travelled = navigator.getRouteProgress();
        int average = PositionTracker.getAverageSpeed();
        stop();
        await("the end summary", () -> Lightpilot.getCurrentScreenId() == 17);
        BaseForm summary = Lightpilot.getScreen(17);
        assertEquals("Arrêter la navigation", summary.title);
        String shown = panelText(field(field(summary, "infoPanel"), "content"));
        assertTrue(shown, shown.startsWith("Destination: / Trattoria du Louvre / Type de route: / Le plus rapide / Durée: / "
                + ScreenUtil.formatDuration((Integer) field(summary, "duration"), false, 2)));
        assertTrue(shown, shown.contains(" / Distance: / " + ScreenUtil.formatDistanceShort(travelled, false)
                + " / Vitesse: / Moyenne: / " + ScreenUtil.formatSpeed(average, true, true)
                + " / Maximum: / " + ScreenUtil.formatSpeed(500, true, true)));
        press(MidletRunner.SOFT_RIGHT); // "OK"
        await("the main menu", () -> Lightpilot.getCurrentScreenId() == 0);
    }

    /** J43: "Partir d'ici" sets where the route starts, and the simulated drive replays the route as positions. */
    @Test
    public void aSimulatedDriveReplaysTheRouteFromTheChosenStart() throws Exception {
        // The receiver has lost its fix: the menu of a place offers to start from there
        GpsFix searching = new GpsFix();
        searching.state = 1;
        MidletRunner.deliver(searching);
        MidletRunner.placeMenu(new Place((byte) 0, "Station Quai du Louvre", null, new GeoPoint(4885980, 233500)), "Partir d'ici");
        await("the alert", () -> Lightpilot.activeDialog instanceof InfoPopup);
        assertEquals("La position de départ a été modifiée.", field(Lightpilot.activeDialog, "message"));
        press(MidletRunner.SOFT_LEFT);

        // Still without a fix, the route waits for one, or starts there with "Suite"
        MidletRunner.placeMenu(TRATTORIA, "Rouler ici");
        await("the wait for a position", () -> Lightpilot.activeDialog instanceof RouteStartScreen);
        // SOFT_LEFT is "Suite": the route starts at the chosen place without waiting for a
        // position.
        press(MidletRunner.SOFT_LEFT);
        await("guidance", () -> Lightpilot.getCurrentScreenId() == 4 && navigator.getState() == 2
                && Lightpilot.activeDialog == null);
        String request = (String) field(navigator.getRouteRequest(), "reqUrl");
        // The start is the place chosen with "Partir d'ici", 48.85980 N, 2.33500 E, not a GPS
        // position.
        assertTrue(request, request.contains("cmd=route7&compr=g&mm=1&fla=4885980&flo=233500&"));

        // Guidance command 16: the route replayed as positions, at the streets' speeds
        int left = navigator.getRemainingDistance();
        Lightpilot.getCurrentCanvas().sendCode((short) 16);
        await("the car moving along the route", () -> navigator.getState() == 3
                && navigator.getRemainingDistance() < left - 30);
        assertEquals("Démo", Guidance.getStatusText());
        // 500 tenths of km/h.
        assertEquals(500, Lightpilot.gpsReceiver.position.speed); // 50 km/h on the quai
        assertEquals("Quai du Louvre", navigator.getStreetName());

        stop();
        // Waits for the drive thread to end, so it sends no positions into the next test.
        await("the drive to end", () -> !Lightpilot.gpsReceiver.isDriveThreadRunning());
    }

    /** "Arrêter", then "Oui". */
    private static void stop() throws Exception {
        press(MidletRunner.SOFT_RIGHT);
        await("the question", () -> Lightpilot.activeDialog instanceof QuestionDialog);
        press(MidletRunner.SOFT_LEFT);
    }

    /** Starts a route to the trattoria from its menu and waits for guidance. */
    private static Route startRoute() throws Exception {
        MidletRunner.placeMenu(TRATTORIA, "Rouler ici");
        await("guidance", () -> Lightpilot.getCurrentScreenId() == 4 && navigator.getState() >= 2
                && Lightpilot.activeDialog == null);
        return navigator.getRoute();
    }

    /** Drives from one point towards another: the positions from step first to step last of 12. */
    private static void drive(float[] from, float[] to, int first, int last, int speed) throws Exception {
        for (int i = first; i < last; i++) {
            // Step i of 12 on the straight line. first is included and last is not, so (0, 6) then
            // (6, 12) covers the line without repeating a step, and stops one step short of `to`.
            float[] at = { from[0] + (to[0] - from[0]) * i / 12, from[1] + (to[1] - from[1]) * i / 12 };
            gps(at, to, speed);
        }
    }

    /**
     * A position from the GPS receiver, heading towards a point, handed on as its driver does: the
     * receiver takes it (counting its speed for the trip) and delivers it to Lightpilot.
     */
    private static void gps(float[] at, float[] towards, int speed) throws Exception {
        // atan2(north, east) is the angle counter-clockwise from east: due north gives 90, due
        // east 0, which is the receiver's 90 - compass course. East is scaled by cos(latitude),
        // about 0.658 at 48.86°, because a degree of longitude is shorter there. When `at` equals
        // `towards`, the heading is 0.
        double north = towards[0] - at[0], east = (towards[1] - at[1]) * Math.cos(Math.toRadians(at[0]));
        MidletRunner.gps(at[0], at[1], north == 0 && east == 0 ? 0 : (int) Math.toDegrees(Math.atan2(north, east)), speed);
    }

    /** The sounds last sent to the sound player (NaviCommandEncoder.soundNames). */
    private static byte[] voice() throws Exception {
        // Only the first pendingCount bytes belong to the last announcement; the rest of the
        // buffer can hold older sounds.
        return Arrays.copyOf((byte[]) field(Lightpilot.commandQueue, "pendingSounds"),
                (Integer) field(Lightpilot.commandQueue, "pendingCount"));
    }

    private static boolean keepLights() throws Exception {
        return (Boolean) field(Lightpilot.instance, "keepLightsOn");
    }

    /** Within 3%: the program measures on a flat earth. */
    private static void assertNear(int expected, int actual) {
        // 3 m plus expected/33: for 475 m that is 3 + 14 = 17 m.
        assertTrue("expected about " + expected + " m, was " + actual, Math.abs(expected - actual) <= 3 + expected / 33);
    }
}
