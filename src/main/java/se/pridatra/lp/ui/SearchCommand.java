/*
 * Extends the platform Command with what PopupMenu needs to build a row: an action code, icon
 * name, hint, checked flag, optional sub-item vector and mode. Static factories assemble the
 * search menu, whose entries depend on a context value, on an active route and on which search
 * kinds SearchForm reports available.
 */
package se.pridatra.lp.ui;

import java.util.Vector;

import javax.microedition.lcdui.Command;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;

public final class SearchCommand extends Command {
	/**
	 * Passed to PopupMenu.handleCommand when the row is chosen; 0 only closes the menu.
	 */
	public short actionCode = 0;
	public String iconName = Palette.titleText;
	public String hint = null;
	public boolean checked = true;
	/**
	 * A non-null vector makes the row open a submenu instead of running its code directly.
	 */
	public Vector subItems = null;
	public int mode = 0;

	/**
	 * A left of 0 gives a plain search command with no sub-items. Otherwise nearby entries are
	 * added unless left is 4, route-based ones only when a route exists, and left 3 uses code 20
	 * for the nearby entry instead of 158; person and company entries follow SearchForm's
	 * availability flags.
	 */
	public static SearchCommand buildSearchMenu(int left) {
		Vector v = null;
		if (left != 0) {
			v = new Vector();
			if (left != 4) {
				if (Lightpilot.navigator.getRoute() != null) {
					v.addElement(new SearchCommand("Sur l'itinéraire", (short) 136, "findNearby_28x28"));
					v.addElement(new SearchCommand("À proximité de la destination", (short) 152, "findNearby_28x28"));
				}
				if (left == 3) {
					v.addElement(new SearchCommand("A proximité", (short) 20, "findNearby_28x28"));
				} else {
					v.addElement(new SearchCommand("À proximité", (short) 158, "findNearby_28x28"));
				}
			}
			if (SearchForm.hasPersonSearch()) {
				v.addElement(new SearchCommand("Personne", (short) 51, "findPerson_28x28"));
			}
			if (SearchForm.hasCompanySearch()) {
				v.addElement(new SearchCommand("Entreprise", (short) 52, "findCompany_28x28"));
			}
			v.addElement(new SearchCommand("Adresse", (short) 49, "findAddress_28x28"));
			v.addElement(new SearchCommand("Trouver intersection", (short) 139, "findIntersection_28x28"));
			v.addElement(new SearchCommand("Position", (short) 48, "findPosition_28x28"));
			if (left != 0) {
				v.addElement(new SearchCommand("Favoris", (short) 50, "favourites_28x28"));
			}
		}
		return new SearchCommand("Chercher", (short) 18, "find_28x28", null, v, 0);
	}

	public static SearchCommand settingsCommand() {
		return new SearchCommand("Paramètres", (short) 31, "settings_28x28");
	}

	public static SearchCommand createCommand(String label, short actionId, int priority, int commandType) {
		return new SearchCommand(label, actionId, priority, commandType);
	}

	/**
	 * Public constructors all use command type 8 and priority 2; only the private one lets
	 * createCommand set both.
	 */
	public SearchCommand(String label, short code, String icon, String hint, boolean checked) {
		super(label, 8, 2);
		this.actionCode = code;
		this.iconName = icon;
		this.hint = hint;
		this.checked = checked;
	}

	public SearchCommand(String label, short actionId, String iconName, String shortcutHint) {
		super(label, 8, 2);
		this.actionCode = actionId;
		this.iconName = iconName;
		this.hint = shortcutHint;
	}

	public SearchCommand(String label, short actionId, String iconName) {
		super(label, 8, 2);
		this.actionCode = actionId;
		this.iconName = iconName;
	}

	public SearchCommand(String label, short actionId, String iconName, String shortcutHint, Vector items, int layout) {
		super(label, 8, 2);
		this.actionCode = actionId;
		this.iconName = iconName;
		this.hint = shortcutHint;
		this.subItems = items;
		this.mode = layout;
	}

	public SearchCommand(String label, short actionId) {
		super(label, 8, 2);
		this.actionCode = actionId;
	}

	private SearchCommand(String label, short actionId, int priority, int commandType) {
		super(label, commandType, priority);
		this.actionCode = actionId;
	}
}
