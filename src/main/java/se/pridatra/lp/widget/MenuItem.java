/*
 * Draws one menu row: a caption on the left and, on the right, either secondary text or a submenu
 * arrow, with a rounded highlight panel when the row has focus. A caption too long to fit is
 * truncated, except when focused; then it scrolls horizontally on a timer that keeps asking the
 * host for repaints. RIGHT or FIRE opens the submenu through the host when sub-items exist, and
 * otherwise sends actionId.
 */
package se.pridatra.lp.widget;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.ui.ListScreen;
import se.pridatra.lp.ui.PopupMenu;
import se.pridatra.lp.ui.SearchCommand;
import se.pridatra.lp.ui.TextRenderer;
import se.pridatra.lp.ui.Theme;
import se.pridatra.lp.util.ScreenUtil;

public class MenuItem extends Widget {

	public String key;
	public String caption, secondaryText;
	public short actionId;
	public boolean actionEnabled = true;
	private long openedAt = 0;
	public Vector subItems;
	public int subIndex;
	public String title;
	
	public MenuItem(Theme host, String key, String caption, String secondaryText,
			short actionId, boolean enabled, Vector subItems, int subIndex, String title) {
		super(host);
		this.key = key;
		this.caption = caption;
		this.secondaryText = secondaryText;
		this.actionId = actionId;
		this.actionEnabled = enabled;
		this.subItems = subItems;
		this.subIndex = subIndex;
		this.title = title;
		// Items with sub-items and no secondary text get the ">" marker, which paint draws as an
		// arrow image instead of text.
		if (secondaryText == null && subItems != null) {
			this.secondaryText = ">";
		}
	}
	
	public static int getRowHeight() {
		return Theme.plainFont.lineHeight + 4 + 4;
	}
	
	private int measureSuffix(String text) {
		if (text == null)
			return 0;
		TextRenderer secondary = Theme.smallFont;
		// The ">" marker is measured by the arrow image's width, not as text.
		if (text.equals(">"))
			return ScreenUtil.getImage("/menuArrowSide.png").getWidth();
		else
			return secondary.textWidth(text);
	}
	
	public void paint(Graphics g, int left, int top) {
		boolean focusShown = focused;
		boolean dimmed = Theme.dimDisabled && !enabled;
		if (dimmed) {
			focusShown = false;
		}
		// Clears the field itself, so the secondary text stays gone on later paints even if
		// hideSecondary is turned off again.
		if (Theme.hideSecondary && !">".equals(secondaryText)) {
			// only the submenu arrow is shown in this mode
			secondaryText = null;
		}
		
		if (focusShown) {
			ScreenUtil.drawCornerPanel(g, left, top, width, height, height / 2, 2,
					242, 239, 240,
					"/menuPopupCorner.png");
			g.setColor(Palette.palette[241]);
		} else {
			g.setColor(Palette.palette[238]);
		}
		TextRenderer tr = Theme.plainFont;
		TextRenderer secondary = Theme.smallFont;
		int padding = 10;
		int suffixWidth = measureSuffix(secondaryText);
		// Reserves right-hand space for the suffix: with a 20-pixel suffix, textPad is 40. A
		// focused row 200 pixels wide then leaves textSpace = 200 - 2 - 40 - 10 = 148.
		int textPad = padding + (suffixWidth == 0 ? 0 : suffixWidth + padding);
		int markerSpace = focusShown ? padding : 0;  // extra space when highlighted
		int textSpace = width - 2 - textPad - markerSpace;
		int textLeft = left + padding;
		int textTop = top + 1 + (height - tr.lineHeight) / 2;
		int tw = tr.textWidth(caption);
		if (focusShown && tw > textSpace) {
			// Clips to the caption area while the caption scrolls, then restores the host's clip
			// so the suffix draws normally.
			g.setClip(textLeft, top, textSpace + padding - 1, height);
			tr.drawText(g, caption, textLeft - getMarqueeOffset(tw, textSpace), textTop);
			host.setClipArea(g);
		} else {
			String text = tr.truncateText(caption, textSpace);
			tr.drawText(g, text, textLeft, textTop);
		}
		if (">".equals(secondaryText)) {
			Image indicator = ScreenUtil.getImage(focusShown ? "/menuArrowSide_selected.png" : 
					"/menuArrowSide.png");
			g.drawImage(indicator, left + width - padding - 2, top + height / 2, Graphics.VCENTER | Graphics.RIGHT);
		} else if (secondaryText != null) {
			// Right-aligns the secondary text and centres it vertically against the caption's
			// line.
			secondary.drawText(g, secondaryText, left + width - suffixWidth - padding - 2,
					textTop + (tr.lineHeight - secondary.lineHeight) / 2);
		}
	}
	
	public boolean handleKey(int keyCode, boolean alt) {
		// Sub-items take precedence: the submenu opens even when actionEnabled is false. The host
		// must be a PopupMenu or a ListScreen, or the cast fails.
		if (subItems != null && (keyCode == Canvas.RIGHT || keyCode == Canvas.FIRE) && visible) {
			if (host instanceof PopupMenu) {
				((PopupMenu) host).openSubMenu(subItems, title, this);
			} else {
				((ListScreen) host).openSubMenu(subItems, subIndex, title, this);
			}
			return true;
		} else if ((keyCode == Canvas.RIGHT || keyCode == Canvas.FIRE) && visible && actionEnabled) {
			host.handleCommand(actionId);
			return true;
		}
		return false;
	}
	
	public static int getCommandWidth(SearchCommand cmd) {
		String text = ((Command) cmd).getLabel();
		// The label's text width plus 22 pixels.
		return Theme.plainFont.textWidth(text) + 2 + 20;
	}
	
	public static int getArrowAreaWidth(SearchCommand cmd) {
		// Items with sub-items measure the ">" marker instead of their hint.
		String hint = cmd.subItems != null ? ">" : cmd.hint;
		if (hint != null) {
			return Theme.plainFont.textWidth(hint) + 10;
		}
		return 0;
	}
	
	public void focus(int ix) {
		// Resets the marquee clock, so a long caption starts scrolling from its beginning each
		// time the item gains focus.
		openedAt = System.currentTimeMillis();
		super.focus(ix);
	}
	
	protected int getMarqueeOffset(int width, int space) {
		// mw is how far the caption must shift to show its end.
		int mw = width - space;
		int time = (int) (System.currentTimeMillis() - openedAt);
		// One cycle is a 1500 ms pause, then one pixel every 30 ms across mw pixels, then a 1500
		// ms hold at the end. For mw 30 the cycle is 3900 ms, and at 2100 ms into it the offset is
		// 20.
		time %= 1500 + mw * 30 + 1500;
		int off = time > 1500 ? Math.min((time - 1500) / 30, mw) : 0;
		
		// Cancels any pending command 69 before scheduling a new one 100 ms later, so only one
		// repaint stays queued while the caption scrolls.
		Lightpilot.appController.cancel(host, (short) 69);
		Lightpilot.appController.schedule(100, (short) 69, host);
		return off;
	}

}
