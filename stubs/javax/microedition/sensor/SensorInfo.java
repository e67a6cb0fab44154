/*
 * Stand-in for the JSR-256 Mobile Sensor API (javax.microedition.sensor), which no registry
 * serves: only the members Lightpilot calls.
 */
package javax.microedition.sensor;

/** The description of a sensor. */
public interface SensorInfo {

	/** The URL that Connector.open takes to reach the sensor. */
	String getUrl();
}
