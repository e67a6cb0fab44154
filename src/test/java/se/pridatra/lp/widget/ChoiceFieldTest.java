package se.pridatra.lp.widget;

import static org.junit.Assert.assertEquals;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.BeforeClass;
import org.junit.Test;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.MidletRunner;
import se.pridatra.lp.Settings;

/**
 * The time field of the 12-hour clock, which preselects the half hour nearest the time now.
 */
public class ChoiceFieldTest {

    @BeforeClass
    public static void start() throws Exception {
        MidletRunner.start();
    }

    /** The option a new time field preselects when the phone's clock shows this many minutes past midnight. */
    private static String preselectedAt(int minutes) {
        TimeZone zone = TimeZone.getDefault();
        // Minutes past midnight UTC now, 0 to 1439.
        long utc = System.currentTimeMillis() / 60000 % 1440;
        // An offset of minutes - utc makes the local clock show the given minutes past midnight.
        TimeZone.setDefault(new SimpleTimeZone((int) (minutes - utc) * 60000, "clock"));
        try {
            return new ChoiceField(Lightpilot.currentScreen, "Heure", true, ChoiceField.STYLE_TIME).getText();
        } finally {
            // The default zone is put back, so later tests keep the phone's clock.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void twelveAmIsMidnightAndTwelvePmIsNoon() {
        Settings.twelveHourClock = true;
        // Ten minutes past keeps the nearest half hour the same even if the clock moves on a
        // minute in between; 00:10 gives midnight and 12:10 noon.
        assertEquals("12:00AM", preselectedAt(10));
        assertEquals("12:00PM", preselectedAt(12 * 60 + 10));
    }
}
