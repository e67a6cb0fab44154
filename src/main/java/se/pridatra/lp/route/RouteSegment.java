/*
 * Extends a route point with the attributes of the segment that starts there: street name, kind,
 * weight, speed, road signs with their range limit, junction number and linked place. Route.read
 * creates these and later fills cumulativeTime and, for plain segments, signs; reset releases the
 * strings.
 */
package se.pridatra.lp.route;

import se.pridatra.lp.util.Place;

/**
 * A route segment.
 */
public class RouteSegment extends RoutePoint {
    public String name = null;
    public byte kind = 0;
    public short weight = 0;
    public short speed = 0;
    public String[] signs = null;
    /**
     * Default sign range, the same 2000 that Route.read counts down from when copying signs back.
     */
    public short limit = 2000;
    public short junctionIndex = 0;
    public int segmentIndex = 0;
    public Place place = null;
    public int cumulativeTime = 0;
    public int index = -1;

    RouteSegment(int x, int y, String streetName, int segmentKind,
            int segWeight, int segSpeed, String[] segSigns, int segIndex,
            int segJunction, int segIdx, Place segPlace) {
        super(x, y, segIndex);
        name = streetName;
        kind = (byte) segmentKind;
        // A zero weight becomes 1 so the time step in Route.read never divides by zero.
        weight = (segWeight == 0) ? 1 : (short) segWeight;
        speed = (short) segSpeed;
        signs = segSigns;
        junctionIndex = (short) segJunction;
        segmentIndex = segIdx;
        place = segPlace;
        // Expand the %J placeholder to the exit label
        int p = streetName.indexOf("%J");
        if (p > -1) {
            StringBuffer n = new StringBuffer();
            String text = "Sortie";
            n.append(streetName.substring(0, p));
            n.append(Character.toUpperCase(text.charAt(0)));
            n.append(text.substring(1));
            n.append(' ');
            n.append(streetName.substring(p + 2));
            name = n.toString();
        }
    }

    public void setSigns(final String[] s, int range) {
        signs = s;
        limit = (short) range;
    }

    public void reset() {
        super.reset();
        name = null;
        if (signs != null) {
            for (int i = 0; i < signs.length; i++) {
                signs[i] = null;
            }
            signs = null;
        }
    }
}
