/*
 * Stand-in for the JSR-179 Location API (javax.microedition.location), which no registry serves:
 * only the members Lightpilot calls.
 */
package javax.microedition.location;

/** Thrown when no location can be had. */
public class LocationException extends Exception {

	public LocationException(String message) {
		super(message);
	}
}
