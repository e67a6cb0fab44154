/*
 * Stand-in for the phone's own location provider (JSR-179), a device outside the program: it gives
 * the fixes of the GPS receiver stand-in (GpsReceiver, which replays the track file) as Locations,
 * with the fix's NMEA sentences as their extra information. Only the members Lightpilot calls.
 */
package gps;

import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.location.Location;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

/** Tells its listener of each fix of the track, every interval seconds. */
public class GpsLocationProvider extends LocationProvider {

	private volatile Thread replay = null;

	public synchronized void setLocationListener(final LocationListener listener, final int interval, int timeout, int maxAge) {
		if (replay != null) {
			replay.interrupt();
			replay = null;
		}
		if (listener == null) {
			return;
		}
		replay = new Thread("location provider") {
			public void run() {
				try {
					GpsReceiver track = new GpsReceiver();
					while (replay == this) {
						String fix = track.nextFix();
						for (int i = 1; i < interval; i++) {
							fix = track.nextFix();
						}
						if (replay == this) {
							listener.locationUpdated(GpsLocationProvider.this, new Reading(fix));
						}
					}
				} catch (IOException stopped) {
				}
			}
		};
		replay.setDaemon(true);
		replay.start();
	}

	public void reset() {
	}

	/** One fix: read from its $GPRMC and $GPGST sentences. */
	private static class Reading extends Location {
		private final String nmea;
		private String[] rmc = null;
		private String[] gst = null;

		Reading(String nmea) {
			this.nmea = nmea;
			String[] lines = nmea.split("\r\n");
			for (int i = 0; i < lines.length; i++) {
				String[] fields = lines[i].substring(0, lines[i].indexOf('*')).split(",", -1);
				if (fields[0].equals("$GPRMC")) {
					rmc = fields;
				} else if (fields[0].equals("$GPGST")) {
					gst = fields;
				}
			}
		}

		public boolean isValid() {
			return rmc != null && rmc[2].equals("A");
		}

		public QualifiedCoordinates getQualifiedCoordinates() {
			double lat = degrees(rmc[3], 2) * (rmc[4].equals("S") ? -1 : 1);
			double lon = degrees(rmc[5], 3) * (rmc[6].equals("W") ? -1 : 1);
			float accuracy = Float.NaN;
			if (gst != null && gst[6].length() > 0 && gst[7].length() > 0) {
				accuracy = (float) Math.sqrt(Math.pow(Double.parseDouble(gst[6]), 2) + Math.pow(Double.parseDouble(gst[7]), 2));
			}
			return new QualifiedCoordinates(lat, lon, accuracy);
		}

		private static double degrees(String value, int degreeDigits) {
			return Integer.parseInt(value.substring(0, degreeDigits)) + Double.parseDouble(value.substring(degreeDigits)) / 60;
		}

		public float getCourse() {
			return rmc[8].length() > 0 ? Float.parseFloat(rmc[8]) : Float.NaN;
		}

		/** Knots to metres per second. */
		public float getSpeed() {
			return rmc[7].length() > 0 ? Float.parseFloat(rmc[7]) * 1852 / 3600 : Float.NaN;
		}

		public long getTimestamp() {
			String time = rmc[1], date = rmc[9];
			Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			utc.clear();
			utc.set(2000 + Integer.parseInt(date.substring(4, 6)), Integer.parseInt(date.substring(2, 4)) - 1,
					Integer.parseInt(date.substring(0, 2)), Integer.parseInt(time.substring(0, 2)),
					Integer.parseInt(time.substring(2, 4)), Integer.parseInt(time.substring(4, 6)));
			return utc.getTimeInMillis();
		}

		public String getExtraInfo(String mimetype) {
			return "application/X-jsr179-location-nmea".equals(mimetype) ? nmea : null;
		}
	}
}
