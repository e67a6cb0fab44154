package se.pridatra.lp.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static se.pridatra.lp.MidletRunner.await;
import static se.pridatra.lp.MidletRunner.awaitShown;
import static se.pridatra.lp.MidletRunner.field;
import static se.pridatra.lp.MidletRunner.press;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import gps.GpsReceiver;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.MidletRunner;
import se.pridatra.lp.Settings;
import se.pridatra.lp.ui.BaseForm;
import se.pridatra.lp.ui.InfoPopup;
import se.pridatra.lp.ui.PaintCanvas;
import se.pridatra.lp.ui.QuestionDialog;
import se.pridatra.lp.widget.ListWidget;
import se.pridatra.lp.widget.Widget;

/**
 * Choosing and connecting a GPS (screen 16) and the GPS status screen (screen 5), with the GPS
 * receiver stand-in replaying its track (a drive along the Rue de Rivoli at 36 km/h): as the phone's
 * own location device, on the emulated Bluetooth stack and plugged into the serial port.
 */
public class GpsTest {

    @BeforeClass
    public static void startWithTheReceiver() throws Exception {
        // Set before the receiver and the program start, so both replay the same track. The 36
        // km/h and 105° checked below come from it.
        System.setProperty("gps.track", "stubs/gps/track.nmea");
        GpsReceiver.startBluetooth();
        MidletRunner.startOnTheLicenceScreen();
    }

    @Before
    public void signIn() throws Exception {
        MidletRunner.signIn();
    }

    /** J29 */
    @Test
    public void theStatusShowsTheFixesItsButtonSwitchesTheGpsAndASerialReceiverIsSwitchedTo() throws Exception {
        phoneMenu("Information GPS");
        await("the GPS status screen", () -> Lightpilot.getCurrentScreenId() == 5);
        String unit = Lightpilot.gpsReceiver.getDriverName();
        // Only degrees and whole minutes are matched, because the fix moves along the track while
        // the screen is read.
        awaitShown("a fix of the track", "N 48° 51.", "E 2° 19.", "Vitesse:", "36 km/h", "Direction:", "105°", "Précision:", unit);

        // The first button switches the receiver off and on
        BaseForm status = Lightpilot.currentScreen;
        // Widget 0 is the on/off button. Its label flips between "Eteindre le GPS" and "Allumer le
        // GPS".
        MidletRunner.select(status, status.getWidget(0));
        awaitShown("the GPS off", "GPS déconnecté", "Allumer le GPS");
        press(MidletRunner.FIRE);
        awaitShown("the fixes again", "36 km/h", "Eteindre le GPS");

        // The HGE-100 on the serial port: the phone lists it, the driver polls the list and switches
        System.setProperty("microedition.commports", "COM1,AT5");
        awaitShown("the serial receiver", "HGE-100", "(8 sat.)", "36 km/h");
        System.clearProperty("microedition.commports");
        awaitShown("the receiver before", unit, "36 km/h");
        // The same screen object is checked: switching receivers updates the status screen in
        // place rather than opening another.
        assertEquals(status, Lightpilot.currentScreen);
    }

