package se.pridatra.lp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static se.pridatra.lp.MidletRunner.await;
import static se.pridatra.lp.MidletRunner.choose;
import static se.pridatra.lp.MidletRunner.press;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Locator;
import se.pridatra.lp.MidletRunner;
import se.pridatra.lp.Palette;
import se.pridatra.lp.Settings;
import se.pridatra.lp.gui.m3d.Map3dView;
import se.pridatra.lp.gui.m3d.SceneItem;
import se.pridatra.lp.map.MapLayer;
import se.pridatra.lp.map.RoutePath;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.BoundingBox;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.GpsFix;
import se.pridatra.lp.util.MapRenderer;
import se.pridatra.lp.util.Place;
import se.pridatra.lp.util.PoiCategory;
import se.pridatra.lp.util.TrafficMessage;
import se.pridatra.lp.widget.CheckBox;

/**
 * The maps inside the guidance and the traffic along the route, through the running MIDlet against
 * the stand-in. The route: from the quai du Louvre, east along it, then north up the rue du Louvre.
 */
public class GuidanceMapTest {

    @BeforeClass
    public static void startBehindTheLicenceGate() throws Exception {
        MidletRunner.startBehindTheLicenceGate();
    }

    /** A position from the GPS receiver: GpsFix.heading is 90 - compass course, speed in tenths of km/h. */
    private static void drive(float lat, float lon, int heading) throws Exception {
        // Every position here has speed 300 tenths of km/h, that is 30 km/h.
        MidletRunner.gps(lat, lon, heading, 300);
    }

    /** From the station on the quai du Louvre, where the GPS puts the car, to the trattoria in the rue du Louvre. */
    private static Route startGuidance() throws Exception {
        // GeoPoint is in 1e-5 degrees: 4886300, 234160 is 48.86300 N, 2.34160 E.
        return startGuidance(new Place((byte) 0, "Trattoria du Louvre", null, new GeoPoint(4886300, 234160)),
                48.85974f, 2.33502f, 48.85980f, 2.33560f, 5);
    }

    /** The GPS puts the car at the start, heading to the next point; the route to the destination; the car drives on to the next point. */
    private static Route startGuidance(Place destination, float lat, float lon, float nextLat, float nextLon, int heading) throws Exception {
        // Stops any guidance left by an earlier test, so the new route is the only one.
        Lightpilot.navigator.setActive(false);
        MidletRunner.toTheMainMenu();
        drive(lat, lon, heading);
        MidletRunner.placeMenu(destination, "Rouler ici");
        await("the guidance", () -> Lightpilot.getCurrentScreenId() == 4 && Lightpilot.navigator.getState() >= 2);
        // The start position is sent again once guidance runs. The one after it, towards the next
        // point, gives a course along the route, which the car needs to be counted on the route.
        drive(lat, lon, heading);
        drive(nextLat, nextLon, heading);
        await("the car on the route", () -> Lightpilot.navigator.getState() == 3);
        return Lightpilot.navigator.getRoute();
    }

    /** The cash machine of the rue de Rivoli, past the rue du Louvre. */
    private static final Place CASH_MACHINE = new Place((byte) 0, "Distributeur Rivoli", null, new GeoPoint(4886100, 234200));

    /** The colours painted in a part of the screen. */
    private static int count(int colour, int top, int bottom) {
        PaintCanvas canvas = Lightpilot.getCurrentCanvas();
        // Forces a full repaint into an offscreen image, so the count shows the current state and
        // not the last frame drawn.
        canvas.requestRepaint(true, true);
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(image.getGraphics());
        int w = image.getWidth();
        // Rows from top inclusive to bottom exclusive; bottom must be greater than top.
        int[] rgb = new int[w * (bottom - top)];
        image.getRGB(rgb, 0, w, 0, top, w, bottom - top);
        int n = 0;
        for (int i = 0; i < rgb.length; i++) {
            // Only RGB is compared. Alpha is masked off on both sides, so a palette entry counts
            // whatever its top byte holds.
            if ((rgb[i] & 0xffffff) == (colour & 0xffffff)) {
                n++;
            }
        }
        return n;
    }

