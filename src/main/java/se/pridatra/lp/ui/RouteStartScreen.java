/*
 * Starts navigation to the last place in a waypoint list, waiting on screen for a GPS fix when
 * none is active. startRoute asks first when the receiver is not tracking and the position state
 * is 2; otherwise it runs command 2 at once. Command 2 refuses destinations under 50 from the
 * current fix and deactivates any current route. It then starts routing directly when the fix is
 * active, or shows this screen as a dialog. While shown, paintExtras posts run() through
 * callSerially once the fix becomes usable, and the "Suite" command starts from the last known
 * position. navigationStarted keeps these two paths from starting the route twice.
 */
package se.pridatra.lp.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.util.GpsFix;
import se.pridatra.lp.util.Place;
import se.pridatra.lp.util.ScreenUtil;
import se.pridatra.lp.util.TextPanel;
import se.pridatra.lp.widget.Button;

public class RouteStartScreen extends FormScreen implements Runnable {
	private Vector waypoints = null;
	private int travelMode = 0;

	private Button progressBar = null;
	private boolean navigationStarted = false;

	private long lastFixTime = 0L;
	private int dotFrame = 0;
	/**
	 * Side of each progress dot; the gap between dots is one and a half times this.
	 */
	private int dotSize = 10;
	// For drawing
	private int messageHeight = 0;
	private int iconRowY = 0;

	public static void startRoute(Place p, int mode) {
		Vector v = new Vector();
		v.addElement(p);
		startRoute(v, mode);
	}

	public static void startRoute(Vector wps, int mode) {
		RouteStartScreen screen = new RouteStartScreen(wps, mode);
		if (!Lightpilot.gpsReceiver.isTracking() && Lightpilot.gpsReceiver.position.state == 2) {
			Lightpilot.showDialog(new QuestionDialog(mode == 7 ?
					"Marcher ici" : "Rouler ici", "Aucune position GPS disponible.\n\nSouhaitez-vous calculer un itinéraire en utilisant votre dernière position connue comme point de départ ?",
					"OK", "Annuler", screen, (short)2, (short)7,
					(short)7, null));
		} else {
			screen.handleCommand((short)2);
		}
	}

	public RouteStartScreen(Vector wps, int mode) {
		super(3, mode == 7 ? "Marcher ici" : "Rouler ici");
		waypoints = wps;
		travelMode = mode;
		this.dismissable = true;

		// Calculate layout
		isFloating();
		setSoftKeys("Annuler", (short)0, "Suite", (short)130);
	}

	private String gpsStatusMessage(boolean signaled) {
		String main;
		if (signaled) {
			main = "Position GPS imprécise, attente d'une meilleure position";
		} else {
			main = "Pas de position GPS disponible, attente d'une position...";
		}
		return main + "\n\n" + ScreenUtil.fillPlaceholder("Sélectionner %1 pour calculer l'itinéraire à partir de la dernière position connue.", "Suite");
	}

	public boolean isFloating() {
		width = getUsableWidth();

		int y = titleHeight;
		// Reserves the height of the taller of the two status texts, so the box does not resize
		// when the GPS state changes.
		messageHeight = Math.max(
				new TextPanel(gpsStatusMessage(true), Theme.plainFont, (width - 10)).getTotalHeight(),
				new TextPanel(gpsStatusMessage(false), Theme.plainFont, (width - 10)).getTotalHeight());
		y += messageHeight + 30 + dotSize;
		iconRowY = y;

		if (progressBar != null) {
			int w = progressBar.getPreferredWidth(width / 3);
			progressBar.setBounds((width - w) / 2, y, w, Theme.lineHeight);
			y += Theme.lineHeight + 5;
		}

		// The dialog height ends below the dot row.
		height = y;
		return true;
	}

	public void paintExtras(Graphics g) {
		GpsFix fix = Lightpilot.gpsReceiver.position;

		g.setColor(Palette.palette[7]);

		TextPanel tp = new TextPanel(gpsStatusMessage(fix.isNavigating()), Theme.plainFont, width - 10);
		tp.centered = true;
		// Centres the current text vertically inside the reserved message height.
		tp.paintItems(g, x + 5, y + titleHeight + 10 + (messageHeight - tp.getTotalHeight()) / 2);

		// Draw Progress: one more dot for each new fix, up to five
		long fixTime = fix.timestamp;
		if (fixTime != lastFixTime) {
			lastFixTime = fixTime;
			// The count runs 0 to 5, and the next new fix after five clears the row.
			if (dotFrame == 5) {
				dotFrame = 0;
			} else {
				dotFrame++;
			}
		}
		int rowWidth, startX;
		int dotY = y + iconRowY - 15 - dotSize;
		int gap = (3 * dotSize) / 2;

		// With dotSize 10 the gap is 15 and the row is 25*5-15 = 110 pixels wide, centred in the
		// dialog.
		rowWidth = ((dotSize + gap) * 5) - gap;

		for (int i = 0; i < dotFrame; i++) {
			startX = x + (width - rowWidth) / 2;
			startX += i * (dotSize + gap);

			g.setColor(Palette.palette[35]);
			g.fillRect(startX, dotY, dotSize, dotSize);
			g.setColor(Palette.palette[39]);
			g.drawRect(startX, dotY, dotSize, dotSize);
		}

		if (fix.isActive() && (fix.state != 2) && !navigationStarted) {
			// run() starts the route on the display thread and not during painting; the flag makes
			// this happen only once.
			Lightpilot.instance.display.callSerially(this);
			navigationStarted = true;
		}
	}

	public void run() {
		Lightpilot.navigator.startRoute(waypoints, travelMode, false);
	}

	public void handleCommand(short command) {
		switch (command) {
		case 0:
			Lightpilot.dismissDialog();
			break;

		case 2:
			// Mode -1 does no routing: it wakes an idle receiver (state 0 to 1) and sets the speed
			// screen's target.
			if (travelMode == -1) {
				if (Lightpilot.gpsReceiver.state == 0) {
					Lightpilot.gpsReceiver.state = 1;
				}
				SpeedScreen.setTarget((Place)waypoints.elementAt(waypoints.size() - 1));
			} else {
				GpsFix fix = Lightpilot.gpsReceiver.position;
				Place dest = (Place)waypoints.elementAt(waypoints.size() - 1);
				// The last waypoint is the destination; closer than 50 only shows an alert.
				if (fix.distanceTo(dest.position) < 50) {
					Lightpilot.showAlert("Information", "Vous êtes déjà à votre destination.", null);
				} else {
					if (Lightpilot.navigator != null && Lightpilot.navigator.getRoute() != null)
						Lightpilot.navigator.setActive(false);
					if (fix.isActive()) {
						Lightpilot.navigator.startRoute(waypoints, travelMode, false);
					} else {
						Lightpilot.showDialog(this);
					}
				}
			}
			break;
		case (short)130:
			// Starts from whatever position is known, unless painting already started the route.
			if (!navigationStarted) {
				Lightpilot.navigator.startRoute(waypoints, travelMode, false);
				navigationStarted = true;
			}
			break;
		}
	}

	public boolean handleKeyPress(int keyCode, boolean repeat) {
		// This key acts as "Suite", starting the route at once.
		if (keyCode == 268435203) {
			handleCommand((short)130);
			return false;
		}

		return super.handleKeyPress(keyCode, repeat);
	}
}
