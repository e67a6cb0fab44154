package se.pridatra.lp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static se.pridatra.lp.MidletRunner.acceptTheLastKnownPosition;
import static se.pridatra.lp.MidletRunner.alertText;
import static se.pridatra.lp.MidletRunner.await;
import static se.pridatra.lp.MidletRunner.choose;
import static se.pridatra.lp.MidletRunner.field;
import static se.pridatra.lp.MidletRunner.panelText;
import static se.pridatra.lp.MidletRunner.placeMenu;
import static se.pridatra.lp.MidletRunner.press;
import static se.pridatra.lp.MidletRunner.startRoute;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.MidletRunner;
import se.pridatra.lp.Settings;
import se.pridatra.lp.map.MapLayer;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.Place;
import se.pridatra.lp.util.ScreenUtil;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.ListWidget;

/**
 * Planning a route against the stand-in, with no GPS fix: the route starts from the last known
 * position (the receiver's default, on the Seine below the Quai du Louvre). Start a route, edit its
 * itinerary, read it as text.
 */
public class RoutePlanningTest {

    /**
     * Coordinates are in 1e-5 degrees: 4886300 is 48.86300°.
     */
    private static final Place TRATTORIA = place("Trattoria du Louvre", 4886300, 234160);
    private static final Place MUSEUM = place("Musée du Louvre", 4886110, 233760);

    @BeforeClass
    public static void startBehindTheLicenceGate() throws Exception {
        MidletRunner.startOnTheMainMenu();
        Settings.routeTraffic = false; // the user's choice: no traffic information along the route
    }

    /** The user stops any navigation and is back on the main menu. */
    @Before
    public void stopNavigation() throws Exception {
        // Each test starts with no active route, so startRoute always begins from the last known
        // position.
        Lightpilot.navigator.setActive(false);
        Lightpilot.showScreen(0);
        await("the main menu", () -> Lightpilot.getCurrentScreenId() == 0 && Lightpilot.activeDialog == null);
    }

    /** J16: "Rouler ici" from a place's menu asks for the route and its map blocks, and guidance opens. */
    @Test
    public void aRouteStartsFromTheLastKnownPositionAndGuidanceOpens() throws Exception {
        GeoPoint lastKnown = Lightpilot.gpsReceiver.position;

        // A destination 20 m away: the code warns instead of asking for a route
        placeMenu(place("Quai", lastKnown.getLatE5() + 18, lastKnown.getLonE5()), "Rouler ici");
        acceptTheLastKnownPosition();
        assertEquals("Vous êtes déjà à votre destination.", alertText());
        assertFalse(Lightpilot.navigator.hasRoute());

        Route route = startRoute(TRATTORIA);
        assertSame(TRATTORIA, route.lastItem());
        String request = (String) field(Lightpilot.navigator.getRouteRequest(), "reqUrl");
        // The start of the request is the last known position, since there is no fix.
        assertTrue(request, request.contains("cmd=route7&compr=g&mm=1&fla=" + lastKnown.getLatE5()
                + "&flo=" + lastKnown.getLonE5()));
        // One destination, with la0/lo0 equal to TRATTORIA's coordinates.
        assertTrue(request, request.contains("&rm=0&ndest=1&la0=4886300&lo0=234160&"));
        // Second to last segment, so the route needs at least two segments.
        assertEquals("Rue du Louvre", route.segmentAt(route.segmentCount() - 2).name);
        // The blocks arrive later. Waits until the array exists and no slot is still null.
        await("the map blocks of the route", () -> {
            MapLayer[] blocks = (MapLayer[]) field(Lightpilot.navigator, "maps");
            return blocks != null && blocks.length > 0 && !Arrays.asList(blocks).contains(null);
        });
    }

