/*
 * Reads NMEA position sentences from a receiver on the AT5 serial port and hands them to the
 * owning tracker. A low-priority monitor thread checks for the port every five seconds, swaps this
 * driver into owner.driver when the port appears, and hands control back through
 * owner.selectDriver when it disappears. A reader thread opens the port, polls it with "$STA",
 * splits the replies into lines and pushes checksummed $GPRMC/$GPGGA lines, or a "DELIVER" marker,
 * onto a shared queue. One executor thread drains that queue. onReset rebuilds the reader after
 * ten seconds without data.
 */
package se.pridatra.lp.gps;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.CommConnection;
import javax.microedition.io.Connector;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.CommandSink;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.ui.GpsStatusScreen;
import se.pridatra.lp.ui.InfoPopup;

/**
 * Implements CommandSink so it can be passed as the callback for its own server notification; the
 * only reply acted on is code 33.
 */
public class CommGpsHandler extends GpsDriver implements CommandSink {

	/** Thread whose loop ends once stopRequested is set. */
	private static class StoppableThread extends Thread {
		/**
		 * Set from other threads by stop, stopReader and onReset; a loop only sees it at its next
		 * check, so a thread blocked in read or wait finishes that call first.
		 */
		boolean stopRequested = false;
	}

	private StoppableThread monitorThread = null;
	private StoppableThread readerThread = null;
	private Thread executorThread = null;

	private CommConnection commConnection = null;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	/**
	 * Producer/consumer channel: reader threads add sentence strings or the "DELIVER" marker and
	 * call notify, and the executor thread takes them in FIFO order.
	 */
	private Vector queue = new Vector();
	/**
	 * Refreshed around each connect attempt and for each RMC/GGA line; onReset measures the stall
	 * against it.
	 */
	private long lastDataTime = 0;

	/**
	 * Set after one server notification and cleared again by send(), so the monitor notifies at
	 * most once per reply.
	 */
	private boolean hge100Sent= false;
	
	public void sendCode(short code) {}
	public void sendPacket(ServerRequest req, int code, Object data) {
		// Code 33 marks the route as loaded, persists that, and shows the data string in a popup
		// when one is supplied.
		if(code==33) {
			Settings.routeLoaded = true;
			Lightpilot.saveSettings();
			if (data!=null) Lightpilot.showDialog(new InfoPopup("Information", (String)data, Lightpilot.activeDialog));
		}
	}

	public boolean isReady() {
		return false;
	}

	CommGpsHandler(PositionTracker tracker) {
		super(tracker);

		this.fixRate = 2;
		sourceName = "HGE-100";

		// Monitor thread that switches to this driver when the AT5 comm port appears and away when it disappears
		monitorThread = new StoppableThread() {
			// Server notifications are limited to 10 attempts at least 30 s apart; with
			// lastAttempt at 0 the first attempt passes the time test at once.
			private int retries = 0; 
			private long lastAttempt = 0;
			private CommGpsHandler target = null;
			public void run() {
								
				target = CommGpsHandler.this;
				while (!stopRequested) {
					try {
						// The sleep comes first, so the first port check runs 5 s after
						// construction; an interrupt lands in the catch below and the loop goes
						// on.
						Thread.sleep(5000);
						boolean at5Present = hasAt5Port();
						if (owner.driver != CommGpsHandler.this && at5Present) {
							// The previous driver is stopped before this one starts its threads,
							// so two drivers never feed the tracker at once.
							owner.driver.stop();
							owner.driver = null;
							owner.driver = target;
							target.startThreads();
							((GpsStatusScreen)Lightpilot.getScreen(5)).refreshIfCurrent();
						} else if (owner.driver == target && !at5Present) {
							// On port loss only the reader stops; the monitor keeps polling so it
							// can switch back, and the executor stays blocked on the queue.
							stopReader();
							owner.driver = null;
							owner.selectDriver();
							((GpsStatusScreen)Lightpilot.getScreen(5)).refreshIfCurrent();
						} 
						if (at5Present) {
							
							// No route loaded yet: tell the server that the HGE-100 is connected
							if (!Settings.routeLoaded && !hge100Sent && ServerRequest.hasValidKey() && retries<10 && System.currentTimeMillis()-lastAttempt>30000) {
								ServerRequest.serverNotificationRequest(CommGpsHandler.this, "hge100Connected");
								hge100Sent = true;
								lastAttempt = System.currentTimeMillis();
								retries++;
							}
						}
						
					} catch (Exception e) {
						Lightpilot.logError("[CommGpsHandler.CommMonitThread.run()] failed to monitor comm", e);
					}
				}
			}
		};
		monitorThread.setPriority(Thread.MIN_PRIORITY);
		monitorThread.start();

	}

