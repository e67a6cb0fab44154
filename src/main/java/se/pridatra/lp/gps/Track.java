package se.pridatra.lp.gps;

import java.util.Vector;

/**
 * A recorded track segment: a list of position points (float[2]: [lat, lon])
 * with a kind byte that is written along with the segment.
 */
public class Track extends Vector {
    /**
     * Starts at 0; addTrackPoint sets it when the track is closed or extended with kind 0.
     */
    public byte kind = 0;
}
