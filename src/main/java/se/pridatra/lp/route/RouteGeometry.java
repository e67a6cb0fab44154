/*
 * Decodes one segment's geometry from the stream: delta-coded points continuing from the given
 * last coordinates, then polygons that take their vertices from those points by one-byte index.
 * Every count and index is checked, and negative, end-of-stream or out-of-range values raise
 * IOException.
 */
package se.pridatra.lp.route;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The geometrical properties of a route.
 */
public class RouteGeometry {
    /**
     * Coordinates of the route curve, as x/y pairs scaled down by 100000.
     */
    public float[] coords;
    /**
     * Polygons whose vertices are taken from coords by index.
     */
    public float[][] segments;

    RouteGeometry(int lastX, int lastY, int segmentPoints, DataInputStream in)
            throws IOException {
        if (segmentPoints < 0) {
            throw new IOException("Malformed route data");
        }
        coords = new float[segmentPoints * 2];
        int x = lastX, y = lastY;
        int p2 = 0;
        for (int p = 0; p < segmentPoints; p++) {
            x += Route.readVarInt(in);
            y += Route.readVarInt(in);
            coords[p2++] = x / 100000f;
            coords[p2++] = y / 100000f;
        }
        segmentPoints = in.read();
        if (segmentPoints < 0) {
            throw new IOException("Malformed route data");
        }
        segments = new float[segmentPoints][];
        for (int s = 0; s < segmentPoints; s++) {
            int points = in.read();
            if (points < 0) {
                throw new IOException("Malformed route data");
            }
            float[] polygon = new float[points * 2];
            segments[s] = polygon;
            p2 = 0;
            for (int p = 0; p < points; p++) {
                // Each index picks an x/y pair, so index 3 copies coords[6] and coords[7]; end of
                // stream gives -2 here and is rejected.
                int p0 = in.read() * 2;
                if (p0 < 0 || p0 + 1 >= coords.length) {
                    throw new IOException("Malformed route data");
                }
                polygon[p2++] = coords[p0];
                polygon[p2++] = coords[p0 + 1];
            }
        }
    }
}
