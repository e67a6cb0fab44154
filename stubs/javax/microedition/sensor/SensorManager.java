/*
 * Stand-in for the JSR-256 Mobile Sensor API (javax.microedition.sensor), which no registry
 * serves: only the members Lightpilot calls. The phone of this stand-in has no sensors.
 */
package javax.microedition.sensor;

/** Finds the sensors of the phone. */
public final class SensorManager {

	private SensorManager() {
	}

	/** The sensors of the given quantity and context type; none on this phone. */
	public static SensorInfo[] findSensors(String quantity, String contextType) {
		// Both arguments are ignored, unlike JSR-256, which returns only matching sensors.
		return new SensorInfo[0];
	}
}
