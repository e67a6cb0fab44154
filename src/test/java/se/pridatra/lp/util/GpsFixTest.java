package se.pridatra.lp.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GpsFixTest {

    @Test
    public void aFixIsValidOnlyWithinTheLatitudesAndLongitudesOfTheMap() {
        assertTrue(new GpsFix(48.86f, 2.33f, 0).isLocationValid());
        // A longitude of exactly -180 is still valid.
        assertTrue(new GpsFix(-33.9f, -180f, 0).isLocationValid());
        assertFalse(new GpsFix(89.5f, 2.33f, 0).isLocationValid());
        assertFalse(new GpsFix(48.86f, 200f, 0).isLocationValid());
    }
}
