/*
 * Settings menu built as one MenuItemField per area. Each field carries the command code that
 * opens its screen. handleCommand turns those codes into navigateTo calls with the target screen
 * id. The general and speed-alert entries are added only when their screens report support, so
 * item indexes can shift. openTab lets other code show this screen with a chosen entry focused.
 */
package se.pridatra.lp.ui;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.widget.MenuItemField;
import se.pridatra.lp.widget.WidgetList;

public class SettingsScreen extends BaseForm {

	private WidgetList items = new WidgetList();

	/**
	 * Tab 3 focuses the map entry (128), and tabs 4 and 13 focus navigation (126). Any other tab
	 * leaves -1, which matches no item, so the focus is unchanged.
	 */
	public static void openTab(int tab) {
		SettingsScreen screen = (SettingsScreen)Lightpilot.getScreen(29);
		int commandCode = -1;
		switch (tab) {
			case 3 :
				commandCode = 128;
				break;
			case 4 :
			case 13 :
				commandCode = 126;
				break;
		}
		screen.selectItemWithCode(commandCode);
		Lightpilot.navigateTo(29, false);
	}

	// Focuses the item that issues the given command
	private void selectItemWithCode(int code) {
		// The loop does not stop at a match, so if two items shared a code the last one would win.
		// The item index is used directly as the focus index.
		for (int i = 0; i < items.getCount(); ++i) {
			MenuItemField item = items.getItem(i);
			if (item.actionId == code) {
				setFocusIndex(i);
			}
		}
	}
	
	public SettingsScreen(PaintCanvas parent) {
		super(parent, 10, 29);
		
		scrollable = true;
		setAutoFocus(true);
		
		if (GeneralSettingsScreen.isSupported()) {
			items.addItem(new MenuItemField(this, "settingsGeneral_28x28", "Général", null, (short)125, 1));
		}
		if (SpeedAlertScreen.isSupported()) {
			items.addItem(new MenuItemField(this, "settingsSpeedAlert_28x28", "Alertes vitesse", null, (short)127, 1));
		}
		items.addItem(new MenuItemField(this, "settingsNavigation_28x28", "Navigation", null, (short)126, 1));
		items.addItem(new MenuItemField(this, "settingsMap_28x28", "Carte", null, (short)128, 1));
		items.addItem(new MenuItemField(this, "settingsGps_28x28", "GPS", null, (short)30, 1));
		items.addItem(new MenuItemField(this, "settingsLanguage_28x28", "Langue", null, (short)167, 1));
		
		items.attachTo(this);

		setTitleAndIcon("Paramètres", "settings_28x28");
	}

	public boolean updateLayout() {
		// contentHeight comes from the item list's layout, so scrolling covers every entry.
		contentHeight = items.layout(this);
		return true;
	}

	public void handleCommand(short command) {
		switch (command) {
			case 0 : { // exit
				Lightpilot.popScreen();
				break;
			}
			case 22 : { // launch selected item
				// Select is turned into key code 8 so that the focused entry acts on it.
				handleKey(8, false);
				break;
			}
			case 30 : { // gps
				Lightpilot.navigateTo(5, true);
				break;
			}
			case 125: { // general
				Lightpilot.navigateTo(30, true);
				break;
			}
			case 126: { // navigation
				Lightpilot.navigateTo(31, true);
				break;
			}
			case 127: { // speed alert
				Lightpilot.navigateTo(33, true);
				break;
			}
			case 128: { // map
				Lightpilot.navigateTo(32, true);
				break;
			}
			case 167: { // language
				Lightpilot.navigateTo(34, true);
				break;
			}
			default : {
				// ignore command
			}
		}
	}
}
