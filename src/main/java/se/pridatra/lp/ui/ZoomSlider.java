package se.pridatra.lp.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;

// zoom slider over the map
public class ZoomSlider extends NoShadeDialog {
	/** If false the arrow keys still pan the map, with fast repeat, while the slider is shown */
	public boolean blocking = false;
	private BaseMapScreen map = null;

	/**
	 * Shows the scale the map will take; the map previews it until the slider closes.
	 *
	 * @param map the map to zoom, whose scale field holds the scale being chosen
	 * @param blocking if true the slider keeps the arrow keys from the map
	 */
	public ZoomSlider(BaseMapScreen map, boolean blocking) {
		super(0, null);
		this.map = map;
		this.blocking = blocking;
		filled = false;
		map.zoomPreview = true;
		setSoftKeys("Annuler", (short) 0, "OK", (short) 22);
	}

	public void zoomIn() {
		// Each step doubles the scale, up to the map's maximum. Zooming out halves it, down to
		// minScale.
		map.scale = Math.min(map.scale * 2, map.getMaxScale());
		changed();
	}

	public void zoomOut() {
		map.scale = Math.max(map.scale / 2, BaseMapScreen.minScale);
		changed();
	}

	private void changed() {
		// Apply the scale when no key has been pressed for a while
		scheduleShow(2000L);
		repaint(false);
	}

	/**
	 * Returns how many times the widest scale of the map doubles to reach the given scale.
	 */
	private static int steps(float scale) {
		int n = 0;
		// The 1.5 factor counts a scale to the nearest doubling despite float error. With minScale
		// m, a scale of 4m gives 2.
		for (float s = BaseMapScreen.minScale; s * 1.5f < scale; s *= 2) {
			n++;
		}
		return n;
	}

	public void positionWindow(float progress) {
		BaseForm screen = Lightpilot.currentScreen;
		int viewHeight = screen.height - screen.bottomOffset - screen.contentTop;
		width = 20;
		height = viewHeight / 2;
		setPosition(screen.getWidth() - width - 5, screen.contentTop + (viewHeight - height) / 2);
	}

	public void paintExtras(Graphics g) {
		// At least 1, since the marks and the knob divide by count.
		int count = Math.max(1, steps(map.getMaxScale()));
		int cx = x + width / 2;
		// One width-sized square is left at each end for the "+" and "-".
		int top = y + width;
		int bottom = y + height - width;

		g.setColor(Palette.palette[178]);
		g.fillRect(x, y, width, height);
		g.setColor(Palette.palette[180]);
		g.drawRect(x, y, width - 1, height - 1);

		// "+" above the track, "-" below it
		g.setColor(Palette.palette[179]);
		g.drawLine(cx - 4, y + width / 2, cx + 4, y + width / 2);
		g.drawLine(cx, y + width / 2 - 4, cx, y + width / 2 + 4);
		g.drawLine(cx - 4, y + height - width / 2, cx + 4, y + height - width / 2);

		// Track with one mark per scale, the closest at the top
		g.drawLine(cx, top, cx, bottom);
		for (int i = 0; i <= count; i++) {
			// Marks are evenly spaced from bottom (i = 0, minScale) to top (i = count).
			int markY = bottom - (bottom - top) * i / count;
			g.drawLine(cx - 3, markY, cx + 3, markY);
		}
		// A scale beyond the last mark keeps the knob on the top mark.
		int knobY = bottom - (bottom - top) * Math.min(count, steps(map.scale)) / count;
		g.fillRect(x + 3, knobY - 3, width - 6, 7);
	}

	public boolean handleKeyPress(int keyCode, boolean repeat) {
		switch (keyCode) {
		// 49 and 51 are the key codes of the '1' and '3' keys.
		case 49:
			zoomIn();
			return false;
		case 51:
			zoomOut();
			return false;
		case Canvas.FIRE:
			handleCommand((short) 22);
			return false;
		case Canvas.UP:
		case Canvas.DOWN:
		case Canvas.LEFT:
		case Canvas.RIGHT:
			if (!blocking) {
				// Panning also restarts the delay, so the scale is not applied in the middle of a
				// move.
				scheduleShow(2000L);
				return map.handleKeyPress(keyCode, repeat);
			}
			break;
		}
		return super.handleKeyPress(keyCode, repeat);
	}

	public void handleCommand(short command) {
		switch (command) {
		case 0:
			// Keep the scale the map had
			map.zoomPreview = false;
			Lightpilot.dismissDialog();
			break;

		case 901:
			// A 901 that arrives after this slider stopped being the active dialog does nothing.
			if (Lightpilot.activeDialog != this)
				return;
			map.setZoom(map.scale);
			Lightpilot.dismissDialog();
			break;

		case 22:
			map.setZoom(map.scale);
			Lightpilot.dismissDialog();
			break;
		}
	}
}
