/*
 * Shows the GPS receiver's status: the driver name, power and connect buttons, and a status line.
 * Position, speed, heading and precision are added when the position state allows, all stacked
 * into a TextPanel on each paint. onEnter picks the buttons and soft commands from the tracker's
 * readiness and quality, and commands 97 and 98 switch the driver mode and then rerun onEnter. The
 * screen also keeps a capped list of position and timestamp pairs, read from setting slot 10 at
 * construction and sent through ServerRequest. pendingSaveCount marks how many leading entries are
 * in flight, and the list is written back after each reply callback. A hidden key sequence typed
 * here sets the reporting interval, and drawTripReport formats trip statistics into any panel
 * using a label width measured here.
 */
package se.pridatra.lp.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.gps.PositionTracker;
import se.pridatra.lp.util.GpsFix;
import se.pridatra.lp.util.ScreenUtil;
import se.pridatra.lp.util.TextPanel;
import se.pridatra.lp.widget.Button;

public class GpsStatusScreen extends BaseForm {

	/**
	 * Widest of the three position labels plus 10 pixels; values are drawn at this x when a label
	 * and its value fit on one line.
	 */
	private int labelWidth = 0;
	/**
	 * Static so drawTripReport can use it, but only the constructor computes it, so it stays 0
	 * until an instance exists.
	 */
	private static int statsLabelWidth = 0;
	private Button gpsPowerButton = null;
	private Button gpsConnectButton = null;

	/**
	 * Accumulates the three typed digits of the reporting interval.
	 */
	private long typedValue = 0;
	/**
	 * Keys 1, 3, 7 and 9 must be pressed in this order before interval digits are accepted;
	 * digitIndex counts progress through the sequence and then the digits.
	 */
	private int[] digitKeys = new int[] { Canvas.KEY_NUM1, Canvas.KEY_NUM3, Canvas.KEY_NUM7, Canvas.KEY_NUM9 };

	private int digitIndex = 0;
	
	private static TextRenderer labelFont = Theme.plainFont;

	private Vector repPosList = new Vector();
	/**
	 * Number of entries at the front of repPosList that belong to the request still awaiting a
	 * reply; 0 means no request is outstanding.
	 */
	private int pendingSaveCount = 0;

	private Vector repPosListeners = new Vector();

	public GpsStatusScreen(PaintCanvas parent) {
		super(parent, 4, 5);

		showTitle = true;

		// allocate soft keys
		commands = new SearchCommand[3];

		// pre-calculate value label offset
		labelWidth = Math.max(labelWidth, labelFont.textWidth("Vitesse:"));
		labelWidth = Math.max(labelWidth, labelFont.textWidth("Direction:"));
		labelWidth = Math.max(labelWidth, labelFont.textWidth("Précision:"));
		labelWidth += 10;

		statsLabelWidth = labelFont.textWidth("Vitesse:");
		statsLabelWidth = Math.max(statsLabelWidth, labelFont.textWidth("Vitesse moy.:"));
		statsLabelWidth = Math.max(statsLabelWidth, labelFont.textWidth("Vitesse max.:"));
		statsLabelWidth = Math.max(statsLabelWidth, labelFont.textWidth("Durée:"));
		statsLabelWidth = Math.max(statsLabelWidth, labelFont.textWidth("Distance:"));
		statsLabelWidth = Math.max(statsLabelWidth, labelFont.textWidth("Dém. compteur kilo.:"));
		statsLabelWidth += 10;
		
		// onEnter fills in the label and command from the GPS quality.
		gpsPowerButton = new Button(this, "", (short) -1);
		addWidget(gpsPowerButton);
		
		gpsConnectButton = new Button(this, "Chercher", (short) 18);
		addWidget(gpsConnectButton);

		// get saved reporting info
		try {
			// The stored layout is a short count followed by, for each entry, a position read with
			// the flag true and an int timestamp, the same layout persistRepPos writes.
			byte[] data = Lightpilot.readSetting(10);
			if (data != null) {
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				DataInputStream dis = new DataInputStream(bais);
				short count = dis.readShort();
				for (int i = 0; i < count; ++i) {
					GpsFix position = new GpsFix(dis, true);
					int timestamp = dis.readInt();
					Object[] entry = new Object[] { position, new Integer(timestamp) };
					repPosList.addElement(entry);
				}
			}
		}
		catch (Exception e) {
			// Any read or parse failure discards the partly read list instead of keeping a
			// truncated one.
			repPosList = new Vector();
			Lightpilot.logError("readRepPosData", e);
		}

		setSoftKeys("Retour", (short) 0, null, (short) -1);
		setTitleAndIcon("Information GPS", "settingsGps_28x28");
	}

