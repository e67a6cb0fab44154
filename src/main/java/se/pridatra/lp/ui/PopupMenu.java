/*
 * Turns a vector of SearchCommand entries and "sep" markers into a popup of stacked MenuItem rows,
 * sized to the widest command and limited to the canvas height, scrolling when taller. Each paint
 * places the box from the anchor fields and then paints one nested submenu if open. paintExtras
 * draws the separators. Keys reach an open submenu first. handleCommand closes the menu, or
 * returns to the saved parent dialog, before dispatching; codes it does not handle go to the
 * CommandSink.
 */
package se.pridatra.lp.ui;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.util.ScreenUtil;
import se.pridatra.lp.widget.MenuItem;
import se.pridatra.lp.widget.Widget;

/**
 * Popup menu that behaves like a form.
 */
public class PopupMenu extends FormScreen {
	/**
	 * Separator Y offsets from the menu top, ended by -1 for paintExtras; the array holds three
	 * separators plus that terminator.
	 */
	private int[] separatorRows = new int[4];

	private se.pridatra.lp.com.CommandSink commandHandler = null;

	/** Anchor Y (vertical centre of the menu), or -1 */
	private int anchorY = -1;
	/** Left edge X, or -1 */
	private int anchorX = -1;

	/**
	 * At most one open nested menu; while set, it takes keys, is painted over this one, and
	 * isTopLevel returns false.
	 */
	private PopupMenu subMenu = null;

	/**
	 * An anchorX of -1 keeps the active dialog as parent so a chosen command can reshow it; isTop
	 * is not read.
	 */
	public PopupMenu(se.pridatra.lp.com.CommandSink owner, Vector items, int anchorX, int anchorY, boolean isTop) {
		super(items.size(), null);
		if (anchorX == -1) {
			parent = Lightpilot.activeDialog;
		}
		commandHandler = owner;
		this.anchorX = anchorX;
		this.anchorY = anchorY;
		menuIconType = 2;
		backgroundColor = Palette.palette[237];
		filled = false;

		BaseForm scr = Lightpilot.currentScreen;

		// Start width is the smaller of half the usable height and a third of the screen width,
		// e.g. height 320, bottomOffset 0, width 240 gives min(147, 80) = 80, then widened to the
		// widest command plus the arrow area and 2 for the frame.
		width = Math.min((scr.height - 26 - scr.bottomOffset) / 2
				, (scr.getWidth() / 3));
		int rightSpace = 0;
		for (int i = 0; i < items.size(); i++) {
			Object obj = items.elementAt(i);
			if (obj instanceof SearchCommand) {
				SearchCommand sc = (SearchCommand) obj;
				width = Math.max(width, MenuItem.getCommandWidth(sc));
				rightSpace = Math.max(rightSpace, MenuItem.getArrowAreaWidth(sc));
			}
		}
		width += rightSpace + 2;

		int sepCount = 0;
		for (int i = 0; i < items.size(); i++) {
			Object obj = items.elementAt(i);
			if (obj instanceof SearchCommand) {
				addItem((SearchCommand) obj);
			} else if (obj.equals("sep")) {
				int separatorHeight = 1;
				separatorRows[sepCount++] = height + separatorHeight + 1;
				growHeight(separatorHeight * 2 + 3 );
			}
		}
		separatorRows[sepCount] = -1;
		growHeight(2);

		// When too tall, the full height becomes contentHeight, the box shrinks to the limit, and
		// width grows for the scrollbar.
		int maxHeight = ((Displayable) Lightpilot.getCurrentCanvas()).getHeight()
				- 2 - 26 - Lightpilot.currentScreen.bottomOffset;
		if (height > maxHeight) {
			contentHeight = height;
			height = maxHeight;
			scrollable = true;
			width += Theme.scrollbarWidth + 1;
		}
		// If the menu is wider than the screen, every row loses the overflow so the menu fits
		// exactly.
		int excess = width - scr.getWidth();
		if (excess > 0) {
			for (int i = 0; i < getWidgetCount(); i++) {
				((MenuItem) getWidget(i)).width -= excess;
			}
			width = scr.getWidth();
		}
		if (anchorX == -1 && scr.sidebarWidth > 0) {
			this.anchorX = scr.getWidth() - width - 1;
		}
		// Without touch mode the right soft key sends 124, which handleCommand turns into key 8 on
		// the focused row.
		if (Theme.touchMode) {
			setSoftKeys("Fermer", (short) 0, null, (short) -1);
		} else {
			setSoftKeys("Fermer", (short) 0, "Choisir", (short) 124);
		}
	}

