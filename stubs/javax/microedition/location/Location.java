/*
 * Stand-in for the JSR-179 Location API (javax.microedition.location), which no registry serves:
 * only the members Lightpilot calls.
 */
package javax.microedition.location;

/** One location reading: a position with its course, speed and time. */
public class Location {

	protected Location() {
	}

	public boolean isValid() {
		return false;
	}

	public QualifiedCoordinates getQualifiedCoordinates() {
		return null;
	}

	/** The course in degrees from true north, or NaN when unknown. */
	public float getCourse() {
		return Float.NaN;
	}

	/** The ground speed in metres per second, or NaN when unknown. */
	public float getSpeed() {
		return Float.NaN;
	}

	public long getTimestamp() {
		return 0;
	}

	/** Extra information of the given MIME type, such as the NMEA sentences, or null. */
	public String getExtraInfo(String mimetype) {
		return null;
	}
}
