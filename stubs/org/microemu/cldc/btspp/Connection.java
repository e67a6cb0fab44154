/*
 * Stand-in for the btspp: scheme (Bluetooth serial port, JSR-82), which MicroEmulator does not
 * have: it loads org.microemu.cldc.<scheme>.Connection for a scheme. It hands on to BlueCove, whose
 * stack (the emulated one, with the GPS receiver stand-in of stubs/gps on it) makes the connection.
 */
package org.microemu.cldc.btspp;

import java.io.IOException;

import org.microemu.cldc.ClosedConnection;

import com.intel.bluetooth.MicroeditionConnector;

/** Opens btspp:// connections through BlueCove. */
public class Connection implements ClosedConnection {

	public javax.microedition.io.Connection open(String name) throws IOException {
		return MicroeditionConnector.open(name);
	}
}