	/**
	 * Serialises the whole list in the layout the constructor reads and stores it in slot 10.
	 * Failures are only logged, so the stored copy can lag behind the list in memory. Both callers
	 * here hold the repPosList lock.
	 */
	private void persistRepPos() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			int len = repPosList.size();
			dos.writeShort(len);
			for (int i = 0; i < len; ++i) {
				Object[] entry = (Object[])repPosList.elementAt(i);
				GpsFix position = (GpsFix)entry[0];
				int timestamp = ((Integer)entry[1]).intValue();
				position.write(dos, true);
				dos.writeInt(timestamp);
			}
			Lightpilot.writeSetting(10, baos.toByteArray(), true);
		}
		catch (Exception e) {
			Lightpilot.logError("saveRepPosData", e);
		}
	}
	
	public boolean updateLayout()
	{
		return true;
	}

	public void onEnter() {
		digitIndex = 0;
		// Both soft commands are cleared first, so labels from an earlier visit do not remain.
		commands[0] = null;
		commands[1] = null;
		PositionTracker tracker = Lightpilot.gpsReceiver;
		
		if (tracker.isDriverReady()) {
			boolean currentGps = tracker.getDriverName() != null;
			String label = currentGps ? "Changer de GPS" : "Connecter GPS";
			
			// The soft command is only a fallback: when the connect button exists, the button is
			// shown instead and the command is cleared.
			commands[0] = new SearchCommand(label, (short) 18);
			if (gpsConnectButton != null) {
				gpsConnectButton.visible = true;
				gpsConnectButton.setLabel(label);
				commands[0] = null;
			}
		}
		else if (gpsConnectButton != null) {
			gpsConnectButton.visible = false;
		}
		
		int quality = tracker.getQuality();
		String label = null;
		int command = 0;
		
		// Quality 2 offers command 97 and quality 1 offers command 98; any other quality hides the
		// power button.
		if (quality == 2) {
			label = "Allumer le GPS";
			command = 97;
		}
		else if (quality == 1) {
			label = "Eteindre le GPS";
			command = 98;
		}
		
		if (label != null) {
			commands[1] = new SearchCommand(label, (short) command);
			gpsPowerButton.visible = true;
			gpsPowerButton.setLabel(label);
			gpsPowerButton.setCommand((short) command);
		}
		else {
			gpsPowerButton.visible = false;
		}
		
		updateCommands();
	}

	public void paint(Graphics g) {
		int paintWidth = getWidth();
		PositionTracker tracker = Lightpilot.gpsReceiver;
		GpsFix position = tracker.position;
		byte state = position.state;
		String driverName = tracker.getDriverName();

		g.setColor(Palette.palette[3]);

		// The panel is 5 pixels narrower than the screen and is drawn at x 5.
		TextPanel stats = new TextPanel(Theme.plainFont, paintWidth - 5);
		if (driverName == null)
			driverName = "-";
		
		// If the label, a 5-pixel gap and the bold name do not fit, the name goes on its own line
		// indented 15; otherwise it follows the label on the same line.
		if (labelFont.textWidth("Unité GPS:") + 5 + Theme.boldFont.textWidth(driverName) > stats.getWidth())
		{
			stats.addWrappedText("Unité GPS: ", labelFont, 0, true);
			stats.addWrappedText(driverName, Theme.boldFont, 15, true);
		}
		else
		{
			stats.addWrappedText("Unité GPS:", labelFont, 0, false);
			stats.addWrappedText(driverName, Theme.boldFont, (labelFont.textWidth("Unité GPS:") + 5), true);
		}
		
		// y tracks where the buttons go: below the driver text, which starts 10 pixels under the
		// content top, plus a 5-pixel gap.
		int y = contentTop + 10 + stats.getTotalHeight() + 5;
		
		if (gpsPowerButton.visible)
		{
			// Buttons are centred and no wider than half the screen minus 6 pixels; the matching
			// spacing added to the panel keeps later text below them.
			int w = gpsPowerButton.getPreferredWidth((paintWidth / 2) - 5 - 1);
			gpsPowerButton.setBounds((paintWidth - w)/ 2, y, w, Theme.lineHeight);
			stats.addSpacing(Theme.lineHeight + 5);
			y += Theme.lineHeight + 5;
		}
		
		if (gpsConnectButton != null && gpsConnectButton.visible)
		{
			int w = gpsConnectButton.getPreferredWidth((paintWidth / 2) - 5 - 1);
			gpsConnectButton.setBounds((paintWidth - w)/ 2, y, w, Theme.lineHeight);
			stats.addSpacing(Theme.lineHeight + 5);
			y += Theme.lineHeight + 5;
		}

		stats.addSpacing(10);
		// Coordinates and motion details appear only for states 3, 0 and 4; state 3 also gets a
		// status line further down.
		if (state == 3 || state == 0 || state == 4)
		{
			String strLat = position.formatLatitude();
			String strLon = position.formatLongitude();
			if (Theme.boldFont.textWidth(strLat + ", " + strLon) > stats.getWidth())
			{
				stats.addWrappedText(strLat, Theme.boldFont, 15, true);
				stats.addWrappedText(strLon, Theme.boldFont, 15, true);
			}
			else
			{
				stats.addWrappedText(strLat + ", " + strLon, Theme.boldFont, 15, true);
			}
			String strSpeed = ScreenUtil.formatSpeed(position.speed, true, true);
			// A heading of -1 means no heading is known; otherwise the north offset is shown in
			// degrees.
			String strDirection = position.heading == -1 ? "?" : Integer.toString(position.getNorthOffset()) + "°";
			int hdop = position.count;
			int numSats = position.level;
			StringBuffer sbPrecision = new StringBuffer(25);
			// The precision text comes from the position's count and level fields. 12 and 7 give
			// "12 m (7 sat.)", 0 and 5 give "-- (5 sat.)", and when both are 0 the text stays
			// empty and the row is skipped.
			if (hdop != 0 || numSats != 0) {
				sbPrecision.append(hdop == 0 ? "--" :  (Integer.toString(hdop) + " m"));
				if (numSats != 0) {
					sbPrecision.append(" (");
					sbPrecision.append(numSats);
					sbPrecision.append(" sat.)");
				}
			}
			int x = 0;
			x = Math.max(Theme.plainFont.textWidth(strSpeed), 0);
			x = Math.max(Theme.plainFont.textWidth(strDirection), x);
			x = Math.max(Theme.plainFont.textWidth(sbPrecision.toString()), x);
			// Labels move to their own lines, with values indented 15, when the label column would
			// leave less room than the widest value needs; all three rows share this choice so
			// they stay aligned.
			boolean wrap = labelWidth > (stats.getWidth() - 5 - x);
			
			stats.addSpacing(5);
			
			if (position.speed != -1) {
				stats.addWrappedText("Vitesse:", labelFont, 0, wrap);
				stats.addWrappedText(strSpeed, Theme.plainFont, wrap ? 15 : labelWidth, true);
			}
			if (position.heading != -1) {
				stats.addWrappedText("Direction:", labelFont, 0, wrap);
				stats.addWrappedText(strDirection, Theme.plainFont, wrap ? 15 : labelWidth, true);
			}
			if (hdop > 0 || numSats > 0) {
				stats.addWrappedText("Précision:", labelFont, 0, wrap);
				stats.addWrappedText(sbPrecision.toString(), Theme.plainFont, wrap ? 15 : labelWidth, true);
			}
		}

		String statusText = null;
		// State 2 is split by the tracker's own state: 1 reads as connecting and any other value
		// as disconnected.
		if (state == 2) {
			if (tracker.getState() == 1) {
				statusText = "Connection du GPS...";
			}
			else {
				statusText = "GPS déconnecté";
			}
		} else {
			if (state == 1) {
				statusText = "Aucune couverture GPS";
			}
			else if (state == 3) {
				statusText = "Simuler le parcours";
			}
		}

		// prepare status line
		if (statusText != null) {
			stats.addSpacing(5);
			stats.layoutText(statusText, Theme.boldFont);
		}

		// paintItems draws the panel shifted by scrollOffset, and its return value is added to the
		// top offset to set contentHeight.
		contentHeight = contentTop + 10 + stats.paintItems(g, 5, contentTop + 10 - scrollOffset);

		super.paint(g);
	}

	public void handleCommand(short cmd) {
		// Commands not listed here fall out of the switch without reaching the superclass.
		switch (cmd) {
		case 0:
			Lightpilot.popScreen();
			return;

		case 18:
			Lightpilot.navigateTo(16, false);
			return;
		
		case 97:
			Lightpilot.gpsReceiver.driver.setMode(1);
			// onEnter is rerun so the power button and soft command reflect the new driver mode
			// before the repaint.
			onEnter();
			repaint(false);
			return;
			
		case 98:
			Lightpilot.gpsReceiver.driver.setMode(2);
			onEnter();
			repaint(false);
			return;

		case 22:
			handleKey(8, false);
			return;

		}
	}

	public boolean handleKeyPress(int keyCode, boolean repeat) {
		// This key code is consumed here and reaches neither the digit sequence nor the superclass
		// handler.
		if (keyCode == 268435203)
			return true;
		
		// Key 8 is kept out of the sequence tracking only while a first soft command exists; any
		// other non-digit key resets the sequence.
		if (keyCode != 8 || commands == null || commands[0] == null) {
			if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 && digitIndex <= 6) {
				// Indices 0 to 3 match digitKeys. A wrong key resets the index to 0 without
				// counting as a new first key, so typing 1, 1, 3, 7, 9 does not unlock entry.
				if (digitIndex > 3) {
					int digitFactor = 0;

					// Indices 4, 5 and 6 weight the digits by 100000, 10000 and 1000, so typing 0,
					// 3, 0 after the sequence gives 30000.
					if (digitIndex == 4) {
						typedValue = 0;
						digitFactor = 100000;
					} else if (digitIndex == 5)
						digitFactor = 10000;
					else if (digitIndex == 6)
						digitFactor = 1000;

					typedValue += (keyCode - Canvas.KEY_NUM0) * digitFactor;
					if (digitIndex == 6) {
						// A typed value of 0 becomes Long.MAX_VALUE; the alert then shows the
						// resulting interval text, or a fixed message when that text is null.
						Settings.reportInterval = typedValue == 0 ? Long.MAX_VALUE : typedValue;

						String msg = ScreenUtil.getGpsIntervalText();
						Lightpilot.showAlert("Information", msg == null ? "No position reporting" : msg, null);
					}

					// After the third digit the index reaches 7, so the next key fails the index
					// test and resets the sequence.
					++digitIndex;
				} else if (digitKeys[digitIndex] == keyCode)
					++digitIndex;
				else
					digitIndex = 0;
			} else
				digitIndex = 0;
		}
		
		return super.handleKeyPress(keyCode, repeat);
	}

	public static void drawTripReport(TextPanel stats) {
		// Requests screen 5 before reading statsLabelWidth, which only this class's constructor
		// computes.
		Lightpilot.getScreen(5);

		int maxSpeed = Settings.tripMaxSpeed;
		int totDist = PositionTracker.getTotalDistance();
		int elapsed = PositionTracker.getElapsedSeconds();

		String elapsedStr = ScreenUtil.formatDuration(elapsed, true, 0);

		String tripTitle = "Trajet actuel";
		// Speed is distance times 36 divided by elapsed seconds, so 1000 and 100 give 360; zero
		// elapsed yields 0 instead of a division by zero.
		int rideSpeed = elapsed == 0 ? 0 : ((totDist * 36) / elapsed);

		if (!Settings.recording) {
			tripTitle = "Rapport de trajet";
		} else if (Settings.tripPaused) {
			tripTitle = "Rapport pause trajet";
		}

		String labelDistance = "Distance:";
		String labelDuration = "Durée:";
		String labelOdo = "Dém. compteur kilo.:";
		String labelAvgSpeed = "Vitesse moy.:";
		String labelMaxSpeed = "Vitesse max.:";
		String labelWeakGps = "GPS faible:";

		String strDistance = ScreenUtil.formatDistanceShort(totDist, false);
		String strOdometer = Integer.toString(Settings.tripOdometer);
		String strSpeedAvg = ScreenUtil.formatSpeed(rideSpeed, true, true);
		String strSpeedMax = ScreenUtil.formatSpeed(maxSpeed, true, true);
		// The weak and no-fix counts are summed and formatted as one duration.
		String strWeak = ScreenUtil.formatDuration(Settings.weakFixCount + Settings.noFixCount, true, 0);

		// The widest value that will be shown decides wrap: labels get their own lines, with
		// values indented 15, when statsLabelWidth leaves too little room. Optional rows count
		// only when they will be shown.
		int x = 0;
		x = Math.max(Theme.plainFont.textWidth(strDistance), x);
		x = Math.max(Theme.plainFont.textWidth(elapsedStr), x);
		if (Settings.tripOdometer != -1)
			x = Math.max(Theme.plainFont.textWidth(strOdometer), x);
		if (rideSpeed != -1)
			x = Math.max(Theme.plainFont.textWidth(strSpeedAvg), x);
		x = Math.max(Theme.plainFont.textWidth(strSpeedMax), x);
		if (Settings.weakFixCount + Settings.noFixCount > 0)
			x = Math.max(Theme.plainFont.textWidth(strWeak), x);
		boolean wrap = statsLabelWidth > (stats.getWidth() - 5 - x);

		stats.addSpacing(5);
		stats.addWrappedText(tripTitle + ":", Theme.boldFont, 0, true);

		stats.addWrappedText(labelDistance, labelFont, 5, wrap);
		stats.addWrappedText(strDistance, Theme.plainFont, wrap ? 15 : statsLabelWidth, true);
		
		stats.addWrappedText(labelDuration, labelFont, 5, wrap);
		stats.addWrappedText(elapsedStr, Theme.plainFont, wrap ? 15 : statsLabelWidth, true);
		
		// An odometer value of -1 hides the row.
		if (Settings.tripOdometer != -1) {
			stats.addWrappedText(labelOdo, labelFont, 5, wrap);
			stats.addWrappedText(strOdometer, Theme.plainFont, wrap ? 15 : statsLabelWidth, true);
		}

		stats.addSpacing(5);
		if (rideSpeed != -1) {
			stats.addWrappedText(labelAvgSpeed, labelFont, 5, wrap);
			stats.addWrappedText(strSpeedAvg, Theme.plainFont, wrap ? 15 : statsLabelWidth, true);
		}
		
		stats.addWrappedText(labelMaxSpeed, labelFont, 5, wrap);
		stats.addWrappedText(strSpeedMax, Theme.plainFont, wrap ? 15 : statsLabelWidth, true);

		if (Settings.weakFixCount + Settings.noFixCount > 0) {
			stats.addSpacing(5);
			stats.addWrappedText(labelWeakGps, labelFont, 5, wrap);
			stats.addWrappedText(strWeak, Theme.plainFont, wrap ? 15 : statsLabelWidth, true);
		}
	}
	
	/**
	 * Entries are only appended at the end, so the ones included in a pending request always form
	 * the front of the list.
	 */
	public void addRepPos(GpsFix position, int timestamp) {
		synchronized (repPosList) {
			Object[] entry = new Object[] { position, new Integer(timestamp) };
			// limit list
			if (repPosList.size() > 25) {
				repPosList.removeElementAt(0);
				if (pendingSaveCount > 0) {
					pendingSaveCount--; // the oldest was one of those sent
				}
			}
			repPosList.addElement(entry);
			
			// send request
			if (pendingSaveCount == 0) {
				ServerRequest.reportPositionRequest(repPosList, this);
				pendingSaveCount = repPosList.size();
			}
		}
	}
	
	/**
	 * This callback clears the pending mark but keeps every entry, so all of them are included
	 * again in the next request; the list is then saved.
	 */
	public void send(ServerRequest request, int kind, int queryId, Object parameter) {
		synchronized (repPosList) {
			pendingSaveCount = 0;
			persistRepPos();
		}
	}
	
	/**
	 * This callback removes the pending entries from the front of the list and then saves the
	 * rest.
	 */
	public void sendPacket(ServerRequest request, int requestCode, Object payload) {
		synchronized (repPosList) {
			for (int i = 0; i < pendingSaveCount; ++i) {
				repPosList.removeElementAt(0);
			}
			pendingSaveCount = 0;
			persistRepPos();
		}
	}
	
	public void refreshIfCurrent() {
		// update when displayed
		if (Lightpilot.currentScreen == this)
		{
			onEnter();
			repaint(false);
		}
	}
}