    /** J28 */
    @Test
    public void theSearchListsTheBluetoothReceiverChoosingItConnectsAndTheInternalGpsReplacesIt() throws Exception {
        // Settings entry with command 30 leads to the GPS status screen (5), the start of the
        // receiver choice.
        SpeedTest.openSetting(30, 5);
        // The second button, "Changer de GPS"
        Widget change = Lightpilot.currentScreen.getWidget(1);
        MidletRunner.select(Lightpilot.currentScreen, change);
        ListWidget list = search();
        // Entry 0 is the phone's own GPS. The receiver found by the search is entry 1, and its
        // label ends with its address.
        Object receiver = list.getItem(1);
        assertTrue(receiver.toString(), receiver.toString().endsWith(GpsReceiver.ADDRESS));
        // The phone's own GPS, in use, is shown as the current one
        MidletRunner.focus(Lightpilot.currentScreen, list);
        awaitShown("the current GPS", "GPS interne", "GPS Actuel");

        // Chosen while it is off, it offers no serial port: the program says so
        GpsReceiver.switchBluetooth(false);
        choose(list, 1);
        await("the message", () -> Lightpilot.activeDialog instanceof InfoPopup);
        assertEquals("No service found", field(Lightpilot.activeDialog, "message"));
        press(MidletRunner.SOFT_LEFT);
        GpsReceiver.switchBluetooth(true);
        await("the screen to close", () -> Lightpilot.getCurrentScreenId() == 5 && Lightpilot.activeDialog == null);

        // Switched on, it connects; its address is saved and its fixes reach the status screen
        MidletRunner.select(Lightpilot.currentScreen, change);
        list = search();
        choose(list, 1);
        // Only the start of the URL is checked. What follows the address is left to the driver.
        await("the connection", () -> Settings.gpsUrl != null && Settings.gpsUrl.startsWith("btspp://" + GpsReceiver.ADDRESS));
        assertEquals(receiver.toString(), Settings.gpsName);
        // Record 4 is decoded as ISO-8859-1, so every byte maps to one char and the ASCII URL can
        // be found whatever else the record holds.
        String stored = new String(Lightpilot.readSetting(4), "ISO-8859-1");  // the settings record
        assertTrue("the address is stored", stored.contains("btspp://" + GpsReceiver.ADDRESS));
        await("back on the status screen", () -> Lightpilot.getCurrentScreenId() == 5 && Lightpilot.activeDialog == null);
        awaitShown("the receiver's fixes", "Unité GPS:", "EmuDevice", "36 km/h", "(8 sat.)");
        assertEquals(8, Lightpilot.gpsReceiver.position.level);

        // "GPS interne" gives the fixes of the phone's location device again
        MidletRunner.select(Lightpilot.currentScreen, change);
        list = search();
        assertEquals("GPS interne", list.getItem(0).toString());
        choose(list, 0);
        // The internal GPS is recognised by its URL being GpsDriver.internalAddress, not by its
        // name.
        await("the internal GPS", () -> GpsDriver.internalAddress.equals(Settings.gpsUrl));
        await("back on the status screen", () -> Lightpilot.getCurrentScreenId() == 5 && Lightpilot.activeDialog == null);
        awaitShown("the internal GPS's fixes", "GPS interne", "36 km/h", "Précision:");
        assertTrue(Lightpilot.gpsReceiver.driver instanceof LocationGpsDriver);
    }

    /** The phone's own menu, the MIDP commands of the canvas: picks the one with the label. */
    private static void phoneMenu(String label) throws Exception {
        PaintCanvas canvas = Lightpilot.getCurrentCanvas();
        // getCommands is looked up with getDeclaredMethod and made accessible, so the test can
        // call it whether or not it is public.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object command : (Vector<?>) commands.invoke(canvas)) {
            if (((Command) command).getLabel().equals(label)) {
                // Runs the command as the phone's menu would, with the canvas as the source.
                canvas.commandAction((Command) command, canvas);
                return;
            }
        }
        fail("the phone's menu has no " + label);
    }

    /** On screen 16: "Suite" runs the Bluetooth search; the list holds what it found once the search ends. */
    private static ListWidget search() throws Exception {
        await("the GPS screen", () -> Lightpilot.getCurrentScreenId() == 16 && Lightpilot.activeDialog instanceof QuestionDialog);
        // SOFT_LEFT answers the question dialog with "Suite", which starts the Bluetooth inquiry.
        press(MidletRunner.SOFT_LEFT);
        ListWidget list = (ListWidget) field(Lightpilot.currentScreen, "gpsList");
        // A Bluetooth inquiry lasts about eleven seconds
        long end = System.currentTimeMillis() + 30000;
        while (Lightpilot.activeDialog != null || list.getCount() < 2) {
            assertTrue("timed out waiting for the search", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
        return list;
    }

    /** Moves to the entry of the list and selects it. */
    private static void choose(ListWidget list, int index) throws Exception {
        MidletRunner.focus(Lightpilot.currentScreen, list);
        // Only one of the two loops moves the selection. FIRE then selects the entry that ends up
        // selected.
        while (list.getSelectedIndex() < index) {
            press(MidletRunner.DOWN);
        }
        while (list.getSelectedIndex() > index) {
            press(MidletRunner.UP);
        }
        press(MidletRunner.FIRE);
    }
}
