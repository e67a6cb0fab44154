/*
 * Draws a checkbox: a 16-pixel square followed by a label that can wrap over several lines. The
 * label layout is kept in a TextPanel, which setText rebuilds; setText also derives the widget
 * height. FIRE flips the checked state, repaints, and notifies the host with a fixed command.
 */
package se.pridatra.lp.widget;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Palette;
import se.pridatra.lp.ui.TextRenderer;
import se.pridatra.lp.ui.Theme;
import se.pridatra.lp.util.ScreenUtil;
import se.pridatra.lp.util.TextPanel;

public class CheckBox extends Widget {
	
	private String text;
	private boolean checked = false, wrapText;
	private TextPanel tp;
	private short pendingCode = -1;
	
	public CheckBox(Theme host, String text, boolean wrapText) {
		super(host);
		this.text = text;
		this.wrapText = wrapText;
	}
	
	/**
	 * The height argument is ignored, because setText computes the height. The text is laid out
	 * again only when the width changes. The width starts at 0 and paint needs tp, so before
	 * painting either a setBounds with a non-zero width or a setText call must happen.
	 */
	public void setBounds(int left, int top, int width, int height) {
		boolean widthChanged = width != this.width;
		this.left = left;
		this.top = top;
		this.width = width;
		if (widthChanged) {
			setText(text);
		}
	}
	
	public void setText(String text) {
		this.text = text;
		TextRenderer textRenderer = Theme.boldFont;
		// The height is at least 16, so the box always fits.
		height = Math.max(16, textRenderer.lineHeight);
		// The text gets the width left after the 16-pixel box and a 5-pixel gap.
		tp = new TextPanel(textRenderer, width - 16 - 5);
		if (text != null) {
			if (wrapText) {
				tp.addText(text);
				int edge = 1 + (height - textRenderer.lineHeight) / 2;
				// Only wrapped text that spans more than one line grows the height. A single line
				// keeps the minimum height worked out above.
				if (tp.getCount() > 1) {
					height = edge + tp.getTotalHeight();
				}
			} else {
				tp.addLine(text);
			}
		}
	}
	
	public boolean getChecked() {
		return checked;
	}
	
	public void setChecked(boolean checked) {
		this.checked = checked;
	}
	
	public void paint(Graphics g, int left, int top) {
		
		boolean framed = focused && host.isActive();
		
		if (Theme.dimDisabled && !enabled) {
			// if we want to dim disabled items and the item isn't enabled.
			framed = false;
		}
		
		g.setColor(Palette.palette[framed ? 111 : 109]);
		int lineHeight = tp.renderer.lineHeight;
		int bgHeight = Math.max(16, lineHeight);
		// Centres the box within the first line's band: with a line height of 20, bgHeight is 20
		// and the box sits 2 pixels below top.
		int boxTop = top + (bgHeight - 16) / 2;
		g.fillRect(left + 1, boxTop + 1, 14, 14);
		
		g.setColor(Palette.palette[framed ? 112 : 108]);
		g.drawRect(left, boxTop, 15, 15);
		// Focus adds a second outline one pixel outside the box.
		if (framed) {
			g.drawRect(left - 1, boxTop - 1, 17, 17);
		}
		
		if (checked) {
			String checkImage = framed ? "/cbChecked_selected.png" : "/cbChecked.png";
			Image img = ScreenUtil.getImage(checkImage);
			g.drawImage(img, left + (16 - img.getWidth()) / 2, boxTop + (16 - img.getHeight()) / 2, 0);
		}
		
		g.setColor(Palette.palette[3]);
		tp.paintItems(g, left + 16 + 5, top + 1 + (bgHeight - lineHeight) / 2);
	}
	
	public boolean handleKey(int keyCode, boolean alt) {
		if (keyCode == Canvas.FIRE) {
			// The state flips before the host is notified, so getChecked already returns the new
			// value when the host handles the command.
			checked = !checked;
			refresh();
			host.handleCommand((short) 40);
			return true;
		}
		return false;
	}

}
