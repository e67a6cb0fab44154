/*
 * Stand-in for the JSR-179 Location API (javax.microedition.location), which no registry serves:
 * only the members Lightpilot calls.
 */
package javax.microedition.location;

/** Receives the readings and state changes of a LocationProvider. */
public interface LocationListener {

	void locationUpdated(LocationProvider provider, Location location);

	void providerStateChanged(LocationProvider provider, int newState);
}
