/*
 * Stand-in for the JSR-256 Mobile Sensor API (javax.microedition.sensor), which no registry
 * serves: only the members Lightpilot calls.
 */
package javax.microedition.sensor;

/** The values of one channel of a sensor. */
public interface Data {

	int[] getIntValues();
}
