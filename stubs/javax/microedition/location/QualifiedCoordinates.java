/*
 * Stand-in for the JSR-179 Location API (javax.microedition.location), which no registry serves:
 * only the members Lightpilot calls.
 */
package javax.microedition.location;

/** Coordinates with their accuracy. */
public class QualifiedCoordinates extends Coordinates {

	private final float horizontalAccuracy;

	public QualifiedCoordinates(double latitude, double longitude, float horizontalAccuracy) {
		super(latitude, longitude);
		this.horizontalAccuracy = horizontalAccuracy;
	}

	/** The horizontal accuracy in metres, or NaN when unknown. */
	public float getHorizontalAccuracy() {
		return horizontalAccuracy;
	}
}