	/**
	 * Each close sits in its own try so one failure does not skip the rest; the fields are nulled
	 * so the reader's next turn takes the reconnect branch.
	 */
	private void closeStreams(boolean shutdown) {
		try {
			if (outputStream!=null) {
				// With shutdown false, "$STO" is written before the stream closes; onReset passes
				// true and skips this write.
				if(!shutdown)
					outputStream.write("$STO\r\n".getBytes());
				outputStream.close();
			}
		} catch (Exception ex) {}
		try {if (inputStream!=null) inputStream.close();} catch (Exception ex) {}
		try {if (commConnection != null) commConnection.close();} catch (Exception ex) {}
		commConnection = null;
		inputStream = null;
		outputStream = null;
	}

	public void onReset() {
		// Does nothing when no connection is open.
		if (inputStream==null) return;
		// Example: last sentence at t=0 and reset at t=12000 gives 12000 > 10000, so the reader is
		// rebuilt; a reset at t=8000 leaves it alone.
		if(System.currentTimeMillis()-lastDataTime>10000) {
			Lightpilot.logError("close connection",null);
			try {closeStreams(true);} catch (Exception ex) {}
			try {
				// The interrupt makes a pending wait throw; the old thread's catch then sees
				// stopRequested and returns.
				readerThread.stopRequested = true;
				readerThread.interrupt();
			} catch (Exception e){}
			try {
				// Same loop as in startThreads; streams are already null here, so the first turn
				// reconnects without the 5 s wait.
				readerThread = new StoppableThread() {
					public void run() {
						StringBuffer sb = new StringBuffer(100);
						byte[] readBuf = new byte[1024];
						boolean firstRun = true;
						while (!stopRequested) {
							try {
								if (inputStream==null) {
									if (firstRun) firstRun = false;
									else synchronized(this) {wait(5000);}
									if (stopRequested) return;
									lastDataTime = System.currentTimeMillis();
									try {
										String commports = System.getProperty("microedition.commports");
										// Check if the model has an AT5 port
										if(commports!=null && commports.indexOf("AT5")>-1) {
											commConnection = (CommConnection)Connector.open("comm:AT5;baudrate=9600", Connector.READ_WRITE);
											inputStream = commConnection.openInputStream();
											outputStream = commConnection.openOutputStream();
											// Request STA for HGE-100
											outputStream.write("$STA\r\n".getBytes());
											outputStream.flush();
										}
									} catch (Exception ex) {
										Lightpilot.logError("[CommGpsHandler.run()] failed to connect", ex);
									}
									lastDataTime = System.currentTimeMillis();
									if (inputStream == null && (!owner.isDriveThreadRunning())) {
										owner.position.state = 2;
										synchronized(queue) {
											queue.addElement("DELIVER");
											queue.notify();
										}
									}
								}
								if (inputStream != null) {
									int n=0;
									if (outputStream!=null) {
										outputStream.write("$STA\r\n".getBytes());
										outputStream.flush();
										long t = System.currentTimeMillis();
										while (inputStream.available() == 0){
											synchronized(this){wait(200);}
											if(System.currentTimeMillis() - t > 3000)
												throw new IOException("SymbianOS error = -36");
										}
										n = inputStream.read(readBuf, 0, readBuf.length);
										if (n==-1 || n == 0) {
											throw new IOException("SymbianOS error = -36");
										}
										for (int i=0; i<n; i++) {
											char c = (char)readBuf[i];
											if (c == '\r') continue;
											else if (c == '\n' && sb.length()>0) {
												String str = sb.toString();
												
												// Add to message queue
												if (str.startsWith("$GPRMC") || str.startsWith("$GPGGA")) {
												lastDataTime = System.currentTimeMillis();
												if (verifyChecksum(str)) {
													if (queue.size()<3) {
														synchronized(queue) {
															queue.addElement(str);
															queue.notify();
														}
													} else Lightpilot.logError("Gps overflow",null);
												} else Lightpilot.logMessage("Checksum failed:"+str);
												}
												sb = null;
												sb = new StringBuffer(100);
											}
											else if (sb.length()>200) {
												Lightpilot.logError("Buffer overflow",null);
												sb = new StringBuffer();
											}
											else sb.append(c);
										}
									}
									else throw new IOException("Output stream closed. Reconnect");
								}
							} catch (Throwable t) {
								if (!stopRequested) {
									Lightpilot.logError("[CommGpsHandler.run()] throwable: " + t, t);
									try {
										owner.position.state = 2;
										synchronized(queue) {
											queue.addElement("DELIVER");
											queue.notify();
										}
									} catch (Throwable tt) {
										Lightpilot.logError("GPS Error 2",tt);
									}
									closeStreams(false);
									if (t.getMessage() == null || !t.getMessage().startsWith("SymbianOS error = -36"))
										Lightpilot.logError("GPS Error", t);
								} else return;
							}
						}
						if (!stopRequested) closeStreams(false);
						Lightpilot.logMessage("stopped");
					}
				};
				readerThread.setPriority(Thread.MAX_PRIORITY);
				readerThread.start();
			} catch (Exception ex) {}
		}
	}

