package se.pridatra.lp.ui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.TextPanel;

// Wait dialog shown while a request is transferred, with a progress bar
public class ProgressDialog extends FormScreen {
	private TextPanel text = null;
	private ServerRequest request = null;
	// Progress in percent
	private int progress = 0;

	/**
	 * @param message the text shown above the progress bar
	 * @param request the request that "Annuler" cancels (can be null)
	 * @param retry not used: a ServerRequest cannot be sent again once it has failed or been cancelled
	 * @param returnCommand not used: every caller passes -1 (no command when the wait is cancelled)
	 * @param callback not used: every caller passes null
	 */
	public ProgressDialog(String message, ServerRequest request, boolean retry, short returnCommand, Theme callback) {
		super(0, null);
		this.request = request;

		text = new TextPanel(message, Theme.plainFont, width - 20);
		text.centered = true;
		// The height is the text plus one line that holds the half-line bar, with 20 px of
		// margins.
		height = text.getTotalHeight() + Theme.lineHeight + 20;

		setSoftKeys("Annuler", (short) 7, null, (short) -1);
	}

	/**
	 * Advances the progress bar.
	 *
	 * @param done the bytes read or the items found
	 * @param total the bytes or items expected
	 * @return true if the progress shown has changed
	 */
	public boolean updateProgress(int done, int total) {
		// total must be above 0. The integer division truncates: 3 of 8 gives 37.
		int percent = done * 100 / total;
		// Only a change of a whole percent repaints, so frequent byte counts do not flood the
		// screen.
		if (percent == progress) {
			return false;
		}
		progress = percent;
		repaint(false);
		return true;
	}

	public void paintExtras(Graphics g) {
		g.setColor(Palette.palette[7]);
		text.paintItems(g, x + 10, y + 10);

		int barY = y + 15 + text.getTotalHeight();
		int barWidth = width - 20;
		int barHeight = Theme.lineHeight / 2;
		g.setColor(Palette.palette[35]);
		// The fill scales with progress: a 200 px bar at 37 percent fills 74 px, and the frame is
		// drawn over it at full width.
		g.fillRect(x + 10, barY, barWidth * progress / 100, barHeight);
		g.setColor(Palette.palette[39]);
		g.drawRect(x + 10, barY, barWidth, barHeight);
	}

	public void handleCommand(short command) {
		if (command == 7) {
			// Close first: the request reports the cancel (1003) to its sink
			Lightpilot.dismissDialog();
			if (request != null) {
				request.cancel();
			}
		}
	}
}
