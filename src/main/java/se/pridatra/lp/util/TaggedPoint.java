/*
 * A GeoPoint that carries one extra byte tag, set together with the coordinates.
 */
package se.pridatra.lp.util;

public class TaggedPoint extends GeoPoint {
    public byte tag;

    public TaggedPoint(final int originX, final int originY, final byte kindTag) {
        super(originX, originY);
        tag = kindTag;
    }
}
