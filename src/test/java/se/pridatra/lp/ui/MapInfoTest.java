package se.pridatra.lp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static se.pridatra.lp.MidletRunner.await;
import static se.pridatra.lp.MidletRunner.press;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.MidletRunner;
import se.pridatra.lp.Settings;
import se.pridatra.lp.gps.PositionTracker;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.GpsFix;
import se.pridatra.lp.util.MapRenderer;
import se.pridatra.lp.util.Place;
import se.pridatra.lp.util.TrafficMessageSet;
import se.pridatra.lp.widget.CheckBox;
import se.pridatra.lp.widget.MenuItem;

/**
 * The tiled map, its options, the traffic on it and the weather, through the running MIDlet
 * against the stand-in, whose tiles are 128 pixels square on the Mercator grid of the asked scale.
 */
public class MapInfoTest {

    @BeforeClass
    public static void startBehindTheLicenceGate() throws Exception {
        MidletRunner.start();
        await("the licence screen", () -> Lightpilot.getCurrentScreenId() == 14);
        await("the internet check", () -> Lightpilot.activeDialog == null
                && ((LicenseScreen) Lightpilot.getScreen(14)).message.startsWith("Veuillez saisir"));
        MidletRunner.signIn();
    }

    /** Focuses the entry with this caption in the open menu, or else on the screen, and selects it. */
    private static void choose(String caption) throws Exception {
        Theme menu = Lightpilot.activeDialog != null ? Lightpilot.activeDialog : Lightpilot.currentScreen;
        for (int i = 0; i < 20 && !(menu.getFocusedWidget() instanceof MenuItem
                && caption.equals(((MenuItem) menu.getFocusedWidget()).caption)); i++) {
            press(MidletRunner.DOWN);
        }
        assertEquals(caption, ((MenuItem) menu.getFocusedWidget()).caption);
        press(MidletRunner.FIRE);
    }

    /** Holds a key down for half a second, as a user pans the map. */
    private static void hold(int key) throws InterruptedException {
        Lightpilot.getCurrentCanvas().keyPressed(key);
        Thread.sleep(500);
        Lightpilot.getCurrentCanvas().keyReleased(key);
        Thread.sleep(100);
    }