    /** J23 */
    @Test
    public void theGuidanceMapDrawsTheRouteBlocksAroundThePositionIn3dAnd2d() throws Exception {
        // Set before the route is requested, so the route comes without traffic messages.
        Settings.routeTraffic = false;  // the user's choice: no traffic messages along the route
        Settings.map3d = true;
        startGuidance();
        GuidanceScreen guidance = (GuidanceScreen) Lightpilot.currentScreen;
        Map3dView view = (Map3dView) MidletRunner.field(guidance, "mapView");

        // The route and the blocks of the streets around the position are read and drawn
        await("the route drawn", () -> count(Palette.palette[140], view.offsetY, view.offsetY + view.height) > 50);
        GpsFix fix = Lightpilot.gpsReceiver.position;
        // ±0.0001° around the position, about 11 m north to south.
        BoundingBox here = new BoundingBox(fix.lat - 0.0001f, fix.lon - 0.0001f, fix.lat + 0.0001f, fix.lon + 0.0001f);
        MapLayer[] blocks = Lightpilot.navigator.getMapLayers(fix, here);
        assertNotNull("the block of the position", blocks[0]);
        assertTrue("the block read", blocks[0].count > 0);
        assertTrue("the ground of the blocks", count(Palette.palette[135], view.offsetY, view.offsetY + view.height) > 1000);
        int streets = 0;
        // The array ends at its first null entry; the loop relies on there being one.
        for (int i = 0; blocks[i] != null; i++) {
            for (int j = 0; j < blocks[i].count; j++) {
                Object path = blocks[i].objects[j];
                // Paths flagged as shape are skipped; each street is counted in the colour of its
                // own line symbol.
                if (path instanceof RoutePath && !((RoutePath) path).shape) {
                    int colour = Palette.palette[((RoutePath) path).getLineSymbol()];
                    streets += count(colour, view.offsetY, view.offsetY + view.height);
                }
            }
        }
        assertTrue("the streets drawn", streets > 50);
        // sin(0.70 rad) ≈ 0.644 when tilted; seen from above, sinTilt is 1.
        assertEquals("seen in perspective", Math.sin(0.70), view.sinTilt, 0.01);

        // Without "Carte 3D" in the navigation settings the map is seen from above
        Lightpilot.navigateTo(31, true);
        await("the navigation settings", () -> Lightpilot.getCurrentScreenId() == 31);
        CheckBox map3d = MidletRunner.focusCheckBox("Carte 3D");
        press(MidletRunner.FIRE);
        await("3D off", () -> !map3d.getChecked());
        press(MidletRunner.SOFT_RIGHT);
        await("the guidance", () -> Lightpilot.getCurrentScreenId() == 4);
        Lightpilot.dismissDialog();
        assertTrue(!Settings.map3d);
        // A new position makes the view redraw with the changed setting.
        drive(48.85985f, 2.33600f, 5);
        await("seen from above", () -> Math.abs(view.sinTilt - 1) < 0.01);

        // "Zoom arr." (67) widens the view
        float step = (Float) MidletRunner.field(view, "scale");
        press(MidletRunner.SOFT_LEFT);
        choose("Zoom arr.");
        drive(48.85990f, 2.33640f, 5);
        await("a wider view", () -> (Float) MidletRunner.field(view, "scale") > 2 * step);

        // "Vue d'ensemble" (603) shows the route over the tiles of the map
        press(MidletRunner.SOFT_LEFT);
        choose("Vue d'ensemble");
        await("the map", () -> Lightpilot.getCurrentScreenId() == 3);
        TiledMapFrame map = (TiledMapFrame) Lightpilot.currentScreen;
        await("the route drawn over the tiles", () -> routePixels(map) > 100);
        // The '4' key returns from the overview map to the guidance.
        press('4');
        await("back to the guidance", () -> Lightpilot.getCurrentScreenId() == 4);
    }

