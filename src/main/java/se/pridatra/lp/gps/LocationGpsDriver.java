/*
 * Feeds the tracker from the platform's JSR-179 location API rather than from a stream of NMEA
 * text. Provider callbacks only append Location objects or status strings to a queue and notify
 * it. A low-priority worker thread started in the constructor takes entries one at a time, turns
 * each into a GpsFix or a state change and calls owner.update, flagging whether more entries are
 * waiting. setMode, requestDeliver and stop reach that thread by queuing a string or notifying the
 * queue; the provider is created under lock in startProvider and released when forced off, stopped
 * or idle too long.
 */
package se.pridatra.lp.gps;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.ui.FormScreen;
import se.pridatra.lp.ui.RouteStartScreen;
import se.pridatra.lp.util.GpsFix;
import se.pridatra.lp.util.ScreenUtil;

public class LocationGpsDriver extends GpsDriver implements LocationListener, Runnable {

	/**
	 * Set by setMode(2); the worker then releases the provider and reports state 2 on each pass
	 * instead of handling entries.
	 */
	private boolean forcedOff = false;

	private LocationProvider provider = null;
	/**
	 * Holds Location objects and the strings "DELIVER", "INVALID" and "DISCONNECTED"; every
	 * access, wait and notify synchronizes on it.
	 */
	private Vector queue = new Vector();
	/**
	 * Serializes provider creation in startProvider.
	 */
	private Object lock = new Object();
	/**
	 * 0 makes queue.wait block until a notify arrives.
	 */
	private int waitMillis = 0;

	/**
	 * Records the built-in receiver as the stored GPS address and starts the worker thread before
	 * registering with the provider.
	 */
	LocationGpsDriver(PositionTracker owner) throws Exception {
		super(owner);
		sourceName = "GPS interne";
		fixRate = 1;
		Settings.gpsUrl = GpsDriver.internalAddress;
		stopped = false;
		Thread t1 = new Thread(this);
		t1.setPriority(2);
		t1.start();
		startProvider();
	}

	/* Creates the location provider and registers this listener unless forced off */
	public void startProvider() throws Exception {
		synchronized (lock) {
			// Does nothing when a provider already exists or the driver is forced off; a failing
			// getInstance is logged and leaves provider null, while a SecurityException from
			// registering propagates.
			if (provider == null) {
				if (!forcedOff) {
					try {
						Criteria crit = new Criteria();
						try {
							provider = LocationProvider.getInstance(crit);
						} catch (Throwable t) {
							Lightpilot.logError("LocationGpsDriver.activity", t);
						}
						if (provider != null) {
							// Requests updates every second with the default timeout and a maximum
							// age of one second.
							provider.setLocationListener(this, 1, -1, 1);
						}
					} catch (SecurityException e) {
						throw e;
					}
				}
			}
		}
	}

	/* Location listener callback */
	public void locationUpdated(LocationProvider provider, Location location) {
		synchronized (this.queue) {
			queue.addElement(location);
			queue.notify();
		}
	}

	public void providerStateChanged(LocationProvider provider, int newState) {
		// JSR-179 state 3 is OUT_OF_SERVICE and 2 is TEMPORARILY_UNAVAILABLE; AVAILABLE queues
		// nothing.
		if (newState == 3)
			synchronized (queue) {
				queue.addElement("DISCONNECTED");
				queue.notify(); // Notify with status
			}
		else if (newState == 2)
			synchronized (queue) {
				queue.addElement("INVALID");
				queue.notify(); // Notify with status
			}
	}