    private static boolean flag(Object owner, String name) {
        try {
            return (Boolean) MidletRunner.field(owner, name);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Vector tiles(TiledMapFrame map) throws Exception {
        return (Vector) MidletRunner.field(map, "visibleTiles");
    }

    private static int centreX(TiledMapFrame map) {
        try {
            return (Integer) MidletRunner.field(map, "centerX");
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the tile under the centre of the view, at the scale the map shows, and returns it. */
    private static MapRenderer awaitCentreTile(TiledMapFrame map) throws Exception {
        MapRenderer[] found = new MapRenderer[1];
        await("the tile under the centre", () -> {
            try {
                int x = Math.floorDiv(centreX(map), 128);
                int y = Math.floorDiv((Integer) MidletRunner.field(map, "centerY"), 128);
                Vector held = tiles(map);
                for (int i = 0; i < held.size(); i++) {
                    MapRenderer t = (MapRenderer) held.elementAt(i);
                    if (t.scale == map.getDistance() && t.tileX == x && t.tileY == y && t.image != null) {
                        found[0] = t;
                        return true;
                    }
                }
                return false;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return found[0];
    }

    /** Background colours of the stand-in's tiles: the street plan and the topographic map. */
    private static final int STREET_PLAN = 0xf2efe9, TOPOGRAPHIC = 0xdde8cc;

    private static int pixel(MapRenderer tile) {
        int[] rgb = new int[1];
        tile.image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        return rgb[0] & 0xffffff;
    }

    private static void assertNear(GeoPoint expected, GeoPoint actual, float degrees) {
        assertEquals(expected.lat, actual.lat, degrees);
        assertEquals(expected.lon, actual.lon, degrees);
    }

    @Test
    public void theMapShowsTheTilesOfTheAreaAndFollowsTheKeys() throws Exception {
        Lightpilot.navigateTo(0, true);
        await("the main menu", () -> Lightpilot.getCurrentScreenId() == 0 && Lightpilot.activeDialog == null);
        choose("Carte");
        await("the map", () -> Lightpilot.getCurrentScreenId() == 3);
        TiledMapFrame map = (TiledMapFrame) Lightpilot.currentScreen;
        awaitCentreTile(map);

        // 0 centres the map on the position, and the tile under it comes
        GpsFix fix = Lightpilot.gpsReceiver.position;
        press('0');
        await("the map on the position", () -> Math.abs(centreX(map) / map.getDistance() - fix.lon) < 2 / map.getDistance());
        MapRenderer tile = awaitCentreTile(map);
        assertNear(fix, tile.getCenter(), 128 / map.getDistance());

        // 1 opens the zoom slider; each 1 doubles the scale, and OK applies it
        float scale = map.getDistance();
        for (int i = 0; i < 3; i++) {
            press('1');
        }
        assertTrue(Lightpilot.activeDialog instanceof ZoomSlider);
        float chosen = map.scale;
        assertTrue(chosen > scale);
        press(MidletRunner.FIRE);
        await("the new scale", () -> map.getDistance() == chosen);
        tile = awaitCentreTile(map);
        assertNear(fix, tile.getCenter(), 128 / map.getDistance());

        // 6 starts or stops following the position; the arrows move the map, and 0 brings it back
        boolean following = Settings.homeValid;
        press('6');
        assertEquals(!following, Settings.homeValid);
        if (Settings.homeValid) {
            press('6');
        }
        int onFix = centreX(map);
        hold(MidletRunner.RIGHT);
        await("the map to move east", () -> centreX(map) > onFix + 20);
        awaitCentreTile(map);
        press('0');
        await("the map back on the position", () -> centreX(map) == onFix);

        // Select shows the cursor, and then lists what is near it: here the position
        await("the cursor to hide after the move", () -> !flag(map, "cursorCentered"));
        press(MidletRunner.FIRE);
        press(MidletRunner.FIRE);
        await("the position's menu", () -> Lightpilot.activeDialog instanceof ListScreen);
        assertEquals(fix.getTitle(), Lightpilot.activeDialog.title);
        press(MidletRunner.SOFT_RIGHT);

        // The topographic layer from the menu: its tiles replace those of the street plan
        assertEquals(STREET_PLAN, pixel(tile));
        press(MidletRunner.SOFT_LEFT);
        choose("Cartes topographiques");
        await("the topographic tiles", () -> {
            try {
                return pixel(awaitCentreTile(map)) == TOPOGRAPHIC;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals(1, Settings.timeZoneOffset);
        press(MidletRunner.SOFT_LEFT);
        choose("Plan des rues");
        await("the street plan", () -> Settings.timeZoneOffset == 0);

        // 5 opens the map options
        press('5');
        await("the map options", () -> Lightpilot.getCurrentScreenId() == 32);
        press(MidletRunner.SOFT_RIGHT);
        await("the map", () -> Lightpilot.getCurrentScreenId() == 3);

        // Driving, the slider goes past the stand-in's closest scale; moved while zooming, the map
        // stops following, and keeps the place it shows when the stand-in answers at its own scale
        press('6');
        drive(fix.lat, fix.lon, 400);
        for (int i = 0; i < 15; i++) {
            press('1');
        }
        press(MidletRunner.RIGHT);
        press(MidletRunner.FIRE);
        float lon = centreX(map) / map.getDistance();
        await("the stand-in's scale", () -> map.getDistance() == 83886.08f);
        assertEquals(lon, centreX(map) / map.getDistance(), 0.0001f);
        assertTrue(!Settings.homeValid);
    }

    /** A position from the GPS receiver, heading east, the speed in tenths of km/h. */
    private static void drive(float lat, float lon, int speed) throws Exception {
        GpsFix fix = new GpsFix(lat, lon, 0);
        fix.speed = speed;
        fix.state = 0;
        fix.count = 10;
        Method update = PositionTracker.class.getDeclaredMethod("update", GpsFix.class, String.class,
                String.class, boolean.class);
        update.setAccessible(true);
        update.invoke(Lightpilot.gpsReceiver, fix, null, null, false);
    }

    @Test
    public void theMapOptionsChangeTheTrafficShownAndAreSaved() throws Exception {
        Lightpilot.navigateTo(0, true);
        await("the main menu", () -> Lightpilot.getCurrentScreenId() == 0 && Lightpilot.activeDialog == null);
        new Place((byte) 0, "Avenue de l'Opéra", null, new GeoPoint(4886430, 233500)).showDetails(0, false);
        choose("Carte");
        await("the map", () -> Lightpilot.getCurrentScreenId() == 3);
        TiledMapFrame map = (TiledMapFrame) Lightpilot.currentScreen;
        await("the accident on the map", () -> overlay(map) != null && overlay(map).findById(7002) != null);

        // 5: the options; the accidents are no longer wanted
        press('5');
        await("the map options", () -> Lightpilot.getCurrentScreenId() == 32);
        BaseForm options = Lightpilot.currentScreen;
        for (int i = 0; i < 10 && !(options.getFocusedWidget() instanceof CheckBox
                && "Accident".equals(MidletRunner.field(options.getFocusedWidget(), "text"))); i++) {
            press(MidletRunner.DOWN);
        }
        CheckBox accidents = (CheckBox) options.getFocusedWidget();
        assertTrue(accidents.getChecked());
        press(MidletRunner.FIRE);
        await("unchecked", () -> !accidents.getChecked());
        press(MidletRunner.SOFT_RIGHT);
        await("the saving confirmed", () -> Lightpilot.activeDialog instanceof InfoPopup);
        assertEquals("Vos modifications ont été enregistrées.", MidletRunner.field(Lightpilot.activeDialog, "message"));
        assertEquals(3, Lightpilot.getCurrentScreenId());
        Lightpilot.dismissDialog();
        await("the accident gone from the map", () -> overlay(map).findById(7002) == null);
        assertNotNull("the other messages stay", overlay(map).findById(7001));

        Settings.showHeading = 0xFE;
        Settings.loadSettings(Lightpilot.readSetting(4));
        assertEquals("saved", 0xFE & ~(1 << 2), Settings.showHeading);
    }

    @Test
    public void theWeatherOfAPlaceIsShownInItsDetails() throws Exception {
        // From the weather service's screen: a city of the list
        Lightpilot.navigateTo(22, true);
        await("the weather screen", () -> Lightpilot.getCurrentScreenId() == 22 && Lightpilot.activeDialog == null);
        BaseForm weather = Lightpilot.currentScreen;
        press(MidletRunner.FIRE);
        await("the list of places", () -> weather.overlay != null);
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
        assertEquals(details.getWidth() - 20, picture.getWidth());
        assertEquals(94, picture.getHeight());

        // From a place's menu
        Lightpilot.navigateTo(0, true);
        await("the main menu", () -> Lightpilot.getCurrentScreenId() == 0 && Lightpilot.activeDialog == null);
        new Place((byte) 0, "Musée du Louvre", null, new GeoPoint(4886110, 233760)).showDetails(0, false);
        choose("Météo");
        await("the weather", () -> Lightpilot.getCurrentScreenId() == 6 && "Musée du Louvre".equals(details.title)
                && details.hasImage() && Lightpilot.activeDialog == null);
    }

    private static TrafficMessageSet overlay(TiledMapFrame map) {
        try {
            return (TrafficMessageSet) MidletRunner.field(map, "routeOverlay");
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
