/*
 * Parses NMEA 0183 sentences from a GPS receiver and publishes the resulting fixes to the owning
 * PositionTracker through owner.update. parseSentence dispatches on the sentence prefix. $GPGGA
 * stores HDOP and satellite count in fields, and $GPGSV accumulates SNR readings across a message
 * cycle into averageSnr. $GPRMC, or $GPGGA when dynamicFix is set, builds a new GpsFix that picks
 * up those stored values. Fixes moving fast enough are shifted ahead along their heading by
 * correctPosition before publishing, and the remaining public methods are mostly no-op defaults
 * for concrete drivers.
 */
package se.pridatra.lp.gps;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.ui.GpsScreen;
import se.pridatra.lp.util.CsvTokenizer;
import se.pridatra.lp.util.GpsFix;
import se.pridatra.lp.util.ScreenUtil;

public abstract class GpsDriver {

	protected PositionTracker owner = null;

	/**
	 * Set by stop(); LocationGpsDriver's worker loop exits once it is set.
	 */
	protected boolean stopped = false;
	public String sourceName = null;
	public int fixMode = 0;
	public int fixRate = -1;
	/**
	 * Both this and hdop come from the latest $GPGGA sentence and are copied into each later fix;
	 * hdop is in tenths, so "1.2" is stored as 12.
	 */
	private int satelliteCount = 0;
	private int hdop = 0;
	/**
	 * Previous $GPGGA fix holding raw, uncorrected coordinates; the speed and heading of the next
	 * $GPGGA fix are derived from it.
	 */
	public GpsFix lastFix = null;
	/**
	 * Mean SNR of the last complete $GPGSV cycle, 50 until one completes; copied into
	 * GpsFix.index.
	 */
	public int averageSnr = 50;
	/**
	 * Running totals for the $GPGSV cycle in progress, cleared when its last message is parsed.
	 */
	private int snrSum = 0;
	private int snrCount = 0;

	/**
	 * Reused by every parseSentence call through setText, so overlapping calls would share its
	 * read position.
	 */
	private CsvTokenizer tokenizer = new CsvTokenizer(',');

	/**
	 * Stored as the GPS address when the built-in receiver is used; LocationGpsDriver.connect
	 * compares selected source addresses against it.
	 */
	public static String internalAddress = "INTERNAL_GPS_ADDRESS";

	GpsDriver(PositionTracker owner) {
		this.owner = owner;
	}

	public void onReset() {
	}

	public boolean isReady() {
		return true;
	}

	public int getStatus() {
		return 0;
	}

	public void setMode(int mode) {

	}

	public void connect(Object selected) {

	}

	/**
	 * Republishes the tracker's current position unchanged, with no time or date.
	 */
	public void requestDeliver() {
		owner.update(owner.position, null, null, false);
	}

	public void stop() {
		stopped = true;
	}

	public void startProvider() throws Exception {

	}

	public boolean runSearch() {
		return false;
	}

	/**
	 * Repaints only on an actual change, and only while screen 5 is current.
	 */
	protected void setFixMode(int fm) {
		if (this.fixMode != fm) {
			this.fixMode = fm;
			if (Lightpilot.getCurrentScreenId() == 5) {
				Lightpilot.getCurrentCanvas().requestRepaint(false, false);
			}
		}
	}

	/**
	 * Converts ddmm.mmmm or dddmm.mmmm into decimal degrees: the digits before the last two ahead
	 * of the dot are degrees and the rest are minutes, so "5912.3456" gives 59 + 12.3456/60 =
	 * 59.2058. Input whose dot sits at index 3 or earlier, including an empty field, yields 0;
	 * parse errors are logged and rethrown.
	 */
	private float parseCoordinate(String spec) throws Exception {
		float result = 0;
		try {
			int dotPos = spec.indexOf('.');
			if (dotPos > 3) {
				result = Integer.parseInt(spec.substring(0, dotPos - 2)) +
						Float.parseFloat(spec.substring(dotPos - 2)) / 60.0f;
			}
			return result;
		} catch (Exception e) {
			Lightpilot.logError("parsePos " + spec, e);
			throw e;
		}
	}

	/**
	 * Only the first digit after the dot is kept, without rounding: "12.34" gives 123, "7" gives
	 * 70 and an empty field gives 0.
	 */
	private int parseTenths(String spec) {
		// Parses a decimal value into tenths, using one decimal digit
		int result = 0;
		if (spec.length() > 0) {
			int dotPos = spec.indexOf('.');
			if (dotPos == -1) {
				int wholePart = Integer.parseInt(spec);
				result = wholePart * 10;
			} else {
				int wholePart = Integer.parseInt(spec.substring(0, dotPos));
				int tenthDigit = Integer.parseInt(spec.substring(dotPos + 1, dotPos + 2));
				result = wholePart * 10;
				result += tenthDigit;
			}
		}
		return result;
	}