	private void startThreads() {

		// Create reader thread
		readerThread = new StoppableThread() {
			public void run() {
				StringBuffer sb = new StringBuffer(100);
				byte[] readBuf = new byte[1024];
				boolean firstRun = true;
				while (!stopRequested) {
					try {
						if (inputStream==null) {
							// The first pass connects at once; each later reconnect waits 5 s, or
							// less if the thread is notified or interrupted.
							if (firstRun) firstRun = false;
							else synchronized(this) {wait(5000);}
							if (stopRequested) return;
							// Refreshed before and after the attempt so the time spent opening the
							// port is not counted as a stall.
							lastDataTime = System.currentTimeMillis();
							try {
								String commports = System.getProperty("microedition.commports");
								// Check if the model has an AT5 port
								if(commports!=null && commports.indexOf("AT5")>-1) {
									commConnection = (CommConnection)Connector.open("comm:AT5;baudrate=9600", Connector.READ_WRITE);
									inputStream = commConnection.openInputStream();
									outputStream = commConnection.openOutputStream();
									// Request STA for HGE-100
									outputStream.write("$STA\r\n".getBytes());
									outputStream.flush();
								}
							} catch (Exception ex) {
								Lightpilot.logError("[CommGpsHandler.run()] failed to connect", ex);
							}
							lastDataTime = System.currentTimeMillis();
							// If the port could not be opened and the owner's drive thread is
							// idle, state 2 is set and a DELIVER marker pushes the current
							// position to the owner.
							if (inputStream == null && (!owner.isDriveThreadRunning())) {
								owner.position.state = 2;
								synchronized(queue) {
									queue.addElement("DELIVER");
									queue.notify();
								}
							}
						}
						if (inputStream != null) {
							int n=0;
							if (outputStream!=null) {
								// Each cycle sends "$STA", then polls available() every 200 ms;
								// after 3 s with no bytes the "-36" IOException forces a
								// reconnect.
								outputStream.write("$STA\r\n".getBytes());
								outputStream.flush();
								long t = System.currentTimeMillis();
								while (inputStream.available() == 0){
									synchronized(this){wait(200);}
									if(System.currentTimeMillis() - t > 3000)
										throw new IOException("SymbianOS error = -36");
								}
								n = inputStream.read(readBuf, 0, readBuf.length);
								// A read returning -1 or 0 is handled like the timeout.
								if (n==-1 || n == 0) {
									throw new IOException("SymbianOS error = -36");
								}
								// Bytes are cast to char one at a time; '\r' is dropped, and '\n'
								// ends a line only when something is buffered, so blank lines are
								// ignored.
								for (int i=0; i<n; i++) {
									char c = (char)readBuf[i];
									if (c == '\r') continue;
									else if (c == '\n' && sb.length()>0) {
										String str = sb.toString();
										
										// Add to message queue
										if (str.startsWith("$GPRMC") || str.startsWith("$GPGGA")) {
										// Only RMC and GGA lines count as data for onReset's stall
										// check, whether or not their checksum passes.
										lastDataTime = System.currentTimeMillis();
										if (verifyChecksum(str)) {
											// When three or more entries are already waiting, the
											// sentence is dropped and logged instead of queued.
											if (queue.size()<3) {
												synchronized(queue) {
													queue.addElement(str);
													queue.notify();
												}
											} else Lightpilot.logError("Gps overflow",null);
										} else Lightpilot.logMessage("Checksum failed:"+str);
										}
										// The buffer is replaced after every line, accepted or
										// not.
										sb = null;
										sb = new StringBuffer(100);
									}
									else if (sb.length()>200) {
										// A line is discarded once it holds more than 200 chars:
										// at 201 buffered, the next non-newline byte resets the
										// buffer and is lost.
										Lightpilot.logError("Buffer overflow",null);
										sb = new StringBuffer();
									}
									else sb.append(c);
								}
							}
							else throw new IOException("Output stream closed. Reconnect");
						}
					} catch (Throwable t) {
						// While running, a failure queues a DELIVER marker with state 2 and closes
						// the streams so the next turn reconnects; when stopping, the thread just
						// returns.
						if (!stopRequested) {
							Lightpilot.logError("[CommGpsHandler.run()] throwable: " + t, t);
							try {
								owner.position.state = 2;
								synchronized(queue) {
									queue.addElement("DELIVER");
									queue.notify();
								}
							} catch (Throwable tt) {
								Lightpilot.logError("GPS Error 2",tt);
							}
							closeStreams(false);
							// The timeout message was already logged above, so only other failures
							// get this second log entry.
							if (t.getMessage() == null || !t.getMessage().startsWith("SymbianOS error = -36"))
								Lightpilot.logError("GPS Error", t);
						} else return;
					}
				}
				if (!stopRequested) closeStreams(false);
				Lightpilot.logMessage("stopped");
			}
		};
		readerThread.setPriority(Thread.MAX_PRIORITY);
		readerThread.start();

		// Create parser thread
		if (executorThread==null) {
			// Created only once, so it outlives reader restarts; it runs until the inherited
			// stopped flag is set.
			executorThread = new Thread() {
				public void run() {
					try {
						while (!stopped) {
							String sentence = null;
							synchronized(queue) {
								// The size is checked again after waking, because stop() calls
								// notify on an empty queue.
								if (queue.size() == 0) queue.wait();
								if (queue.size() != 0) {
									sentence = (String)queue.firstElement();
									queue.removeElementAt(0);
								}
							}
							if (sentence!=null) {
								try {
									// DELIVER pushes owner.position with null arguments; a 200 ms
									// pause follows each delivery, and follows a parse only when
									// parseSentence returns true.
									if (sentence.equals("DELIVER")) {
										owner.update(owner.position, null, null, false);
										Thread.sleep(200);
									} else if (parseSentence(sentence, false, false)) Thread.sleep(200);
								} catch (Throwable t) {
									// A failure on one sentence is logged with its text and the
									// loop carries on.
									Lightpilot.logError("["+sentence+"]",t);
								}

							}
						}
					} catch (Throwable t) {
						Lightpilot.logError("ExecThread",t);
					}
				}
			};
			executorThread.setPriority(2);
			executorThread.start();
		}

	}

	public void send(ServerRequest request, int type, int status, Object data) {
		// Any server reply clears the flag, so the monitor may notify again, still bounded by the
		// retry count and 30 s spacing.
		hge100Sent = false;
	}

	public void stop() {
		// Sets every stop flag, closes the port, and notifies the queue so a waiting executor
		// wakes and sees stopped.
		stopped = true;
		if (readerThread != null)
			readerThread.stopRequested = true;
		monitorThread.stopRequested = true;
		closeStreams(false);
		synchronized(queue) {
			queue.notify();
		}
	}

	public void stopReader() {
		// Assumes startThreads has already created the reader; the monitor and executor keep
		// running.
		readerThread.stopRequested = true;
		closeStreams(false);
	}

	public static boolean hasAt5Port() {
		try {
			String	commports = System.getProperty("microedition.commports");
			// A plain substring match on the property; any exception while reading it counts as no
			// port.
			return ((commports!=null) && (commports.indexOf("AT5")>-1));
		} catch (Exception e) {return false;}
	}
}
