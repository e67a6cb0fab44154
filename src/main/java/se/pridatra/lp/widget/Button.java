/*
 * Draws a rectangular button with a bold, centred, truncated label and turns key presses into host
 * actions. FIRE sends the stored command to the host. LEFT and RIGHT can instead be forwarded to
 * the host as UP and DOWN when the matching flag is set. The button highlights only when it has
 * focus and its host is active.
 */
package se.pridatra.lp.widget;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.ui.TextRenderer;
import se.pridatra.lp.ui.Theme;
import se.pridatra.lp.util.ScreenUtil;

/**
 * Simple Button class, a rectangular button with a text label.
 *
 */
public class Button extends Widget {
	
	public String label;
	public short command;
	
	public boolean rightActionEnabled = false;
	public boolean leftActionEnabled = false;
	
	public Button(Theme host, String label, short command) {
		super(host);
		this.label = label;
		this.command = command;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
	
	public String getLabel() {
		return label;
	}
	
	public void setCommand(short command) {
		this.command = command;
	}
	
	public boolean getVisible() {
		return visible; 
	}
	
	public void paint(Graphics g, int left, int top) {
		// When dimDisabled is on, a disabled button never shows the highlight, even if it has
		// focus.
		boolean hilight = focused && host.isActive();
		if (Theme.dimDisabled && !enabled) {
			// if we want to dim disabled items and the item isn't enabled.
			hilight = false;
		}
		
		ScreenUtil.drawButton(g, hilight, left, top, width, height);
		
		if (label != null) {
			TextRenderer tr = Theme.boldFont;
			// The label is cut to two pixels less than the button width, so a long label never
			// reaches the frame.
			String buttonLabel = tr.truncateText(label, width - 2);
			int lw = tr.textWidth(buttonLabel);
			// Centres the label horizontally: for a width of 60 and a label width of 40, the label
			// starts 10 pixels in.
			left += (width - lw) / 2;
			// Centres the text row vertically, plus one pixel: for a height of 20 and a line
			// height of 12, the label starts 5 pixels down.
			top += 1 + (height - tr.lineHeight) / 2;
			if (hilight) {
				tr.drawTextAligned(g, buttonLabel, false, left, top, 28, 27);
			} else {
				tr.drawTextAligned(g, buttonLabel,  false, left, top, 23, 22);
			}
		}
	}
	
	public int getPreferredWidth(int minWidth) {
		TextRenderer tr = Theme.boldFont;
		// Adds 20 pixels of padding to the label width: a 50-pixel label with minWidth 60 gives
		// 70.
		return Math.max(minWidth, tr.textWidth(getLabel()) + 20);
	}
	
	public boolean handleKey(int keyCode, boolean alt) {
		// FIRE only acts when the button is visible and alt is not held, and it returns true so
		// the key is consumed.
		if (keyCode == Canvas.FIRE && visible && !alt) {
			host.handleCommand(command);
			return true;
		} else if (keyCode == Canvas.LEFT && leftActionEnabled) {
			host.handleKey(Canvas.UP, alt);
			return true;
		} else if (keyCode == Canvas.RIGHT && rightActionEnabled) {
			host.handleKey(Canvas.DOWN, alt);
			return true;
		}
		return false;
	}

}
