package se.pridatra.lp.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static se.pridatra.lp.MidletRunner.alertText;
import static se.pridatra.lp.MidletRunner.await;
import static se.pridatra.lp.MidletRunner.awaitShown;
import static se.pridatra.lp.MidletRunner.press;
import static se.pridatra.lp.MidletRunner.shownText;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.location.Location;
import javax.microedition.location.QualifiedCoordinates;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.MidletRunner;
import se.pridatra.lp.Settings;
import se.pridatra.lp.ui.BaseForm;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.GpsFix;
import se.pridatra.lp.util.Place;
import se.pridatra.lp.util.PoiCategory;
import se.pridatra.lp.util.StringIo;
import se.pridatra.lp.widget.ChoiceField;
import se.pridatra.lp.widget.MenuItemField;
import se.pridatra.lp.widget.Widget;

/**
 * The compass and speed screen (13), the speed alert settings (33) with the camera warning, and the
 * automatic night colours, with the phone's location device replaying the GPS receiver stand-in's
 * track: a drive east along the Rue de Rivoli at 36 km/h (19.4 knots), on a January evening.
 */
public class SpeedTest {

    /** The Louvre museum, the compass mode's target. */
    private static final Place LOUVRE = new Place((byte) 0, "Musée du Louvre", null, new GeoPoint(4886110, 233760));

    @BeforeClass
    public static void startWithTheLocationDevice() throws Exception {
        // Only the track is set and no Bluetooth receiver is started, so the fixes come from the
        // phone's location device.
        System.setProperty("gps.track", "stubs/gps/track.nmea");
        MidletRunner.startOnTheLicenceScreen();
    }

    @Before
    public void signIn() throws Exception {
        MidletRunner.signIn();
    }

    /** J30 */
    @Test
    public void compassModeShowsTheFixAndTheTargetSwitchesUnitsAndGetsOtherCoordinates() throws Exception {
        // Navigation settings: the route type "Mode boussole"
        BaseForm navigation = openSetting(126, 31);
        ChoiceField routeType = (ChoiceField) navigation.getWidget(0);
        MidletRunner.select(navigation, routeType);
        // The compass mode is the last route type. It is saved as routeType -1.
        while (routeType.list.getSelectedIndex() < routeType.list.getCount() - 1) {
            press(MidletRunner.DOWN);
        }
        press(MidletRunner.FIRE);
        assertEquals("Mode boussole", routeType.getValue());
        press(MidletRunner.SOFT_RIGHT);
        assertEquals("Vos modifications ont été enregistrées.", alertText());
        assertEquals(-1, Settings.routeType);

        // "Rouler ici" on a place then opens the compass screen
        LOUVRE.sendCode((short) 2);
        await("the compass screen", () -> Lightpilot.getCurrentScreenId() == 13);
        // The target's box: its title (here its coordinates), distance and bearing
        awaitShown("the fix and the target", "N 48° 51.", "E 2° 19.", "Vitesse", "36 km/h", "105°", "N 48° 51.66'", "Distance", " km");
        String shown = shownText();
        // Searching from the index of "Distance" checks that the bearing's label comes after the
        // distance in the target's box.
        assertTrue(shown, shown.indexOf("Direction", shown.indexOf("Distance")) > 0);

        // Key 2 toggles the units: 36 km/h / 1.852 = 19.4 knots. It is pressed twice so that land
        // units are set again for the other tests.
        press('2');
        awaitShown("nautical units", "19.4 kn");
        assertTrue(Settings.nauticalUnits);
        press('2');
        awaitShown("land units", "36 km/h");
        assertFalse(Settings.nauticalUnits);

        // Key 5 shows the current fix's coordinates in an alert, here as degrees, minutes and
        // seconds.
        press('5');
        String coordinates = alertText();
        assertTrue(coordinates, coordinates.startsWith("DMS : N 48° 51'"));
    }

    /** J31: the radar warnings off, then on again and off; the camera is ahead of every fix of the track but the first. */
    @Test
    public void theCameraWarningIsSavedAndAFixNearingACameraWarns() throws Exception {
        // Command 127 opens the speed alert settings (33). Widget 0 is the radar warning switch,
        // and each select toggles it. It starts on, so this turns it off.
        BaseForm alerts = openSetting(127, 33);
        Widget radars = alerts.getWidget(0);
        MidletRunner.select(alerts, radars);
        press(MidletRunner.SOFT_RIGHT);
        assertEquals("Vos modifications ont été enregistrées.", alertText());
        assertFalse(Settings.cameraAlarm);

        receiveCameraPlaces();
        // With warnings off, 2.5 s of fixes nearing the camera must not warn.
        Thread.sleep(2500);
        assertFalse(Lightpilot.navigator.cameraWarned);

        alerts = openSetting(127, 33);
        MidletRunner.select(alerts, alerts.getWidget(0));
        press(MidletRunner.SOFT_RIGHT);
        assertEquals("Vos modifications ont été enregistrées.", alertText());
        assertTrue(Settings.cameraAlarm);

        await("the warning", () -> Lightpilot.navigator.cameraWarned);
        // The label is the camera's 30 km/h from its place data. Wrapping the shown text in
        // newlines makes it match a line that is exactly "30", even the first one.
        assertEquals("30", Lightpilot.navigator.cameraLabel);
        assertTrue(("\n" + shownText()).contains("\n30\n"));
        byte[] sound = (byte[]) MidletRunner.field(Lightpilot.commandQueue, "pendingSounds");
        assertEquals(41, sound[0]);  // "speedCamera"

        // Off again: the next fix takes the camera's speed out of the title bar
        alerts = openSetting(127, 33);
        MidletRunner.select(alerts, alerts.getWidget(0));
        press(MidletRunner.SOFT_RIGHT);
        assertEquals("Vos modifications ont été enregistrées.", alertText());
        await("no warning", () -> !Lightpilot.navigator.cameraWarned && Lightpilot.navigator.cameraLabel == null);
    }