	/**
	 * Rows fill the width minus the 2-pixel frame and go at the current bottom, so they must be
	 * added in display order.
	 */
	private void addItem(SearchCommand cmd) {
		int left = 0;
		int width = this.width - 2 - left;

		int height = MenuItem.getRowHeight();
		Widget w = new MenuItem(this, cmd.iconName, cmd.getLabel(), cmd.hint,
				cmd.actionCode, cmd.checked, cmd.subItems, cmd.mode, Palette.titleText);
		w.setBounds(left, this.height, width, height);
		addWidget(w);
		growHeight(height);
	}

	public void paint(Graphics g) {
		Theme s = Lightpilot.currentScreen;
		// Recomputed each paint: x keeps the menu 1 pixel inside the right edge, and y rests on
		// the bottom offset by default.
		x = anchorX == -1 ? 0 : Math.min(anchorX, s.getWidth() - width - 1);
		y = s.height - height - s.bottomOffset;
		// A vertical anchor centres the menu on it, clamped to between 31 and maxTop; e.g. anchorY
		// 40, height 100 gives -10, raised to 31.
		if (anchorY != -1) {
			int maxTop = s.height - s.bottomOffset - height - 5;
			int minTop = 31;
			y = anchorY - (height / 2);
			if (y > maxTop) {
				y = maxTop;
			} else if (y < minTop) {
				y = minTop;
			}
		}
		g.setColor(Palette.palette[237]);
		g.fillRect(x, y, width, height);
		g.setColor(Palette.palette[243]);
		if (anchorX != -1) {
			g.drawRect(x - 1, y, width + 1, height);
		} else {
			g.drawLine(x, y, x + width, y);
			g.drawLine(x + width, y, x + width, y + height - 1);
		}
		super.paint(g);
		// Drawn last so it overlaps this menu, 10 pixels right of its left edge.
		if (subMenu != null) {
			subMenu.x = x + 10;
			subMenu.paint(g);
		}
	}

	/**
	 * Each separator moves with scrolling and is skipped on or past the top and bottom edges;
	 * lines are inset 6 pixels and stop short of the scrollbar.
	 */
	public void paintExtras(Graphics g) {
		int i = 0;
		while (separatorRows[i] != -1) {
			int lineY = y + separatorRows[i] - scrollOffset;
			if (lineY < y + height && lineY > y) {
				g.setColor(Palette.palette[244]);
				g.drawLine(x + 3 + 3, lineY, x + width - 3 - 3 - (scrollable ? (Theme.scrollbarWidth + 2) : 0), lineY);
			}
			i++;
		}
	}

	/**
	 * The submenu overlaps this menu's right edge by 10 pixels and is centred on the invoking
	 * row's scrolled position; title is not used.
	 */
	public void openSubMenu(Vector items, String title, MenuItem invoker) {
		subMenu = new PopupMenu(commandHandler, items, x + width - 10, y + (invoker.top - scrollOffset + invoker.height / 2), false);
		repaint(true);
	}

	/**
	 * With a submenu open, keys 2, 268435204 and 268435205 close only the submenu on a short
	 * press, and 8 or 268435203 run its focused item here.
	 */
	public boolean handleKey(int k, boolean longPress) {
		if (subMenu == null && k == 2) {
			Lightpilot.dismissDialog();
			return true;
		}
		if (subMenu != null) {
			switch (k) {
			case 2:
			case 268435204:
			case 268435205:
				if (!longPress) {
					subMenu = null;
					repaint(false);
				}
				return false;
			case 8:
			case 268435203:
				MenuItem item = (MenuItem) subMenu.getFocusedWidget();
				handleCommand(item.actionId);
				return false;
			}
			return subMenu.handleKey(k, longPress);
		}
		// Key 5 opens a row's sub items by replaying key 8; on other rows it is swallowed.
		if (k == 5) {
			if (((MenuItem) getFocusedWidget()).subItems != null) {
				return super.handleKey(8, longPress);
			}
			return false;
		}
		if (k == 2) return false;
		return super.handleKey(k, longPress);
	}