	public void run() {
		Object entry;
		try {
			while (!stopped) {
				entry = null;
				boolean newerQueued = false;
				synchronized (this.queue) {
					if (queue.size() == 0) {
						// Waits only when the queue is empty; a bare notify, as sent by setMode
						// and stop, also wakes it.
						queue.wait(waitMillis);
					}
					if (stopped) {
						return;
					}
					// Woken with an empty queue, the loop handles an always-invalid Location, so
					// unless the tracker is in state 3 its position is republished with state 1.
					if (queue.size() == 0) {
						entry = new Location() {
							public boolean isValid() {
								return false;
							}
						};
					} else {
						entry = queue.firstElement();
						queue.removeElementAt(0);
						// Tells owner.update that newer entries are already waiting.
						newerQueued = queue.size() > 0;
					}
				}
				GpsFix ownerPosition = owner.position;
				try {
					// Checked before the entry, so any wake-up after setMode(2) releases the
					// provider and reports state 2 whatever the entry is.
					if (forcedOff) {
						if (provider != null) {
							provider.setLocationListener(null, -1, 0, 0);
							provider.reset();
							provider = null;
							System.gc();
						}
						ownerPosition.state = 2;
						owner.update(ownerPosition, null, null, false);
					} else {
						if (entry != null) {
							if (entry instanceof Location) {
								Location l = (Location) entry;
								QualifiedCoordinates qc = null;
								String date = null, time = null;
								boolean invalid = false;
								GpsFix p;
								if (!l.isValid()) {
									p = owner.position;
									p.updateTimestamp();
									// State 3 suppresses publishing; any other state becomes 1 and
									// the position is republished.
									if (p.state == 3) {
										invalid = true;
									} else {
										p.state = 1;
									}
								} else {
									qc = l.getQualifiedCoordinates();
									float accuracy = qc.getHorizontalAccuracy();//Horizontal accuracy of this coordinate point in meters.
									int heading = -1;
									float headDeg = l.getCourse();
									// heading
									if (!Float.isNaN(headDeg)) {
										// Compass course to counterclockwise-from-east as in
										// GpsDriver: course 30 gives 60, course 120 gives -30 and
										// then 330; a missing course leaves -1.
										heading = (short) (90 - (int) headDeg);
										if (heading < 0) {
											heading += 360;
										}
									}
									p = new GpsFix();
									p.state = 0;
									p.lat = (float) qc.getLatitude();
									p.lon = (float) qc.getLongitude();
									p.heading = heading;
									// Metres per second to tenths of km/h, since 1 m/s is 36
									// tenths; a missing speed gives -1.
									p.speed = Float.isNaN(l.getSpeed()) ? -1 : (int)(l.getSpeed() * 36.0f); //Speed traversed by the device in meters per second.
									// With speed 231, (231000 + 926) / 1852 = 125, the +926
									// rounding to the nearest tenth.
									p.flags = (p.speed * 1000 + 926) / 1852; // knots in tenths, as GpsDriver reads them from $GPRMC
									if (!Float.isNaN(accuracy)) {
										// Horizontal accuracy in whole metres, truncated; a NaN
										// accuracy leaves count untouched.
										p.count = (int) accuracy;
										if (p.count == 0) {
											p.count = 1; // never report zero accuracy
										}
									}
									invalid = !p.isLocationValid();
									// The bundled NMEA sentences are scanned character by
									// character: '$' starts a sentence and each ',' closes field
									// tokenInd. From GPRMC, field 1 gives time and field 9 the
									// date; from GPGSV, SNR is read from field 7 and every fourth
									// field after each reading.
									String nmeaStr = l.getExtraInfo("application/X-jsr179-location-nmea");
									if (nmeaStr != null) {
										int len = nmeaStr.length();
										int tokenInd = -1;
										int tokenStart = 0;
										int sentence = 0;
										int snrReadings = 0;
										int snrIndex = 7;
										int snrSum = 0;

										for (int i1 = 0; i1 < len; i1++) {
											char c = nmeaStr.charAt(i1);
											if (c == '$') {
												tokenInd = 0;
												tokenStart = i1 + 1;
												// Reset per sentence so each GPGSV message starts at
												// its first satellite group.
												snrIndex = 7;
											} else if (c == ',') {
												if (tokenInd == 0) {
													String token = nmeaStr.substring(tokenStart, i1);
													if (token.equals("GPGSV"))
														sentence = 2;
													else if (token.equals("GPRMC"))
														sentence = 1;
													else
														sentence = 0;
												} else if (sentence == 1) {
													if (tokenInd == 1) {
														time = nmeaStr.substring(tokenStart, i1);
													} else if (tokenInd == 9) {
														date = nmeaStr.substring(tokenStart, i1);
													}
												} else if (sentence == 2) {
													if (tokenInd == 3) {
														Integer.parseInt(nmeaStr.substring(tokenStart, i1));
													} else if (tokenInd == snrIndex) {
														try {
															String token = nmeaStr.substring(tokenStart, i1);
															if (!token.equals("")) {
																snrReadings++;
																snrSum += Integer.parseInt(token);
															}
															snrIndex += 4;
														} catch (Exception e) {
															e.printStackTrace();
															Lightpilot.logMessage("[LocationGpsDriver. run()] "+nmeaStr.substring(tokenStart, i1));
														}
													}
												}
												tokenStart = i1 + 1;
												tokenInd++;

											}
										}
										// The average is taken only when at least two SNR values
										// were read; otherwise averageSnr is unchanged and p.index
										// is not set.
										if (snrReadings > 1) {
											averageSnr = (int) (snrSum / (float) snrReadings);
											p.index = averageSnr;
										}
									}

									// fall back to the location timestamp for date and time
									if (date == null && l.getTimestamp() > 0) {
										// Day, month and year minus 2000, then hour, minute and
										// second, are taken in GMT from the location timestamp, in
										// the same order as the $GPRMC date and time fields.
										Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
										calendar.setTime(new Date(l.getTimestamp()));
										int day = calendar.get(Calendar.DAY_OF_MONTH);
										int month = calendar.get(Calendar.MONTH) + 1;
										int year = calendar.get(Calendar.YEAR) - 2000;
										int hour = calendar.get(Calendar.HOUR_OF_DAY);
										int minute = calendar.get(Calendar.MINUTE);
										int second = calendar.get(Calendar.SECOND);
										date = ScreenUtil.twoDigitYear(day) + ScreenUtil.twoDigitYear(month)
												+ ScreenUtil.twoDigitYear(year);
										time = ScreenUtil.twoDigitYear(hour) + ScreenUtil.twoDigitYear(minute)
												+ ScreenUtil.twoDigitYear(second);
									}

									// low speeds are only filtered while navigating
									boolean navigating = Lightpilot.navigator.hasRoute()
											&& !Lightpilot.navigator.paused;
									// While navigating, fixes up to 6.5 km/h keep the tracker's
									// heading; otherwise the threshold of -10 sends every fix with
									// speed -1 or above to correctPosition.
									int filterSpeed = navigating ? 65 : 30;
									if (!navigating) {
										filterSpeed = -10;
									}
									if (p.speed <= filterSpeed) {
										p.heading = ownerPosition.heading;
									} else {
										correctPosition(p);
									}
									// A tracker in state 3 suppresses publishing, checked after
									// the fix is built.
									if(owner.position.state == 3) {
										invalid = true;
									}
								}
								if (!invalid) {
									owner.update(p, time, date, newerQueued);
									// release the provider after an hour without activity
									if (Lightpilot.lastActivityTime < System.currentTimeMillis() - 3600000) {
										// The provider is released only with no route, the current
										// screen neither 0xd nor 0x3, recording off and no
										// RouteStartScreen dialog open; state 2 is then reported
										// with the same fix.
										int id = Lightpilot.getCurrentScreenId();
										FormScreen dialog = Lightpilot.activeDialog;
										if (!Lightpilot.navigator.hasRoute() && (id != 0xd) && (id != 0x3)
												&& !Settings.recording && (dialog == null
														|| !(dialog instanceof RouteStartScreen))) {
											if (provider != null) {
												provider.setLocationListener(null, -1, 0, 0);
												provider.reset();
												provider = null;
												System.gc();
											}
											p.state = 2;
											owner.update(p, null, null, false);
										}
									}
								}
							} else {
								// DELIVER republishes unchanged, INVALID sets state 1 and
								// DISCONNECTED sets state 2 before republishing.
								String label = (String) entry;
								if ("DELIVER".equals(label)) {
									owner.update(ownerPosition, null, null, newerQueued);
								} else if ("INVALID".equals(label)) {
									ownerPosition.state = 1;
									owner.update(ownerPosition, null, null, newerQueued);
								} else if ("DISCONNECTED".equals(label)) {
									ownerPosition.state = 2;
									owner.update(ownerPosition, null, null, newerQueued);
								}
							}
						}
					}
				} catch (Throwable t) {
					Lightpilot.logError("gps", t);
				}
			}
		} catch (Throwable t) {
			Lightpilot.logError("ExecThread", t);
		}
	}

