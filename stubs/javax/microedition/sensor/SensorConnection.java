/*
 * Stand-in for the JSR-256 Mobile Sensor API (javax.microedition.sensor), which no registry
 * serves: only the members Lightpilot calls.
 */
package javax.microedition.sensor;

import java.io.IOException;

import javax.microedition.io.Connection;

/** A connection to a sensor, opened with its URL. */
public interface SensorConnection extends Connection {

	/** Reads bufferSize values of each channel. */
	Data[] getData(int bufferSize) throws IOException;
}
