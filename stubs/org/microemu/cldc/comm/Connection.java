/*
 * Stand-in for the phone's serial ports (comm:, javax.microedition.io.CommConnection), which
 * MicroEmulator does not have: it loads org.microemu.cldc.<scheme>.Connection for a scheme. On the
 * port sits the HGE-100 GPS receiver, the receiver stand-in of stubs/gps: it sends the track, and
 * the commands written to it ($STA, $STO) change nothing. The phone lists the port in the setting
 * microedition.commports once the receiver is plugged in. Only the members Lightpilot calls.
 */
package org.microemu.cldc.comm;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.CommConnection;

import org.microemu.cldc.ClosedConnection;

import gps.GpsReceiver;

/** A comm:port;baudrate=n connection: the GPS receiver. */
public class Connection implements ClosedConnection, CommConnection {

	private GpsReceiver receiver;

	public javax.microedition.io.Connection open(String name) throws IOException {
		Connection port = new Connection();
		port.receiver = new GpsReceiver();
		return port;
	}

	public InputStream openInputStream() {
		return receiver;
	}

	public DataInputStream openDataInputStream() {
		return new DataInputStream(receiver);
	}

	public OutputStream openOutputStream() {
		return new OutputStream() {
			public void write(int b) {
			}
		};
	}

	public DataOutputStream openDataOutputStream() {
		return new DataOutputStream(openOutputStream());
	}

	/** The receiver sends at 9600 baud whatever is asked. */
	public int getBaudRate() {
		return 9600;
	}

	public int setBaudRate(int baudRate) {
		return 9600;
	}

	public void close() {
		receiver.close();
	}
}