    /** J17: via points added, moved and deleted on the itinerary, with distances and times, then a new route. */
    @Test
    public void viaPointsAreAddedMovedAndDeletedAndTheRouteIsRecalculated() throws Exception {
        startRoute(TRATTORIA);

        // "Passer par" during guidance: the code asks, then recalculates through the stop
        placeMenu(MUSEUM, "Passer par");
        await("the question", () -> Lightpilot.activeDialog instanceof QuestionDialog);
        press(MidletRunner.SOFT_LEFT);
        acceptTheLastKnownPosition();
        // Two items after the via is accepted: the museum first, then the trattoria.
        await("the route through the museum", () -> Lightpilot.navigator.getState() == 2
                && Lightpilot.navigator.getRoute().itemCount() == 2 && Lightpilot.activeDialog == null);
        assertSame(MUSEUM, Lightpilot.navigator.getRoute().itemAt(0));

        press(MidletRunner.FIRE);
        choose("Afficher itinéraire");
        await("the itinerary", () -> Lightpilot.getCurrentScreenId() == 39);
        ListWidget list = (ListWidget) field(Lightpilot.getScreen(39), "list");
        // The first row's title comes from the navigator's distance, without the trailing space
        // used by rows with server figures.
        assertEquals("Distance: " + ScreenUtil.formatDistanceShort(Lightpilot.navigator.distanceAt(0), false),
                stop(list, 0).getTitle());

        // Moved below the destination: the server gives each stop's distance and time on the new order
        press(MidletRunner.FIRE);
        choose("Plus bas");
        // -1 marks a distance not yet received from the server.
        await("the distances", () -> stop(list, 1).distance != -1);
        assertEquals("Trattoria du Louvre", stop(list, 0).toString());
        assertEquals("Musée du Louvre", stop(list, 1).toString());
        // The later stop must have both the larger distance and the longer time.
        assertTrue(stop(list, 1).distance > stop(list, 0).distance);
        assertTrue(stop(list, 1).duration > stop(list, 0).duration);
        assertEquals("Distance: " + ScreenUtil.formatDistanceShort(stop(list, 1).distance, false) + " ",
                stop(list, 1).getTitle());
        assertEquals("Durée: " + ScreenUtil.formatDuration(stop(list, 1).duration, false, 0), stop(list, 1).getLabel());

        // Deleted
        press(MidletRunner.FIRE);
        choose("Effacer");
        await("the question", () -> Lightpilot.activeDialog instanceof QuestionDialog);
        press(MidletRunner.SOFT_LEFT);
        // Waits for the deletion, which happens only after the question is accepted with
        // SOFT_LEFT.
        await("the stop deleted", () -> list.getCount() == 1);
        // The delete key leaves the only stop, as its menu offers no "Effacer"
        press(-8);
        assertEquals(null, Lightpilot.activeDialog);
        // DOWN past the list's last row reaches the recalculation button
        Button recalculate = (Button) field(Lightpilot.getScreen(39), "recalcLabel");
        // DOWN can reach the button only once it is visible.
        await("the recalculation button", () -> recalculate.visible);
        press(MidletRunner.DOWN);
        await("the button focused", () -> Lightpilot.getScreen(39).getFocusedWidget() == recalculate);

        // From a search, a stop 10 m from the destination is refused; one further off is added
        Lightpilot.navigateTo(36, true);
        // 9 × 1e-5° of latitude from TRATTORIA is about 10 m.
        placeMenu(place("Rue du Louvre 14", 4886309, 234160), "Passer par");
        assertTrue(alertText().startsWith("Les position choisies sont trop proches"));
        // 560 × 1e-5° of longitude at this latitude is about 0.0056 × 111 km × 0.66 ≈ 410 m, far
        // enough to be added.
        Place hotel = place("Hôtel du Louvre", 4886250, 233600);
        placeMenu(hotel, "Passer par");
        await("the itinerary", () -> Lightpilot.getCurrentScreenId() == 39 && list.getCount() == 2);
        // The new stop goes in at the top of the itinerary.
        assertEquals("Hôtel du Louvre", stop(list, 0).toString());
        await("the distances", () -> stop(list, 1).distance != -1);

        // The recalculation button has the focus
        press(MidletRunner.FIRE);
        acceptTheLastKnownPosition();
        await("the new route", () -> Lightpilot.getCurrentScreenId() == 4 && Lightpilot.navigator.getState() == 2
                && Lightpilot.navigator.getRoute().itemCount() == 2 && Lightpilot.activeDialog == null);
        assertSame(hotel, Lightpilot.navigator.getRoute().itemAt(0));
        assertSame(TRATTORIA, Lightpilot.navigator.getRoute().itemAt(1));

        // The itinerary of the new route holds its stops
        press(MidletRunner.FIRE);
        choose("Afficher itinéraire");
        await("the itinerary", () -> Lightpilot.getCurrentScreenId() == 39);
        // `list` was read from screen 39 earlier. This relies on the screen keeping the same
        // ListWidget across openings.
        assertEquals(2, list.getCount());
        assertEquals("Hôtel du Louvre", stop(list, 0).toString());
    }

    /** J19: the text route lists the route's instructions and scrolls through them. */
    @Test
    public void theTextRouteListsTheInstructionsAndScrolls() throws Exception {
        Route route = startRoute(TRATTORIA);
        press(MidletRunner.FIRE);
        choose("Itinéraire textuel");
        await("the text route", () -> Lightpilot.getCurrentScreenId() == 38);
        // The instructions are built after the screen opens, so the test waits for them.
        await("the instructions", () -> field(route, "instructions") != null);
        Vector instructions = (Vector) field(route, "instructions");
        assertEquals(3, instructions.size());
        assertEquals("Naviguer Nord sur Quai du / Louvre.", panelText(field(instructions.elementAt(0), "textBlock")));
        // Each later instruction is titled with its segment's distance and a colon.
        assertEquals(ScreenUtil.formatDistance(route.segmentAt(1).distance) + ":", field(instructions.elementAt(1), "title"));
        assertEquals("Le nom de rue devient Rue / du Louvre.", panelText(field(instructions.elementAt(1), "textBlock")));
        assertEquals("Vous étes arrivé.", panelText(field(instructions.elementAt(2), "textBlock")));

        // The same screen instance serves every route, which is why its scroll offset must be
        // reset.
        BaseForm screen = Lightpilot.getScreen(38);
        assertEquals(0, screen.scrollOffset);
        press(MidletRunner.DOWN);
        await("the next instruction", () -> screen.scrollOffset > 0);
        press(MidletRunner.UP);
        await("the first instruction", () -> screen.scrollOffset == 0);

        // Left scrolled, the text route of the next route opens at its first instruction
        press(MidletRunner.DOWN);
        await("the next instruction", () -> screen.scrollOffset > 0);
        // Called directly so the second route also starts with no active navigation.
        stopNavigation();
        Route next = startRoute(MUSEUM);
        press(MidletRunner.FIRE);
        choose("Itinéraire textuel");
        await("the text route", () -> Lightpilot.getCurrentScreenId() == 38);
        await("its instructions", () -> field(next, "instructions") != null);
        // The offset left above zero by the earlier route must be back at 0.
        assertEquals(0, screen.scrollOffset);
    }

    private static ItineraryItem stop(ListWidget list, int i) {
        return (ItineraryItem) list.getItem(i);
    }

    private static Place place(String name, int lat, int lon) {
        return new Place((byte) 0, name, null, new GeoPoint(lat, lon));
    }
}
