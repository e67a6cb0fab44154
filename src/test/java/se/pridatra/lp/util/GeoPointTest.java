package se.pridatra.lp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GeoPointTest {

    /**
     * E5 degrees: 4886561 is 48.86561°.
     */
    private static final GeoPoint CONCORDE = new GeoPoint(4886561, 232124);
    private static final GeoPoint ETOILE = new GeoPoint(4887378, 229502);

    @Test
    public void coordinatesFromE5AndAsText() {
        assertEquals(48.86561f, CONCORDE.lat, 1e-5f);
        assertEquals(4886561, CONCORDE.getLatE5(), 1);
        assertEquals(GeoPoint.toE5(-2.5f), -250000);
        // The minutes are cut, not rounded: 0.86561 × 60 = 51.9366 shows as 51.93.
        assertEquals("N 48° 51.93'", CONCORDE.formatLatitude());
        assertEquals("W 0° 30.00'", new GeoPoint(0f, -0.5f).formatLongitude());
    }

    @Test
    public void distanceAndBearingBetweenPoints() {
        // Place de la Concorde to the Etoile: 2.12 km west-north-west (the phone uses a cosine table).
        assertEquals(2121, CONCORDE.distanceTo(ETOILE), 60);
        // bearingTo counts from east, turning north; 90 minus it gives the compass bearing,
        // wrapped below into 0 to 359.
        int compass = 90 - CONCORDE.bearingTo(ETOILE);
        if (compass < 0) compass += 360;
        assertEquals(293, compass, 3);
        // Far apart the spherical formula takes over: Paris to New York is about 5,840 km.
        assertEquals(5840, CONCORDE.distanceTo(40.7128f, -74.006f) / 1000, 30);
    }

    @Test
    public void boundingBoxOfPoints() {
        BoundingBox box = new BoundingBox();
        box.include(CONCORDE);
        box.include(ETOILE);
        assertTrue(box.containsPoint(new GeoPoint(48.87f, 2.31f)));
        assertFalse(box.containsPoint(new GeoPoint(48.87f, 2.35f)));
        // The midpoint of 48.86561 and 48.87378 is 48.869695.
        assertEquals(48.8697f, box.center().lat, 1e-4f);

        assertTrue(box.intersects(new BoundingBox(48.87f, 2.30f, 48.90f, 2.40f)));
        assertFalse(box.intersects(new BoundingBox(48.80f, 2.30f, 48.85f, 2.40f)));

        box.expand(1000);
        // 48.860° lies about 0.00561 × 111 km ≈ 620 m south of the box, inside the 1000 m it grew
        // by.
        assertTrue(box.containsPoint(new GeoPoint(48.860f, 2.3212f)));
        assertTrue(new BoundingBox(48f, 2f, 49f, 3f).containsBox(box));
    }
}