    /** J37: the track's fixes come after sunset in Paris: switched on, the automatic night colours come on. */
    @Test
    public void nightColoursComeOnByTheSunsetAtTheFixesPlace() throws Exception {
        // Assumes no earlier test switched night colours on. Otherwise the await below would pass
        // without the sunset check.
        assertFalse(Settings.nightColours);
        BaseForm navigation = openSetting(126, 31);
        // Widget 3 of the navigation settings is the automatic night colours switch.
        MidletRunner.select(navigation, navigation.getWidget(3));
        press(MidletRunner.SOFT_RIGHT);
        assertEquals("Vos modifications ont été enregistrées.", alertText());
        assertTrue(Settings.autoNightColours);
        await("the night colours", () -> Settings.nightColours);
    }

    /** J37 with a location device that gives no NMEA sentences: the time and the date come from the fix's timestamp. */
    @Test
    public void aFixWithoutSentencesGivesTheTimeAndTheDateOfItsTimestamp() throws Exception {
        String[] timeAndDate = new String[2];
        LocationGpsDriver device = new LocationGpsDriver(new PositionTracker() {
            protected void update(GpsFix fix, String time, String date, boolean newerQueued) {
                if (fix.lat < 46 && time != null) { // this fix, in Lyon, not the track's
                    timeAndDate[0] = time;
                    timeAndDate[1] = date;
                }
            }
        });
        device.locationUpdated(null, new Location() {
            public boolean isValid() {
                return true;
            }

            public QualifiedCoordinates getQualifiedCoordinates() {
                return new QualifiedCoordinates(45.76, 4.84, 10);
            }

            public long getTimestamp() {
                return 1705354200000L; // 15 January 2024, 21:30:00 UTC
            }
        });
        await("the fix", () -> timeAndDate[0] != null);
        device.stop();
        // The strings are in the NMEA forms: time hhmmss and date ddmmyy, both in UTC.
        assertEquals("213000", timeAndDate[0]);
        assertEquals("150124", timeAndDate[1]);
    }

    /** The camera places of a local search reply (localSearch3), read as ServerRequest reads them. */
    private static void receiveCameraPlaces() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The icon is the application's own resource, so the reply carries a real image of the
        // length written next.
        byte[] icon = resource("/barCam.png");
        out.write(1);                      // icons
        out.writeByte(0);
        out.writeByte(0);
        out.writeByte(-1);                 // no parent icon
        out.writeShort(icon.length);
        out.write(icon);
        out.writeByte(-1);                 // no style
        out.writeShort(1);                 // places
        // The fields follow the order PoiCategory reads them. Exactly one place follows the
        // category's head.
        out.writeInt(-1);                  // no distances
        out.writeByte(0);                  // no circle
        out.writeByte(2);                  // place version
        out.writeShort(0);                 // no expiry
        StringIo.writeByteString(out, "Radars");
        StringIo.writeShortString(out, null);

        StringIo.writeByteString(out, "Radar rue de Rivoli");
        out.writeByte(0);                  // icon
        out.writeByte(1);                  // a speed camera
        out.writeBoolean(true);
        // fixed camera, 30 km/h, warns within 600 m, for the traffic heading 345 (east-south-east) +-30
        StringIo.writeShortString(out, "1#30#600#345,30");
        StringIo.writeByteString(out, null);
        StringIo.writeByteString(out, null);
        StringIo.writeByteString(out, null);
        out.writeInt(0);
        out.writeBoolean(false);           // no address
        out.writeInt(4886408);             // 620 m along the track
        out.writeInt(232936);
        out.writeByte(0);
        // Only the constructor's reading of the reply is needed; the object itself is not kept.
        new PoiCategory(null, new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), new StringIo(true, true));
    }

    private static byte[] resource(String name) throws IOException {
        // A missing resource gives null, and the first read then fails with a
        // NullPointerException.
        InputStream in = Lightpilot.class.getResourceAsStream(name);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1; b = in.read()) {
            bytes.write(b);
        }
        return bytes.toByteArray();
    }

    /** Settings, then the entry that sends the command. */
    static BaseForm openSetting(int command, int screen) throws Exception {
        Lightpilot.navigateTo(29, true);
        await("the settings", () -> Lightpilot.getCurrentScreenId() == 29);
        BaseForm settings = Lightpilot.currentScreen;
        for (int i = 0; i < settings.getWidgetCount(); i++) {
            // The cast assumes every widget of the settings screen is a MenuItemField.
            if (((MenuItemField) settings.getWidget(i)).actionId == command) {
                MidletRunner.select(settings, settings.getWidget(i));
            }
        }
        await("screen " + screen, () -> Lightpilot.getCurrentScreenId() == screen);
        return Lightpilot.currentScreen;
    }
}
