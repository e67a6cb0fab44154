/*
 * Live GPS readout. paint reads Lightpilot.gpsReceiver.position on every repaint and draws the
 * latitude, longitude, speed and heading. When a target is set, it also draws a box with the
 * distance and direction to it and a compass arrow. setTarget is the entry point: it stores the
 * target in the shared screen-13 instance and navigates there. Menu entries and digit keys lead to
 * the same commands: toggling units, asking the server for other coordinate formats (shown as an
 * alert by sendPacket) and opening a map overview.
 */
package se.pridatra.lp.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.BoundingBox;
import se.pridatra.lp.util.GpsFix;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.Place;
import se.pridatra.lp.util.ScreenUtil;

public class SpeedScreen extends BaseForm {

	private Place target = null;

	/**
	 * The target stays on the shared instance and is reused on later visits until it is replaced.
	 */
	public static void setTarget(Place target) {
		SpeedScreen screen = (SpeedScreen)Lightpilot.getScreen(13);
		screen.target = target;
		Lightpilot.navigateTo(13, false);
	}
	
	public SpeedScreen(PaintCanvas parent) {
		super(parent, 2, 13);
	}

	public boolean updateLayout() {
		return true;
	}

	public void paint(Graphics g) {
		super.paint(g);
		
		GpsFix fix = Lightpilot.gpsReceiver.position;
		TextRenderer sf = Theme.largeBoldFont;
		TextRenderer mf = Theme.plainFont;

		int width = getWidth();
		int y = contentTop + 10;
		// Column centres sit at a quarter, half and three quarters of the width. Example: width
		// 240 gives 60, 120 and 180.
		int col1X = width / 4;
		int col2X = width / 2;
		int col3X = width - width / 4;

		// Set up strings
		String latitudeText = fix.formatLatitude();
		String longitudeText = fix.formatLongitude();
		String speed = null;
		if (Settings.nauticalUnits) {
			// In nautical mode the value in fix.flags is shown as tenths of a knot. Example: 123
			// becomes "12.3 kn".
			int sp = fix.flags;
			speed = sp / 10 + "." + sp % 10 + " kn";
		} else {
			speed = ScreenUtil.formatSpeed(fix.speed, false, true);
		}

		// Draw current values
		g.setColor(Palette.palette[3]);
		sf.drawAnchoredText(g, latitudeText, col2X, y);
		y += sf.lineHeight - 1;
		sf.drawAnchoredText(g, longitudeText, col2X, y);
		y += sf.lineHeight;
		mf.drawAnchoredText(g, "Vitesse", col1X, y);
		mf.drawAnchoredText(g, "Direction", col3X, y);
		y += mf.lineHeight - 1;
		if (speed != null) {
			sf.drawAnchoredText(g, speed, col1X, y);
		}
		sf.drawAnchoredText(g, Integer.toString(fix.getNorthOffset()) + "°", col3X, y);
		y += sf.lineHeight;
		
		if (this.target != null) {
			int bottomY = height - bottomOffset;
			GeoPoint targetPos = this.target.position;
			int distance = fix.distanceTo(targetPos);
			String distanceStr = ScreenUtil.formatDistanceShort(distance, Settings.nauticalUnits);

			// Draw box
			int leftX = 10;
			int boxY = y + 4;
			int boxWidth = width - leftX * 2;
			// The box reaches down to 10 pixels above the bottom area.
			int boxHeight = bottomY - boxY - 10;
			int rightX = leftX + boxWidth;
			// The header band is at least 19 pixels tall, even with a small bold font.
			int boxLabelHeight = Math.max(Theme.boldFont.lineHeight + 1, 19);
			g.setColor(Palette.palette[6]);
			g.fillRect(leftX, boxY, boxWidth, boxHeight);
			g.setColor(Palette.palette[16]);
			g.drawRect(leftX, boxY, boxWidth, boxHeight);
			g.setColor(Palette.palette[31]);
			// These two lines form a one-pixel shadow to the right of and below the box.
			g.drawLine(rightX + 1, boxY + 1, rightX + 1, boxY + boxHeight + 1);
			g.drawLine(leftX + 1, boxY + boxHeight + 1, rightX + 1, boxY + boxHeight + 1);
			
			// Draw header
			g.setColor(Palette.palette[12]);
			g.fillRect(leftX + 1, boxY + 1, boxWidth - 1, boxLabelHeight - 1);
			g.setColor(Palette.palette[15]);
			ScreenUtil.drawIcon(g, leftX + 2, boxY + 2, "compass_22x22", 0);
			// Leaves 38 pixels of the box width for the compass icon and the margins.
			String title = Theme.boldFont.truncateText(this.target.getTitle(), boxWidth - 38);
			Theme.boldFont.drawAnchoredText(g, title, width / 2, boxY + 2);
			g.setColor(Palette.palette[16]);
			g.drawLine(leftX, boxY + boxLabelHeight, rightX, boxY + boxLabelHeight);
			y += boxLabelHeight + 20 - 1;

			// Draw destination direction
			String degStr = null;
			if (distance > 10) { // if we're too close, destination direction makes no sense
				int targetBearing = fix.bearingTo(targetPos);
				int arrowDirection = fix.angleDelta(targetBearing);
				int degreesY = y + (bottomY - y) / 2 - 10;
				// Turns the bearing into the shown angle as 90 minus the bearing, adding 360 when
				// negative. Example: bearing 120 gives -30, which becomes 330.
				int degrees = 90 - targetBearing;
				if (degrees < 0)
					degrees += 360;
				int degreesX = col1X + 10;
				degStr = Integer.toString(degrees) + "°";
				int arrowWidth = col1X - 20;
				int arrowHeight = bottomY - degreesY - 20;
				// The arrow size is the smaller of the column width and the height left below the
				// degree line.
				ScreenUtil.drawCompassArrow(g, degreesX, degreesY, Math.min(arrowWidth, arrowHeight), arrowDirection);
			}
			
			// Draw distance
			mf.drawAnchoredText(g, "Distance", col3X, y);
			y += mf.lineHeight - 1;
			sf.drawAnchoredText(g, distanceStr, col3X, y);
			y += sf.lineHeight;
			if (degStr != null) {
				mf.drawAnchoredText(g, "Direction", col3X, y);
				y += mf.lineHeight - 1;
				sf.drawAnchoredText(g, degStr, col3X, y);
				y += sf.lineHeight;
			}
		}
		
		super.paint(g);
	}

