/*
 * Stand-in for the JSR-179 Location API (javax.microedition.location), which no registry serves:
 * only the members Lightpilot calls.
 */
package javax.microedition.location;

/** A point in WGS84 degrees. */
public class Coordinates {

	private final double latitude;
	private final double longitude;

	public Coordinates(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
