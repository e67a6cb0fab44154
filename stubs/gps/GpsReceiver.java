/*
 * Stand-in for the GPS receiver, a device outside the program. It replays a track file: NMEA 0183
 * sentences, sent as a receiver sends them, one fix (the sentences from one $GPRMC to the next) a
 * second, and from the start again at the end. The file is named by the setting gps.track (a file
 * path); without it, the track of this folder (gps/track.nmea, read as a resource). Lines that do
 * not begin with '$' are comments.
 *
 * The phone reaches the receiver three ways: as its own location device through the location API
 * stand-in (javax.microedition.location.LocationProvider and GpsLocationProvider; the phone has one
 * only when gps.track is set), through the serial port comm: (org.microemu.cldc.comm.Connection,
 * the HGE-100 receiver) and through Bluetooth: on BlueCove's emulated stack the receiver is a
 * device that offers the serial port service and sends the track to the phone that connects
 * (startBluetooth; main does so for the start, then runs MicroEmulator).
 */
package gps;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.MicroeditionConnector;

/** One replay of the track: the sentences of each fix as its second comes. */
public class GpsReceiver extends InputStream {

	/** The receiver's Bluetooth address on the emulated stack. */
	public static final String ADDRESS = "0019FD4A6C01";

	private final List<String> fixes = readTrack();
	private int next = 0;
	private long due = System.currentTimeMillis();
	private byte[] buffer = new byte[0];
	private int position = 0;
	private boolean closed = false;

	public GpsReceiver() throws IOException {
	}

	private static List<String> readTrack() throws IOException {
		String file = System.getProperty("gps.track");
		InputStream in = file != null ? new FileInputStream(file) : GpsReceiver.class.getResourceAsStream("/gps/track.nmea");
		if (in == null) {
			throw new IOException("no track");
		}
		List<String> fixes = new ArrayList<String>();
		BufferedReader lines = new BufferedReader(new InputStreamReader(in, "US-ASCII"));
		try {
			for (String line = lines.readLine(); line != null; line = lines.readLine()) {
				line = line.trim();
				if (!line.startsWith("$")) {
					continue;
				}
				if (line.startsWith("$GPRMC") || fixes.isEmpty()) {
					fixes.add("");
				}
				fixes.set(fixes.size() - 1, fixes.get(fixes.size() - 1) + line + "\r\n");
			}
		} finally {
			lines.close();
		}
		return fixes;
	}

	/** Waits for the next second and gives the sentences of its fix. */
	public synchronized String nextFix() throws InterruptedIOException {
		for (long wait = due - System.currentTimeMillis(); wait > 0 && !closed; wait = due - System.currentTimeMillis()) {
			try {
				wait(wait);
			} catch (InterruptedException e) {
				throw new InterruptedIOException();
			}
		}
		if (closed) {
			throw new InterruptedIOException("closed");
		}
		due = Math.max(due, System.currentTimeMillis() - 1000) + 1000;
		String fix = fixes.get(next);
		next = (next + 1) % fixes.size();
		return fix;
	}

	public synchronized int available() throws IOException {
		if (position == buffer.length && !closed && System.currentTimeMillis() >= due) {
			fill();
		}
		return buffer.length - position;
	}

	public synchronized int read() throws IOException {
		if (position == buffer.length && !fill()) {
			return -1;
		}
		return buffer[position++] & 0xFF;
	}

	public synchronized int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		if (position == buffer.length && !fill()) {
			return -1;
		}
		int n = Math.min(len, buffer.length - position);
		System.arraycopy(buffer, position, b, off, n);
		position += n;
		return n;
	}

	private boolean fill() throws IOException {
		if (closed) {
			return false;
		}
		buffer = nextFix().getBytes("US-ASCII");
		position = 0;
		return true;
	}

	public synchronized void close() {
		closed = true;
		notifyAll();
	}

	/** The serial port service on the emulated stack while the receiver's Bluetooth is on, and the phones connected to it. */
	private static StreamConnectionNotifier service = null;
	private static boolean bluetoothOn = true;
	private static final List<StreamConnection> phones = new ArrayList<StreamConnection>();

	/**
	 * Makes BlueCove's emulated stack the phone's Bluetooth and puts the receiver on it, as a
	 * device that offers the serial port service (0x1101) and sends the track to each phone that
	 * connects. Called before the MIDlet starts.
	 */
	public static synchronized void startBluetooth() throws Exception {
		System.setProperty("bluecove.stack", "emulator");
		System.setProperty("bluecove.emu.rmiRegistryPort", "0");
		// Each device of the emulated stack has one of its own: the phone's serves every thread but the receiver's
		BlueCoveImpl.useThreadLocalBluetoothStack();
		BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
		Thread device = new Thread("GPS receiver") {
			public void run() {
				try {
					BlueCoveImpl.useThreadLocalBluetoothStack();
					BlueCoveImpl.setConfigProperty("bluecove.deviceAddress", ADDRESS);
					BlueCoveImpl.getThreadBluetoothStackID();
					LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
					while (true) {
						StreamConnectionNotifier notifier;
						synchronized (GpsReceiver.class) {
							while (!bluetoothOn) {
								GpsReceiver.class.wait();
							}
							notifier = (StreamConnectionNotifier) MicroeditionConnector.open(
									"btspp://localhost:" + new UUID(0x1101) + ";name=GPS");
							service = notifier;
							GpsReceiver.class.notifyAll();
						}
						try {
							while (true) {
								StreamConnection phone = notifier.acceptAndOpen();
								synchronized (phones) {
									phones.add(phone);
								}
								new Sender(phone).start();
							}
						} catch (IOException switchedOff) {
						}
					}
				} catch (Exception stackShutDown) {
				}
			}
		};
		device.setDaemon(true);
		device.start();
		GpsReceiver.class.wait(10000);
		if (service == null) {
			throw new IOException("the GPS receiver did not start on the emulated Bluetooth stack");
		}
	}

	/**
	 * The start (bin/start): puts the receiver on the phone's Bluetooth, then hands the arguments on
	 * to MicroEmulator, which runs the MIDlet.
	 */
	public static void main(String[] args) throws Exception {
		startBluetooth();
		org.microemu.app.Main.main(args);
	}

	/**
	 * Switches the receiver's Bluetooth off (it hangs up and offers no service) or on again, as its
	 * user does with its power button.
	 */
	public static synchronized void switchBluetooth(boolean on) throws IOException {
		bluetoothOn = on;
		if (!on && service != null) {
			service.close();
			service = null;
			synchronized (phones) {
				for (StreamConnection phone : phones) {
					phone.close();
				}
				phones.clear();
			}
		}
		GpsReceiver.class.notifyAll();
	}

	/** Sends the track to one connected phone until it hangs up. */
	private static class Sender extends Thread {
		private final StreamConnection phone;

		Sender(StreamConnection phone) {
			super("GPS receiver to phone");
			this.phone = phone;
			setDaemon(true);
		}

		public void run() {
			try {
				GpsReceiver track = new GpsReceiver();
				OutputStream out = phone.openOutputStream();
				while (true) {
					out.write(track.nextFix().getBytes("US-ASCII"));
					out.flush();
				}
			} catch (IOException hungUp) {
			} finally {
				synchronized (phones) {
					phones.remove(phone);
				}
				try {
					phone.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