    /** J23: ground cut by the near plane, two corners ahead of the camera and one behind it, is drawn and counted as drawn. */
    @Test
    public void groundCutByTheNearPlaneIsCountedAsDrawn() {
        Map3dView view = new Map3dView();
        view.setBounds(0, 0, 176, 150);
        Graphics g = Image.createImage(176, 150).getGraphics();
        // Heading 90 is compass course 0, due north.
        view.renderMap(g, new GpsFix(48.86f, 2.34f, 90)); // the car heads north
        // Two corners at 48.861, north of the car and so ahead of it, and one at 48.858, behind
        // it. true means the polygon was drawn.
        assertTrue(view.fillPolygon(g, new float[] { 48.861f, 2.339f, 48.861f, 2.341f, 48.858f, 2.34f }, 3));
    }

    /** J31 and J10 from the guidance: the cameras along the route (136), east along the rue de Rivoli. */
    @Test
    public void theSpeedCamerasFoundAlongTheRouteAreShownAroundThePositionAndListed() throws Exception {
        Settings.routeTraffic = false;
        // Heading -16 is compass course 106°, east-southeast along the rue de Rivoli.
        startGuidance(CASH_MACHINE, 48.86536f, 2.32250f, 48.86508f, 2.32400f, -16);
        Map3dView view = (Map3dView) MidletRunner.field(Lightpilot.currentScreen, "mapView");
        press('1'); // "Chercher"
        choose("Sur l'itinéraire");
        await("the search", () -> Lightpilot.getCurrentScreenId() == 8 && Lightpilot.activeDialog == null);
        SearchTest.searchCategory(Lightpilot.currentScreen, "Radars");
        PoiCategory cameras = SearchTest.resultList();
        // The very result object is kept, not a copy.
        assertSame("the cameras kept for the maps", cameras, Locator.poiCategory);
        assertTrue(cameras.getItem(0).note, cameras.getItem(0).note.startsWith("Vitesse Limite: 30"));

        // Back in the guidance, the camera 500 m away is among the items of the scene
        Lightpilot.showScreen(4);
        Vector<Object> scene = new Vector<Object>();
        view.collectVisible(scene);
        boolean shown = false;
        for (Object item : scene) {
            // Compared by identity with the camera found by the search.
            shown |= ((SceneItem) item).target == cameras.getItem(0);
        }
        assertTrue("the camera in the scene", shown);

        // Found along the route, they are the route's places of interest: "Lister les POI" (90)
        press('9'); // "Plus d'options"
        choose("Lister les POI");
        assertSame(cameras, SearchTest.resultList());
        // Guidance is stopped so the next test starts without a route.
        Lightpilot.navigator.setActive(false);
    }

