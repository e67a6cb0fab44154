/*
 * Builds a menu of search types and forwards each chosen search command to the screen whose index
 * was given to open. open stores that index, resets Place.displayMode and shows this screen.
 * onEnter then rebuilds the items and keeps the previously focused action focused.
 */
package se.pridatra.lp.ui;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.util.Place;
import se.pridatra.lp.widget.MenuItemField;
import se.pridatra.lp.widget.WidgetList;

/**
 * Menu of the available search types. Search commands are passed on to the
 * screen given to open().
 */

public class FindMenuScreen extends BaseForm {
	private WidgetList menu = new WidgetList();
	/**
	 * Index of the screen that receives search commands; 0 also hides the favourites entry.
	 */
	private int category = 0;


	public FindMenuScreen( PaintCanvas canvas ) {
		super( canvas, 10, 36 );
		this.scrollable = true;
		scrollable = true;
		setTitleAndIcon( "Chercher", "find_28x28" );
	}

	public static void open( int category ) {
		// Screen 36 is cast to this class, and the category is set before navigating because
		// onEnter reads it.
		FindMenuScreen scr = (FindMenuScreen)Lightpilot.getScreen( 36 );
		scr.category = category;
		Place.displayMode = 0;
		Lightpilot.navigateTo( 36, true );
	}

	public void onEnter() {
		MenuItemField current = (MenuItemField)getFocusedWidget();
		// The focused action id is taken before the widgets are cleared, or -1 when nothing had
		// focus.
		short selected = (current == null) ? -1 : current.actionId;
		menu.clear();
		clearWidgets();

		menu.addItem( new MenuItemField( this, "findNearby_28x28", "\u00c0 proximit\u00e9", null, (short) 158, 1 ) );
		// Person and company entries appear only when SearchForm supports them, so item positions
		// shift and focus is restored by action id rather than by index.
		if (SearchForm.hasPersonSearch())
			menu.addItem( new MenuItemField( this, "findPerson_28x28", "Personne", null, (short) 51, 1 ) );
		if (SearchForm.hasCompanySearch())
			menu.addItem( new MenuItemField( this, "findCompany_28x28", "Entreprise", null, (short) 52, 1 ) );
		menu.addItem( new MenuItemField( this, "findAddress_28x28", "Adresse", null, (short) 49, 1 ) );
		menu.addItem( new MenuItemField( this, "findIntersection_28x28", "Trouver intersection", null, (short) 139, 1 ) );
		menu.addItem( new MenuItemField( this, "findPosition_28x28", "Position", null, (short) 48, 1 ) );
		if (category != 0) {
			menu.addItem( new MenuItemField( this, "favourites_28x28", "Favoris", null, (short) 50, 1 ) );
		}
		updateLayout();
		menu.attachTo( this );

		// Restore previous selection
		for (int i = 0; i < menu.getCount(); i++) {
			if (menu.getItem( i ).actionId == selected) {
				setFocusIndex( i );
			}
		}
	}

	public boolean updateLayout() {
		contentHeight = menu.layout( this );
		return true;
	}

	public void handleCommand( short cmd ) {
		switch (cmd) {
			case 0:
				Lightpilot.popScreen();
				break;
			case 22:
				Lightpilot.navigateTo( 8, false );
			break;
			default:
				// Only back and command 22 are handled here; every other command goes to the
				// category screen.
				Lightpilot.getScreen( category ).handleCommand( cmd ); // pass search commands to the screen given to open()
		}
	}
}
