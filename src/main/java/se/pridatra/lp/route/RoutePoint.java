package se.pridatra.lp.route;

import se.pridatra.lp.util.GeoPoint;

public class RoutePoint extends GeoPoint {

    /**
     * Distance along the route; differences give the distance between instructions.
     */
    public int distance;

    public short flags;

    RoutePoint(int latitude, int longitude, int flags) {
        super(latitude, longitude);
        // Only the low 16 bits of flags are kept, because the cast to short drops the rest.
        this.flags = (short) flags;
    }

    public void reset() {
    }
}