	@Override
	public int getStatus() {
		// 2 when forced off; otherwise 1, unless the tracker position is in state 2, which gives
		// 0.
		if (forcedOff) {
			return 2;
		} else if (owner.position.state != 2) {
			return 1;
		} else {
			return 0;
		}
	}

	public void setMode(int mode) {
		// Only mode 2 switches off; any other mode clears it, lifts a state-2 position to 1 and
		// restarts the provider if none exists.
		forcedOff = (mode == 2);
		try {
			if (forcedOff) {
				synchronized (queue) {
					// Wakes the worker so it releases the provider on its next pass.
					queue.notify();
				}
			} else {
				if (owner.position.state == 2)
					owner.position.state = 1;
				startProvider();
			}
		} catch (Exception e) {
			Lightpilot.logError("setGpsForcedOff", e);
		}
	}

	public void requestDeliver() {
		synchronized (queue) {
			queue.addElement("DELIVER");
			queue.notify();
		}
	}

	@Override
	public boolean isReady() {
		return true;
	}

	public void stop() {
		// stopped is set before the notify, so the woken worker returns without handling further
		// entries; the provider is then deregistered and reset.
		super.stop();
		synchronized (queue) {
			queue.notify();
		}
		if (provider != null) {
			provider.setLocationListener(null, -1, 0, 0);
			provider.reset();
			provider = null;
			System.gc();
		}
	}

	@Override
	public boolean runSearch() {
		// Delegates the device search to BluetoothGpsSource; exceptions are logged and reported as
		// false.
		boolean result = false;
		try {
			result = BluetoothGpsSource.startDeviceSearch();
		} catch (Exception e) {
			Lightpilot.logError("Search", e);
		}
		return result;
	}

	public void connect(Object obj) {
		GpsSource src = (GpsSource) obj;
		// Selecting the built-in receiver again does nothing; any other source stops this driver,
		// clears the stored GPS url and name, and installs and connects a BluetoothGpsSource as
		// owner.driver.
		if (!GpsDriver.internalAddress.equals(src.address)) {
			stop();
			try {
				Settings.gpsUrl = null;
				Settings.gpsName = null;
				owner.driver = new BluetoothGpsSource(owner);
				owner.driver.connect(src);
			} catch (Exception e) {
				Lightpilot.logError("connect", e);
			}
		}
	}
}