	/**
	 * The XOR of every character between the leading '$' and the '*' must equal the two hex digits
	 * after '*'; sentences of 10 characters or fewer, or with '*' not third from the end, fail.
	 */
	protected boolean verifyChecksum(String spec) {
		int length = spec.length();
		if ((length > 10) && (spec.charAt(length - 3) == '*')) {
			int a = 0;
			for (int i = 1; i < length - 3; i++) {
				char cs = spec.charAt(i);
				a = a ^ cs;
			}

			char c1 = Character.toLowerCase(spec.charAt(length - 2));
			char c2 = Character.toLowerCase(spec.charAt(length - 1));
			// Converts the hex pair by hand in either case: '4','F' gives (4 << 4) + (102 - 87) =
			// 79.
			int moduloCode = ((c1 - (c1 >= 'a' ? 87 : 48)) << 4) +
					(c2 - (c2 >= 'a' ? 87 : 48));
			return (moduloCode == a);
		} else {
			return false;
		}
	}

	/**
	 * Returns true only after a $GPRMC sentence has been published; $GPGGA, $GPGSV, other
	 * sentences and any parse error, which is logged, return false.
	 */
	protected boolean parseSentence(String spec, boolean dynamicFix, boolean newerQueued) {
		GpsFix pos = owner.position;
		try {
			if (spec.startsWith("$GPRMC")) {
				tokenizer.setText(spec);

				String posDate = null;
				String fixTime = null;

				tokenizer.nextToken();
				fixTime = tokenizer.nextToken();
				String field = tokenizer.nextToken();
				// Status A marks an active fix; the fields then follow as latitude, hemisphere,
				// longitude, hemisphere, speed in knots, course and date.
				if (field.equals("A")) {
					float lat = parseCoordinate(tokenizer.nextToken());
					field = tokenizer.nextToken();
					if (field.equals("S")) {
						lat = 0 - lat;
					}
					float lng = parseCoordinate(tokenizer.nextToken());
					field = tokenizer.nextToken();
					if (field.equals("W")) {
						lng = 0 - lng;
					}
					int spd = parseTenths(tokenizer.nextToken());
					// Knots to tenths of km/h at 1852 m per nautical mile: "12.5" is 125 tenths of
					// a knot, and 1852 * 125 / 1000 = 231, i.e. 23.1 km/h; flags keeps the knot
					// value.
					int ispd = 1852 * spd / 1000;
					int hr = parseTenths(tokenizer.nextToken());
					hr /= 10;
					// Turns the compass course into an angle counted counterclockwise from east,
					// matching correctPosition's sin/cos use: course 45 stays 45, course 180
					// becomes -90 and then 270.
					hr = 90 - hr;
					if (hr < 0) {
						hr += 360;
					}
					posDate = tokenizer.nextToken();
					pos = new GpsFix(lat, lng, hr);
					pos.flags = spd;
					pos.speed = ispd;
					pos.count = this.hdop;
					pos.level = this.satelliteCount;
					pos.index = averageSnr;

					// apply dead reckoning to counter the fix latency 
					if (pos.speed <= 30) {
						// At or below 3.0 km/h (30 tenths) the reported course is replaced by the
						// tracker's current heading and no projection is applied.
						pos.heading = this.owner.position.heading;
					} else {
						correctPosition(pos);
					}
					pos.updateTimestamp();

				} else {
					// No active fix: the previous position is republished with a fresh timestamp,
					// state 1 and no time.
					fixTime = null;
					pos = owner.position;
					pos.updateTimestamp();
					pos.state = 1;
				}
				// Any running drive thread is stopped before the receiver's fix is handed over.
				if (owner.driveThread != null) {
					owner.stopDriveThread();
				}
				owner.update(pos, fixTime, posDate, newerQueued);
				return true;
			} else if (spec.startsWith("$GPGGA")) {
				tokenizer.setText(spec);

				tokenizer.nextToken(); // $GPGGA
				tokenizer.nextToken(); // hh:mm:ss
				String lat = tokenizer.nextToken();
				String latSign = tokenizer.nextToken();
				String lng = tokenizer.nextToken();
				String lngSign = tokenizer.nextToken();
				String fixFlags = tokenizer.nextToken();
				String sats = tokenizer.nextToken();

				String hdopStr = tokenizer.nextToken();
				if (hdopStr.length() > 0) {
					int dotPos = hdopStr.indexOf('.');
					// HDOP in tenths from the first digit after the dot: "1.25" gives 12.
					this.hdop = (10 * Integer.parseInt(hdopStr.substring(0, dotPos)))
							+ (hdopStr.charAt(dotPos + 1) - '0');
				} else {
					this.hdop = 0;
				}

				if (sats.length() > 0) {
					satelliteCount = Integer.parseInt(sats);
				} else {
					satelliteCount = 0;
				}

				// Without dynamicFix only HDOP and satellite count are kept, for the next $GPRMC
				// to pick up.
				if (dynamicFix) {

					// Fix quality 0 means no fix; any other value is used as a position.
					boolean valid = !fixFlags.equals("0");
					if (valid) {
						float fp1 = parseCoordinate(lat);
						if (latSign.equals("S")) {
							fp1 = 0 - fp1;
						}
						float fp2 = parseCoordinate(lng);
						if (lngSign.equals("W")) {
							fp2 = 0 - fp2;
						}
						pos = new GpsFix(fp1, fp2, 0);
						pos.count = this.hdop;
						pos.level = this.satelliteCount;
						pos.index = averageSnr;
						if (lastFix != null) {
							if (lastFix.isNavigating()) {
								// Speed is the distance to the previous fix scaled by 36, and
								// heading is the bearing from it shifted into 0..360; when the
								// previous fix is not navigating, speed is 0 and its heading is
								// kept.
								pos.speed = pos.distanceTo(lastFix) * 36;
								pos.heading = lastFix.bearingTo(pos);
								if (pos.heading < 0) {
									pos.heading += 360;
								}
							} else {
								pos.speed = 0;
								pos.heading = lastFix.heading;
							}
						}

						// Stored before the low-speed override and correctPosition run, so the
						// next distance and bearing are measured from raw coordinates.
						lastFix = new GpsFix(fp1, fp2, pos.heading);
						lastFix.speed = pos.speed;

						if (pos.speed <= 30) {
							pos.heading = this.owner.position.heading;
						} else {
							correctPosition(pos);
						}
						pos.updateTimestamp();
					} else {
						pos = owner.position;
						pos.updateTimestamp();
						pos.state = 1;
						if (lastFix != null)
							lastFix.state = 1;
					}
					if (owner.driveThread != null) {
						owner.stopDriveThread();
					}
					owner.update(pos, null, null, newerQueued);
				}

			} else if (spec.startsWith("$GPGSV")) {
				// Drops the trailing "*hh" checksum so the last SNR field parses as a plain
				// integer.
				spec = spec.substring(0, spec.length() - 3);
				tokenizer.setText(spec);

				tokenizer.nextToken(); // $GPGSV
				int nMessages = tokenizer.nextInt();
				int messageNumber = tokenizer.nextInt();
				int nSatsInMessage = tokenizer.nextInt();

				// The third field is the total satellites in view, four per message, so with 10
				// satellites message 3 starts at 8 and holds min(4, 10 - 8) = 2.
				int sat = (messageNumber - 1) * 4;
				int satsLeft = nSatsInMessage - sat;
				int nSatsInThisMessage = Math.min(4, satsLeft);

				// $GPGSV contains up to 4 satellites per message
				tokenizer.nextToken(); // PRN
				tokenizer.nextToken(); // elevation
				tokenizer.nextToken(); // azimuth

				for (int i = 0; i < nSatsInThisMessage; i++) {
					// Each satellite group is PRN, elevation, azimuth, SNR; an empty SNR is not
					// counted.
					String snrStr = tokenizer.nextToken();
					if (!snrStr.equals("")) {
						snrCount++;
						snrSum += Integer.parseInt(snrStr);
					}
					if (i < nSatsInThisMessage - 1) {
						tokenizer.nextToken(); // PRN
						tokenizer.nextToken(); // elevation
						tokenizer.nextToken(); // azimuth
					}
				}

				// The cycle ends on the message whose number equals the message total; with no SNR
				// values the average becomes 0.
				if (nMessages == messageNumber) {
					// End of satellite info so compute average SNR
					this.averageSnr = snrCount > 0 ? snrSum / snrCount : 0;
					snrSum = 0;
					snrCount = 0;
				}
			}
		} catch (Exception e) {
			Lightpilot.logError(spec, e);
		}
		return false;
	}

	/**
	 * Moves the fix ahead along its heading in proportion to speed: speed 360 (36 km/h) gives 3600
	 * / 30000000 = 0.00012 degrees, split by sin(heading) into latitude and cos(heading) into
	 * longitude, the longitude part divided by cos(latitude) so it spans the same ground distance.
	 */
	protected void correctPosition(GpsFix p) {
		float spd = p.speed * 10 / 30000000.0f;
		float scale = ScreenUtil.cosAbsDegrees(p.lat);
		float dY = ScreenUtil.sinDegrees(p.heading) * spd;
		float dX = ScreenUtil.cosDegrees(p.heading) * spd / scale;
		p.lat += dY;
		p.lon += dX;
	}

	protected GpsScreen getPanel() {
		return (GpsScreen) Lightpilot.getScreen(16);
	}
}