	public Vector getMenuItems() {
		Vector items = new Vector();

		if (Settings.nauticalUnits) {
			// Offer land units
			items.addElement(new SearchCommand("Unités terrestres", (short)53));
		} else {
			// Offer nautical units
			items.addElement(new SearchCommand("Unités nautiques", (short)54));
		}
		// Common menu items
		items.addElement(new SearchCommand("Autres coordonnées", (short)55));
		items.addElement(new SearchCommand("Vue d'ensemble", (short)603));
		items.addElement(new SearchCommand("Arrêter la navigation", (short)32));
		return items;
	}

	public void handleCommand(short commandCode) {
		switch (commandCode) {
			case 0 : { // exit
				Lightpilot.showScreen(0);
				break;
			}
			case 53: // switch to land units
			case 54: { // switch to nautical units
				Settings.nauticalUnits = !Settings.nauticalUnits;
				Lightpilot.saveSettings();
				// The repaint runs as command 69 after 200 ms, through the app controller.
				Lightpilot.appController.schedule(200L, (short)69, this);
				break;
			}
			case 55: { // other coordinates
				GpsFix fix = Lightpilot.gpsReceiver.position;
				Lightpilot.showDataDialog("Données en cours", ServerRequest.altPositionRequest(fix, this));
				break;
			}
			case 66 : {
				handleKeyPress(1, false);
				break;
			}
			case 69: { // update
				repaint(false);
				break;
			}
			case 32 : { // stop navigation
				Lightpilot.showScreen(0);
				Lightpilot.dismissDialog();
				break;
			}
			case 603 : { // overview
				BoundingBox box = new BoundingBox();
				box.include(Lightpilot.gpsReceiver.position);
				// Expects a target set through setTarget. The overview box spans the current
				// position and the target.
				box.include(this.target.position);
				TiledMapFrame mapScreen = (TiledMapFrame)Lightpilot.getScreen(3);
				mapScreen.showRoute(box, this.target);
				break;
			}
			default : {
				// ignore
			}
		}
	}

	public void sendPacket(ServerRequest request, int resultCode, Object resultData) {
		Lightpilot.showAlert("Autres coordonnées", (String)resultData, null);
	}
	
	/**
	 * Each handled key returns false, both for the digit shortcuts and for the soft keys that show
	 * the menu or exit.
	 */
	public boolean handleKeyPress(int keyCode, boolean repeated) {
		switch (keyCode) {
			case '8' : { // 56
				handleCommand((short)603); // overview
				return false;
			}
			case '5' : { // 53
				handleCommand((short)55); // other coordinates
				return false;
			}
			case '2' : { // 50: switch land/sea units
				// Sends whichever of 53 and 54 matches the current units. Both codes simply toggle
				// the setting.
				handleCommand(Settings.nauticalUnits ? (short)53 : (short)54);
				return false;
			}
			case '0' : { // 48
				handleCommand((short)0);
				return false;
			}
			case 268435203 : {
				showMenu();
				break;
			}
			case 268435204 :
			case 268435205 : {
				handleCommand((short)0);
				break;
			}
		}
		return false;
	}
}
