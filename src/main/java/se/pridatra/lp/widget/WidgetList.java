/*
 * Keeps an ordered list of MenuItemField entries, sets itself as each entry's handler, and adds
 * the entries to a host. In full-screen mode it lays them out as a grid and moves focus between
 * them with the arrow keys; otherwise it stacks them vertically. navigate relies on the column
 * count, which only layout computes, so layout must run first.
 */
package se.pridatra.lp.widget;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import se.pridatra.lp.Settings;
import se.pridatra.lp.ui.FormScreen;
import se.pridatra.lp.ui.Theme;

public class WidgetList {
	
	private Vector items = new Vector();
	private int columns = 0;
	
	public void addItem(MenuItemField item) {
		item.handler = this;
		items.addElement(item);
	}
	
	public int getCount() {
		return items.size();
	}
	
	public MenuItemField getItem(int ix) {
		return (MenuItemField) items.elementAt(ix);
	}
	
	public void attachTo(Theme host) {
		for (int i = 0; i < items.size(); i++) {
			host.addWidget(getItem(i));
		}
	}
	
	public int layout(Theme host) {
		int ic = items.size(), cy = 0;
		if (Settings.fullScreen) {
			int gap = 5;
			int avWidth = host.getWidth() - 3 * gap;
			int totSize = MenuItemField.getMenuHeight() + gap;
			// Columns are at least 42 pixels plus a gap wide: a host width of 240 gives avWidth
			// 225, 4 columns, and columnWidth 56.
			columns = avWidth / (42 + gap);
			int columnWidth = avWidth / columns;
			int index = 0;
			for (int i = 0; i < ic; i++) {
				MenuItemField item = getItem(i);
				// Hidden items take no grid slot, so the visible items pack together.
				if (!item.visible) {
					continue;
				}
				item.expanded = true;
				// col holds the row number: index 5 with 4 columns gives row 1, and the next line
				// puts it in column 1, at x = 66.
				int col = index / columns;
				int x = 10 + (index - col * columns) * columnWidth;
				cy = host.contentTop + 10 + col * totSize;
				index++;
				item.setBounds(x, cy, columnWidth - gap, totSize - gap);
				cy += gap + totSize;
			}
		} else {
			int th = host.contentTop + 10;
			// In the stacked layout each visible item spans the host width minus the scrollbar
			// plus one pixel, with 1 pixel between rows.
			int width = host.getWidth() - Theme.scrollbarWidth + 1;
			int t = MenuItemField.computeMinHeight(0);
			int totSize = t + 1;
			for (int i = 0; i < ic; i++) {
				MenuItemField item = getItem(i);
				item.expanded = false;
				if (item.visible) {
					item.setBounds(0, th, width, t);
					th += totSize;
				}
			}
			// Returns the y just past the last row, plus 9 pixels.
			cy = th + 9;
		}
		return cy;
	}
	
	public boolean navigate(MenuItemField item, int keyCode, boolean alt) {
		if (Settings.fullScreen) {
			// Rebuilds the visible-item order so that grid positions match the slots layout
			// assigned.
			Vector visibleItems = new Vector();
			int focusOffset = 0;
			for (int i = 0; i < items.size(); i++) {
				Widget wgt = getItem(i);
				if (!wgt.visible) {
					continue;
				}
				if (wgt == item) {
					focusOffset = visibleItems.size();
				}
				visibleItems.addElement(wgt);
			}
			int focusRow = focusOffset / columns;
			int focusCol = focusOffset - focusRow * columns;
			int newIndex = -1;
			switch (keyCode) {
			case Canvas.UP:
				if (focusRow > 0) {
					newIndex = focusOffset - columns;
				}
				break;
			case Canvas.LEFT:
				if (focusCol > 0) {
					newIndex = focusOffset - 1;
				}
				break;
			case Canvas.RIGHT:
				// RIGHT stops at the last column and at the last visible item.
				if (focusCol < columns - 1 && focusOffset < visibleItems.size() - 1) {
					newIndex = focusOffset + 1;
				}
				break;
			case Canvas.DOWN:
				newIndex = focusOffset + columns;
				// DOWN is refused when no item sits directly below, as happens under a short last
				// row.
				if (newIndex >= visibleItems.size()) {
					newIndex = -1;
				}
				break;
			default:
				return false;
			}
			if (newIndex != -1) {
				MenuItemField nextItem = (MenuItemField) visibleItems.elementAt(newIndex);
				item.host.focusWidget(nextItem);
				item.host.repaint(item.host instanceof FormScreen);
			}
			// In grid mode every arrow key is consumed, even at an edge. Other keys, and all keys
			// in stacked mode, return false and are left to the caller.
			return true;
		}
		return false;
	}
	
	public void clear() {
		items.removeAllElements();
	}
}