    /** J24 */
    @Test
    public void trafficMessagesOnTheMapAndAlongTheRoute() throws Exception {
        // On the map of the avenue de l'Opéra, the messages of the area shown; select lists the
        // accident at the cursor, whose text comes with its details
        Lightpilot.navigator.setActive(false);
        TiledMapFrame map = MapInfoTest.mapOfTheOpera();
        await("the traffic of the area", () -> MapInfoTest.overlay(map) != null);
        assertNotNull(MapInfoTest.overlay(map).findById(7002));
        press(MidletRunner.FIRE);
        press(MidletRunner.FIRE);
        await("the details", () -> Lightpilot.getCurrentScreenId() == 6 && Lightpilot.activeDialog == null);
        TrafficMessage accident = MapInfoTest.overlay(map).findById(7002);
        assertEquals("Accident entre deux véhicules, la voie de droite est bloquée.", accident.title);
        assertTrue(accident.description.startsWith("Avenue de l'Opéra"));
        // The quai's message, an area with no point and no delay, shows its details too
        await("the quai's message", () -> MapInfoTest.overlay(map).findById(7004) != null);
        ItemDetailScreen.showEntry(MapInfoTest.overlay(map).findById(7004), true);
        await("its details", () -> SearchTest.detailLines().contains("Quai du Louvre")
                && SearchTest.detailLines().contains("Description:"));

        // Along a route down the avenue de l'Opéra, into the rue Saint-Honoré and on to the rue de
        // Rivoli: its messages, nearest first, a warning as the first comes near, the list (2 in the
        // guidance menu) and a message's area on the map
        Settings.routeTraffic = true;  // "Info trafic le long du parcours"
        // Heading -74 is compass course 164°, south-southeast down the avenue.
        Route route = startGuidance(CASH_MACHINE, 48.87000f, 2.33254f, 48.86950f, 2.33276f, -74);
        await("the traffic along the route", () -> route.restrictions != null);
        // The jam of the rue Saint-Honoré and the accident where the route turns into it, about 650 m
        // down the avenue, then the works of the rue de Rivoli near the end, 1.34 km from the start
        int[][] expected = { { 7003, 650 }, { 7002, 658 }, { 7001, 1271 } };
        assertEquals(expected.length, route.restrictions.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i][0], route.restrictions.getMessage(i).code);
            // minDelay holds the distance along the route in metres here, checked to within 20 m.
            assertEquals(expected[i][1], route.restrictions.getMessage(i).minDelay, 20);
        }
        // The third message, the one farthest along the route.
        TrafficMessage works = route.restrictions.getMessage(2);
        // 0.0025° of latitude south of the start, about 280 m, which brings the first message
        // near.
        drive(48.86750f, 2.33362f, -74);
        await("the warning", () -> Lightpilot.activeDialog instanceof QuestionDialog);
        assertEquals("Bouchon", Lightpilot.activeDialog.title);
        press(MidletRunner.SOFT_RIGHT);
        press('2');
        await("the list", () -> Lightpilot.getCurrentScreenId() == 18);
        assertEquals("3 messages trafic", Lightpilot.currentScreen.title);
        // Two presses down select the third entry, the works.
        press(MidletRunner.DOWN);
        press(MidletRunner.DOWN);
        press(MidletRunner.FIRE);
        await("the details", () -> Lightpilot.getCurrentScreenId() == 6);
        assertTrue(works.description.startsWith("Rue de Rivoli"));
        assertEquals("how far along the route", works.getDelayText(), Lightpilot.currentScreen.title);
        press(MidletRunner.FIRE);
        choose("Carte");
        await("the map", () -> Lightpilot.getCurrentScreenId() == 3);
        GeoPoint centre = works.getArea().center();
        // centerX divided by getDistance() is compared with the area's centre longitude, to within
        // 0.001°.
        await("the area on the map", () -> Math.abs((Integer) MidletRunner.field(map, "centerX") / map.getDistance() - centre.lon) < 0.001f);

        // The route along the quai has the quai's message only
        Route quai = startGuidance();
        await("the traffic along the quai", () -> quai.restrictions != null);
        assertEquals(1, quai.restrictions.size());
        assertEquals(7004, quai.restrictions.getMessage(0).code);
        Lightpilot.navigator.setActive(false);
    }

    /** The pixels of the route's colour on the tiles the map holds at the scale it shows. */
    private static int routePixels(TiledMapFrame map) throws ReflectiveOperationException {
        int n = 0;
        Vector tiles = (Vector) MidletRunner.field(map, "visibleTiles");
        for (int i = 0; i < tiles.size(); i++) {
            MapRenderer tile = (MapRenderer) tiles.elementAt(i);
            // Only tiles at the scale shown that already have an image are counted; others are
            // skipped.
            if (tile.scale == map.getDistance() && tile.image != null) {
                int[] rgb = new int[tile.getWidth() * tile.getHeight()];
                tile.image.getRGB(rgb, 0, tile.getWidth(), 0, 0, tile.getWidth(), tile.getHeight());
                for (int j = 0; j < rgb.length; j++) {
                    n += (rgb[j] & 0xffffff) == (Palette.palette[140] & 0xffffff) ? 1 : 0;
                }
            }
        }
        return n;
    }
}