	public boolean handleKeyPress(int code, boolean longPress) {
		if (code == 268435203 && !longPress) {
			handleKey(8, false);
			return false;
		}
		// The key's character activates every row whose secondaryText matches, and the press still
		// reaches the superclass.
		String key = "" + (char) ScreenUtil.passThrough(code);
		for (int i = 0; i < getWidgetCount(); i++) {
			MenuItem item = (MenuItem) getWidget(i);
			if (key.equals(item.secondaryText)) {
				focusWidget(item);
				item.handleKey(8, false);
			}
		}
		return super.handleKeyPress(code, longPress);
	}

	public boolean isTopLevel() {
		return subMenu == null;
	}

	public void removeCallItem() {
		if (subMenu != null) return;
		for (int i = 0; i < getWidgetCount(); i++) {
			MenuItem item = (MenuItem) getWidget(i);
			if (item.actionId == 147) {
				focusWidget(item);
				item.handleKey(8, false);
				return;
			}
		}
	}

	/**
	 * Every command but 69 and 124 first closes the menu, reshowing the parent dialog if one was
	 * saved.
	 */
	public void handleCommand(short command) {
		if (command == 69) {
			repaint(true);
			return;
		}
		if (command != 124) {
			if (parent != null) {
				Lightpilot.showDialog(parent);
			} else {
				Lightpilot.dismissDialog();
			}
		}
		// Codes 200 to 229 go as a block to screen 19.
		if (command >= 200 && command < 230) {
			Lightpilot.getScreen(19).handleCommand(command);
			return;
		}
		switch (command) {
		case 0:
			break;
		case 30:
			Lightpilot.navigateTo(5, false);
			break;
		case 31:
			SettingsScreen.openTab(Lightpilot.getCurrentScreenId());
			break;
		case 36:
			Lightpilot.showScreen(0);
			break;
		case 37:
			Lightpilot.getScreen(0).handleCommand((short) 37);
			break;
		case 65:
			// The query carries language, a version pair with the URL-encoded app version, and the
			// screen's icon index when it is not -1.
			StringBuffer url = new StringBuffer();
			int ix = BaseForm.toIconIndex(Lightpilot.getCurrentScreenId());
			url.append("http://help.example/help/help.jsp");
			url.append("?lang=");
			url.append("fr");
			url.append("&version=");
			url.append(41);
			url.append("_");
			url.append(ScreenUtil.encodeUrl(Lightpilot.appVersion));
			if (ix != -1) url.append("&con=").append(ix);
			ScreenUtil.openUrl(url.toString());
			break;
		case 78:
			Lightpilot.showAboutScreen();
			break;
		case 86:
			Lightpilot.showAlert("Démarrer le trajet", "Un trajet est initié.", null);
			se.pridatra.lp.gps.PositionTracker.reset(false);
			break;
		case 87:
			RouteScreen.show(false, true);
			Lightpilot.getScreen(21).handleCommand((short) 87);
			break;
		case 93:
			Lightpilot.showPopup((MainMenuForm) Lightpilot.getScreen(0),
					(short) 24,
					"Entrez le numéro de téléphone",
					se.pridatra.lp.widget.ChoiceField.STYLE_LIST, 20, "Appeler", null, "");
			break;
		case 97:
			Lightpilot.gpsReceiver.driver.setMode(1);
			break;
		case 98:
			Lightpilot.gpsReceiver.driver.setMode(2);
			break;
		case 106:
			Lightpilot.showAlert("Pause trajet", "Le trajet a été mis en veille.", null);
			se.pridatra.lp.gps.PositionTracker.pauseRecording();
			break;
		case 107:
			Lightpilot.showAlert("Reprendre trajet", "Le trajet a été repris.", null);
			se.pridatra.lp.gps.PositionTracker.resumeRecording();
			break;
		case 108:
			ServicesScreen.open();
			break;
		// 124 left the menu open above, so key 8 activates the focused row in place.
		case 124:
			handleKey(8, false);
			break;
		case 125:
			Lightpilot.navigateTo(30, true);
			break;
		case 126:
			Lightpilot.navigateTo(31, true);
			break;
		case 128:
			Lightpilot.navigateTo(32, true);
			break;
		case 153:
			RouteScreen.show(false, true);
			break;
		case 154:
			WebPortalScreen.openPortal();
			break;
		default:
			commandHandler.sendCode(command);
		}
	}
}
