package se.pridatra.lp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Vector;

import org.junit.Test;

import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.Place;

public class SettingsTest {

    @Test
    public void settingsComeBackFromTheRecordStore() throws Exception {
        MidletRunner.start();
        Settings.units = 1;
        Settings.vibrate = false;
        Settings.showHeading = 1 << 3;
        Settings.textSize = 1;
        Settings.homeLat = 4886561;
        Settings.tripName = "4321";
        Settings.lastTimestamp = 60000L;
        Settings.waypoints = new Vector();
        Settings.waypoints.addElement(new Place((byte) 3, "Opéra", null, new GeoPoint(4887100, 233200)));
        Lightpilot.saveSettings();

        Settings.units = 0;
        Settings.vibrate = true;
        Settings.showHeading = 0xFE;
        Settings.textSize = 0;
        Settings.homeLat = 0;
        Settings.tripName = null;
        Settings.lastTimestamp = Long.MAX_VALUE;
        Settings.waypoints = null;
        Settings.loadSettings(Lightpilot.readSetting(4));

        assertEquals(1, Settings.units);
        assertFalse(Settings.vibrate);
        assertEquals(1 << 3, Settings.showHeading);
        assertEquals(1, Settings.textSize);
        assertEquals(4886561, Settings.homeLat);
        assertEquals("4321", Settings.tripName);
        assertEquals(60000L, Settings.lastTimestamp);
        assertEquals("Opéra", ((Place) Settings.waypoints.elementAt(0)).getName());
        assertEquals(48.871f, ((Place) Settings.waypoints.elementAt(0)).position.lat, 1e-5f);
    }
}
