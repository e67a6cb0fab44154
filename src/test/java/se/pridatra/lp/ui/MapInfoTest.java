package se.pridatra.lp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static se.pridatra.lp.MidletRunner.await;
import static se.pridatra.lp.MidletRunner.choose;
import static se.pridatra.lp.MidletRunner.press;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.MidletRunner;
import se.pridatra.lp.Settings;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.GpsFix;
import se.pridatra.lp.util.MapRenderer;
import se.pridatra.lp.util.Place;
import se.pridatra.lp.util.TrafficMessageSet;
import se.pridatra.lp.widget.CheckBox;
import se.pridatra.lp.widget.ChoiceField;

/**
 * The tiled map, its options, the traffic on it and the weather, through the running MIDlet
 * against the stand-in, whose tiles are 128 pixels square on the Mercator grid of the asked scale.
 * The search near the map's centre runs first, on the map as a new user first opens it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapInfoTest {

    @BeforeClass
    public static void startBehindTheLicenceGate() throws Exception {
        // All tests share one running MIDlet, so each test starts from the map state the one
        // before it left.
        MidletRunner.startBehindTheLicenceGate();
    }

    /** Holds a key down for half a second, as a user pans the map. */
    private static void hold(int key) throws InterruptedException {
        Lightpilot.getCurrentCanvas().keyPressed(key);
        Thread.sleep(500);
        Lightpilot.getCurrentCanvas().keyReleased(key);
        Thread.sleep(100);
    }

    private static int centreX(TiledMapFrame map) throws ReflectiveOperationException {
        return (Integer) MidletRunner.field(map, "centerX");
    }

    /** Waits for the tile under the centre of the view, at the scale the map shows, and returns it. */
    private static MapRenderer awaitCentreTile(TiledMapFrame map) throws Exception {
        // A one-element array, because the lambda can only capture effectively final locals but
        // must hand back the tile it found.
        MapRenderer[] found = new MapRenderer[1];
        await("the tile under the centre", () -> {
            // floorDiv rounds toward minus infinity, so a centre at x = -1 gives tile -1, where -1
            // / 128 would give 0.
            int x = Math.floorDiv(centreX(map), 128);
            int y = Math.floorDiv((Integer) MidletRunner.field(map, "centerY"), 128);
            Vector held = (Vector) MidletRunner.field(map, "visibleTiles");
            for (int i = 0; i < held.size(); i++) {
                MapRenderer t = (MapRenderer) held.elementAt(i);
                // A tile of another scale, or one whose image has not arrived, does not count.
                if (t.scale == map.getDistance() && t.tileX == x && t.tileY == y && t.image != null) {
                    found[0] = t;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Background colours of the stand-in's tiles: the street plan and the topographic map. */
    private static final int STREET_PLAN = 0xf2efe9, TOPOGRAPHIC = 0xdde8cc;

    private static int pixel(MapRenderer tile) {
        int[] rgb = new int[1];
        // Reads the top-left pixel only: offset 0, scan length 1, a 1 by 1 area at (0, 0).
        tile.image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        // Masks off the alpha byte, so a colour compares equal to the 0xRRGGBB constants above.
        return rgb[0] & 0xffffff;
    }

    private static void assertNear(GeoPoint expected, GeoPoint actual, float degrees) {
        assertEquals(expected.lat, actual.lat, degrees);
        assertEquals(expected.lon, actual.lon, degrees);
    }

    /** Opens the map from the main menu's "Carte". */
    private static TiledMapFrame mapFromTheMainMenu() throws Exception {
        MidletRunner.toTheMainMenu();
        choose("Carte");
        await("the map", () -> Lightpilot.getCurrentScreenId() == 3);
        return (TiledMapFrame) Lightpilot.currentScreen;
    }

    /** J22 */
    @Test
    public void theMapShowsTheTilesOfTheAreaAndFollowsTheKeys() throws Exception {
        TiledMapFrame map = mapFromTheMainMenu();
        awaitCentreTile(map);

        // 0 centres the map on the position, and the tile under it comes
        GpsFix fix = Lightpilot.gpsReceiver.position;
        press('0');
        // Dividing centreX by getDistance() gives degrees of longitude, so 2 / getDistance()
        // allows two pixels of difference.
        await("the map on the position", () -> Math.abs(centreX(map) / map.getDistance() - fix.lon) < 2 / map.getDistance());
        MapRenderer tile = awaitCentreTile(map);
        // 128 / getDistance() is one tile's width in degrees, so the tile's centre may be up to a
        // tile away from the fix.
        assertNear(fix, tile.getCenter(), 128 / map.getDistance());

        // 1 opens the zoom slider; each 1 doubles the scale, and OK applies it
        float scale = map.getDistance();
        for (int i = 0; i < 3; i++) {
            press('1');
        }
        assertTrue(Lightpilot.activeDialog instanceof ZoomSlider);
        // map.scale is the slider's pending value and getDistance() the applied one. Before OK
        // they differ, so this reads the pending value.
        float chosen = map.scale;
        assertTrue(chosen > scale);
        press(MidletRunner.FIRE);
        // the slider closes after the scale is set, dropping a key pressed before: wait for it
        await("the new scale", () -> map.getDistance() == chosen && Lightpilot.activeDialog == null);
        tile = awaitCentreTile(map);
        assertNear(fix, tile.getCenter(), 128 / map.getDistance());

        // 6 starts or stops following the position; the arrows move the map, and 0 brings it back
        boolean following = Settings.mapFollow;
        press('6');
        await("following switched", () -> Settings.mapFollow == !following);
        // If following is now on, press 6 again to turn it off, so the arrows pan the map instead
        // of it snapping back.
        if (Settings.mapFollow) {
            press('6');
        }
        int onFix = centreX(map);
        hold(MidletRunner.RIGHT);
        // Moving more than 20 pixels shows the key was held long enough to pan, not just nudged.
        await("the map to move east", () -> centreX(map) > onFix + 20);
        awaitCentreTile(map);
        press('0');
        // 0 brings the centre back to exactly the same x as before the pan.
        await("the map back on the position", () -> centreX(map) == onFix);

        // Select shows the cursor, and then lists what is near it: here the position
        await("the cursor to hide after the move", () -> !(Boolean) MidletRunner.field(map, "cursorCentered"));
        press(MidletRunner.FIRE);
        press(MidletRunner.FIRE);
        await("the position's menu", () -> Lightpilot.activeDialog instanceof ListScreen);
        // The position's title becomes its address once the address has come
        await("the position's address", () -> "40 Quai du Louvre, Paris".equals(Lightpilot.activeDialog.title));
        press(MidletRunner.SOFT_RIGHT);

        // The topographic layer from the menu: its tiles replace those of the street plan
        assertEquals(STREET_PLAN, pixel(tile));
        press(MidletRunner.SOFT_LEFT);
        choose("Cartes topographiques");
        // awaitCentreTile runs inside the outer wait, so every poll fetches the centre tile again
        // until the new layer's tile has loaded.
        await("the topographic tiles", () -> pixel(awaitCentreTile(map)) == TOPOGRAPHIC);
        assertEquals(1, Settings.mapLayer);
        press(MidletRunner.SOFT_LEFT);
        choose("Plan des rues");
        await("the street plan", () -> Settings.mapLayer == 0);

        // 5 opens the map options
        press('5');
        await("the map options", () -> Lightpilot.getCurrentScreenId() == 32);
        press(MidletRunner.SOFT_RIGHT);
        await("the map", () -> Lightpilot.getCurrentScreenId() == 3);

        // Following the position at 40 km/h, the map zooms out to the scale the speed allows (1 << 19
        // hundredths), and the slider goes no closer
        press('6');
        MidletRunner.gps(fix.lat, fix.lon + 0.01f, 0, 400);
        // 1 << 19 = 524288 hundredths, that is 5242.88.
        await("the scale for 40 km/h", () -> map.getDistance() == 5242.88f);
        press('1');
        // Pressing 1 opens the slider, but its pending scale stays at the speed's limit.
        assertEquals(5242.88f, map.scale, 0);
        press(MidletRunner.FIRE);
        // Following is switched off again, so tests that come later start with a map that does not
        // follow.
        press('6');
    }

    /** J10 from the map: opened from the main menu on the position in Paris, "A proximité" searches around the map's centre. */
    @Test
    public void aSearchNearTheCentreOfTheMapOpenedOnParisFindsItsPlaces() throws Exception {
        // Its name sorts first under NAME_ASCENDING, so this runs before the other tests move,
        // rescale or switch the map.
        TiledMapFrame map = mapFromTheMainMenu();
        press(MidletRunner.SOFT_LEFT);
        choose("Chercher");
        choose("A proximité");
        // The categories come with the sync; the first is the hotels
        await("the categories", () -> Lightpilot.getCurrentScreenId() == 8 && Lightpilot.activeDialog == null
                && ((ChoiceField) Lightpilot.currentScreen.getWidget(0)).list != null);
        BaseForm search = Lightpilot.currentScreen;
        // Widget 3 starts the search, which uses the first category, the hotels.
        MidletRunner.select(search, search.getWidget(3));
        await("the hotels on the map", () -> Lightpilot.getCurrentScreenId() == 3 && map.shownPois != null);
        assertEquals(2, map.shownPois.size());
        assertEquals("Hôtel du Louvre", map.shownPois.getItem(0).getName());
    }

    /** J35 */
    @Test
    public void theMapOptionsChangeTheTrafficShownAndAreSaved() throws Exception {
        TiledMapFrame map = mapOfTheOpera();
        // The overlay may still be null until the traffic has arrived, so it is checked before
        // findById.
        await("the accident on the map", () -> overlay(map) != null && overlay(map).findById(7002) != null);

        // 5: the options; the accidents are no longer wanted
        press('5');
        await("the map options", () -> Lightpilot.getCurrentScreenId() == 32);
        CheckBox accidents = MidletRunner.focusCheckBox("Accident");
        assertTrue(accidents.getChecked());
        press(MidletRunner.FIRE);
        await("unchecked", () -> !accidents.getChecked());
        press(MidletRunner.SOFT_RIGHT);
        await("the saving confirmed", () -> Lightpilot.activeDialog instanceof InfoPopup);
        assertEquals("Vos modifications ont été enregistrées.", MidletRunner.field(Lightpilot.activeDialog, "message"));
        // Saving keeps the map (screen 3) current; the confirmation is shown over it.
        assertEquals(3, Lightpilot.getCurrentScreenId());
        Lightpilot.dismissDialog();
        await("the accident gone from the map", () -> overlay(map).findById(7002) == null);
        // Unchecking one type removes only the messages of that type.
        assertNotNull("the other messages stay", overlay(map).findById(7001));

        // 0xFE still has bit 2 set, so the check passes only if loading record 4 brings back the
        // cleared bit: 0xFE & ~(1 << 2) = 0xFA.
        Settings.trafficFlags = 0xFE;
        Settings.loadSettings(Lightpilot.readSetting(4));
        assertEquals("saved", 0xFE & ~(1 << 2), Settings.trafficFlags);
    }

    /** J25 */
    @Test
    public void theWeatherOfACityOfTheServiceIsShownInItsDetails() throws Exception {
        // From the weather service's screen: a city of the list (a place's "Météo": ResultTest)
        Lightpilot.navigateTo(22, true);
        await("the weather screen", () -> Lightpilot.getCurrentScreenId() == 22 && Lightpilot.activeDialog == null);
        BaseForm weather = Lightpilot.currentScreen;
        press(MidletRunner.FIRE);
        await("the list of places", () -> weather.overlay != null);
        // Eight DOWN presses move the focus down eight entries before FIRE picks one.
        for (int i = 0; i < 8; i++) {
            press(MidletRunner.DOWN);
        }
        press(MidletRunner.FIRE);
        press(MidletRunner.DOWN);
        press(MidletRunner.FIRE);
        await("the weather", () -> Lightpilot.getCurrentScreenId() == 6 && Lightpilot.activeDialog == null);
        ItemDetailScreen details = (ItemDetailScreen) Lightpilot.currentScreen;
        assertEquals("Paris", details.title);
        Image picture = (Image) MidletRunner.field(details, "image");
        // The weather picture is 20 pixels narrower than the screen and 94 pixels high.
        assertEquals(details.getWidth() - 20, picture.getWidth());
        assertEquals(94, picture.getHeight());
    }

    /** Opens the map of the avenue de l'Opéra, where the stand-in's traffic has its accident (7002), from the place's menu. */
    static TiledMapFrame mapOfTheOpera() throws Exception {
        MidletRunner.toTheMainMenu();
        MidletRunner.placeMenu(new Place((byte) 0, "Avenue de l'Opéra", null, new GeoPoint(4886430, 233500)), "Carte");
        await("the map", () -> Lightpilot.getCurrentScreenId() == 3);
        return (TiledMapFrame) Lightpilot.currentScreen;
    }

    /** The traffic messages the map shows over its tiles. */
    static TrafficMessageSet overlay(TiledMapFrame map) throws ReflectiveOperationException {
        // The traffic set sits in the frame's "routeOverlay" field.
        return (TrafficMessageSet) MidletRunner.field(map, "routeOverlay");
    }
}
