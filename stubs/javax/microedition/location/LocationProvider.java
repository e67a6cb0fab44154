/*
 * Stand-in for the JSR-179 Location API (javax.microedition.location), which no registry serves:
 * only the members Lightpilot calls. The phone's location device is the GPS receiver stand-in
 * (stubs/gps), present when the setting gps.track names its track file: getInstance then gives its
 * provider, and otherwise finds none.
 */
package javax.microedition.location;

/** The source of location readings. */
public abstract class LocationProvider {

	protected LocationProvider() {
	}

	/** A provider that meets the criteria, or null when none does. */
	public static LocationProvider getInstance(Criteria criteria) {
		return System.getProperty("gps.track") != null ? new gps.GpsLocationProvider() : null;
	}

	/**
	 * Sets the listener told of each reading every interval seconds (-1: the default interval),
	 * or, with null, removes it.
	 */
	public abstract void setLocationListener(LocationListener listener, int interval, int timeout, int maxAge);

	/** Stops any pending request. */
	public abstract void reset();
}
