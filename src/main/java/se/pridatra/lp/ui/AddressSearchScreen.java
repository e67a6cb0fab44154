/*
 * Lets the user look up a postal address by choosing a country, choosing or typing a city, typing
 * an address line, and sending them to the server. The country field drives Settings.language and
 * the city popup: choosing a different country saves settings, and any country pick refills the
 * city choices. The find command checks the fields and may warn about a stale GPS fix, then calls
 * searchAddress. searchAddress issues an address lookup request with this screen as the receiver
 * of sendPacket. sendPacket then shows a single hit, applies it to a target place stored by
 * searchAddress, or hands a list to the results screen.
 */
package se.pridatra.lp.ui;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.CountryEntry;
import se.pridatra.lp.util.Place;
import se.pridatra.lp.util.PoiCategory;
import se.pridatra.lp.util.PostalAddress;
import se.pridatra.lp.util.ScreenUtil;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.ChoiceField;

public class AddressSearchScreen extends BaseForm implements Runnable {

   private ChoiceField countryField;
   private ChoiceField cityField;
   private ChoiceField addressField;
   private ChoiceField streetField;
   private ChoiceField intersectionField;

   private Button findButton;
   private boolean refreshing = false;

   /**
    * Cleared by the first refreshCountries call; that first call is the only one where
    * refreshCountries refills the city popup itself.
    */
   private boolean firstRun = true;
   private int searchMode = 0;      // what to do with a single result: 0 = show it, 1 and 2 = send a code to the target place, 3 = add to favourites
   /**
    * Place handed to searchAddress; when a single result comes back and searchMode is nonzero, its
    * info and position are overwritten with that result.
    */
   private Place targetPlace = null;


   public AddressSearchScreen( PaintCanvas canvas ) {
      super( canvas, 7, 1 );

      this.scrollable = true;

      countryField = new ChoiceField( this, "Pays", true );
      addWidget( countryField );

      cityField     = ChoiceField.create( this, "Ville ou Code postal", true, ChoiceField.STYLE_PLAIN );
      cityField.hint = "Exemple : Paris";
      addWidget( cityField );

      addressField = ChoiceField.create( this, "Adresse", true, ChoiceField.STYLE_PLAIN );
      addressField.hint = "Exemple : Bld Haussman";
      addWidget( addressField );

      findButton = new Button( this, "Chercher", (short) 18 );
      addWidget( findButton );

      setTitleAndIcon( "Chercher adresse", "findAddress_28x28" );
      setFocusIndex( 0 );
   }


   /** Arranges the data fields and calculates screen scrolling. */
   public boolean updateLayout() {
		int formWidth = getWidth();
		int iw = formWidth - 20;

		int y = contentTop + Theme.plainFont.lineHeight + 10;

		// The country field only takes space when visible; refreshCountries redoes the layout when
		// that visibility flips.
		if (countryField.visible) {
			countryField.setBounds(10, y, iw, Theme.lineHeight);
			y += Theme.lineHeight + Theme.plainFont.lineHeight + 5 + 3;
		}

		cityField.setBounds(10, y, iw, Theme.lineHeight);
		// Each field moves y down by its own height plus label lines and gaps; the city field also
		// reserves a small-font line below it.
		y += Theme.lineHeight + Theme.plainFont.lineHeight + Theme.smallFont.lineHeight + 5 + 3;

		addressField.setBounds(10, y, iw, Theme.lineHeight);
		y += Theme.lineHeight + Theme.smallFont.lineHeight + 5;

		//Bottom area has preffered size
		int bw = findButton.getPreferredWidth( formWidth / 3 );
		// The button sits 50 pixels plus its own height above the bottom area, but is pushed down
		// to y when the fields reach further, so it never overlaps them. For height 320,
		// bottomOffset 40 and lineHeight 30 it sits at 200 unless y exceeds 200.
		int by =  Math.max( height - bottomOffset - Theme.lineHeight - 50, y );

		scrollable = by + Theme.lineHeight + 5 > height;
		// contentHeight is reset to -1 and only gets a real height when the button's bottom edge
		// plus 10 runs past height minus bottomOffset.
		contentHeight = -1;

		findButton.setBounds( (formWidth - bw) / 2, by, bw, Theme.lineHeight );

		int sy = findButton.top + Theme.lineHeight + 10;
		if (sy > height - bottomOffset) {
			scrollable = true;
			contentHeight = sy;
		}
		return true;
	}

   public Vector getMenuItems() {
		Vector cmds = new Vector();
		cmds.addElement( new SearchCommand( "Chercher", (short) 18) );
		cmds.addElement( new SearchCommand( "Effacer", (short) 19) );
		return cmds;
	}

   public void handleCommand( short cmd ) {
		switch (cmd) {
			// Back closes an open overlay first, then lets handleBack consume the key, and only
			// then leaves the screen.
			case 0:
				if (overlay != null) {
					overlay = null;
					repaint( false );
					break;
				}
				else if (handleBack()) return;
	            Lightpilot.popScreen();
            break;

			/** Command reset. */
			case 19:
				// The country selection is kept; only the text fields are emptied, with the
				// optional street and intersection fields null-checked.
				cityField.setValue( "" );
				addressField.setValue( "" );
				if (streetField != null) streetField.setValue( "" );
				if (intersectionField != null) intersectionField.setValue( "" );
				repaint( false );
				break;

			/** Command find clicked with valid data entered. */
			case 18:
				// The search proceeds only when checkSelection returns false for both the country
				// field and the city field.
				if (!countryField.checkSelection()) {
					if ((!cityField.checkSelection())) {
						if (cityField.getText().equals( "Ma position actuelle" ))
						{
							// With the current-position entry and no recent fix, a question dialog
							// appears whose OK sends command 162, so the search still runs from
							// the last known position; otherwise 162 is dispatched at once.
							if (!ScreenUtil.isPositionRecent()) {
								String msg = "Aucune position GPS disponible.\n\nLa recherche est effectu\u00e9e \u00e0 proximit\u00e9 de votre derni\u00e8re position connue.";
								Lightpilot.showDialog( new QuestionDialog("Information", msg, "OK",
										"Annuler", this,
										(short) 162, (short) 7, (short) 7, null ));
								break;
							}
						}
						handleCommand( (short) 162 );
					}
				}
			break;

			/** A city was picked from the list, move on to the address field. */
			case 166:
				// Index 0 is the empty entry, so only a real choice (the current position or a
				// history entry) moves focus on.
				if (cityField.getSelectedIndex() >= 1)  {
					focusWidget( addressField );
				}
			break;

			/** Searches using the entered address or the current GPS location. */
			case 162:
				searchAddress( null , 0);
				break;

			/** A country was selected from the drop list. */
			case 26: {
				String country = ((CountryEntry)countryField.getValue()).code;
				// Only a different country updates and saves Settings.language and the recent
				// list; the city popup is refilled and reset to its empty entry either way.
				if (!country.equals( Settings.language )) {
					Settings.language = country;
					CountryEntry.addRecentTerm( country );
					refreshCountries();
					Lightpilot.saveSettings();
					repaint( false );
				}
				fillCityChoices();
				cityField.selectIndex( 0 );
				repaint( false );
			}
			break;

			case 134:
				refreshCountries();
				repaint( false );
				break;

			case 135:
				Lightpilot.popScreen();
				break;

			default:
				super.handleCommand( cmd );
			break;
		}
	}

	/** Gathers the entered address and sends a lookup request to the server. */
	public void searchAddress( Place target, int mode ) {
		// Mode and target are stored for sendPacket, which reads them when the reply arrives.
		targetPlace = target;
		searchMode = mode;
		PostalAddress address = (target == null) ? null : target.info;
		boolean isMyPos = false;
		if (address == null) {       // no target place given, use the entered fields
			address = new PostalAddress();
			String city = cityField.getText();
			// The current-position entry is replaced by a marker string carrying latitude and
			// longitude in E5 units, and no country code is set in that case.
			if (city.equals( "Ma position actuelle" )) {
				city =  "__myCurrentLocation," + Lightpilot.gpsReceiver.position.getLatE5() + ","  + Lightpilot.gpsReceiver.position.getLonE5();
				isMyPos = true;
			}
			else
				address.countryCode = Settings.language;
			// The city field text goes into street and the address field text into city.
			address.street = city;
			address.city = addressField.getText().trim();
		}
		// The isValid check is skipped for a current-position search, but every search still needs
		// street plus city to be non-empty.
		if (!isMyPos && !address.isValid()) {
			Lightpilot.showAlert("Information", "Entrez une adresse valide.", null);
		}
		else if ((address.street + address.city + "").length() == 0)
        	Lightpilot.showAlert("Information", "Entrez une adresse valide.", null);
		else {
			// The request reports back to this screen through sendPacket.
			Lightpilot.showDataDialog( "Trouver une adresse", ServerRequest.addressLookupRequest( address, false, null, this) );
		}
	}

    /**@see java.lang.Runnable */
	public void run() {
	}

	/** @see se.pridatra.lp.com.CommandSink */
	public void sendPacket( ServerRequest request, int commandId, Object result ) {
		// The result is expected to be an array whose first element is a PoiCategory holding the
		// hits.
		Object[] resArray = (Object[])result;
		PoiCategory data = (PoiCategory)resArray[ 0 ];
		boolean noAlertShown = false;
		// A nonzero version shows the refine-search alert, otherwise a subtitle is shown as an
		// alert; noAlertShown is true only when neither fired, and it is handed to the screen that
		// shows the result.
		int hasWarning = data.version;
		if (hasWarning != 0)
			Lightpilot.showAlert( "Information", "Pr\u00e9cisez votre recherche.", null );
		else if (data.subtitle != null)
			Lightpilot.showAlert( "Information", data.subtitle, null );
		else
			noAlertShown = true;
		if (data.size() == 1) {
			Place res = data.getItem( 0 );
			// A single hit with a target place and a nonzero mode updates that place: mode 1 sends
			// code 2, mode 2 sends code 3, and mode 3 adds it to the favourites screen. Any other
			// single hit shows its details.
			if (searchMode != 0 && targetPlace != null) {
				targetPlace.info = res.info;
				targetPlace.position = res.position;
				Place target = targetPlace;
				if (searchMode == 1) 	target.sendCode( (short) 2 );
				else if (searchMode == 2)  target.sendCode( (short) 3 );
				else if (searchMode == 3) ((FavouritesScreen)Lightpilot.getScreen( 2 )).addDestination( target );
			}
			else
				ItemDetailScreen.showItem( res, noAlertShown, 0 );
		}
		else {  // multiple or no items
			((RouteResultScreen)Lightpilot.getScreen( 9 )).showData( data );
			// Zero or several hits go to screen 9, whose data is set before navigating there.
			Lightpilot.navigateTo( 9, noAlertShown );
		}
	}

	public void onEnter() {
		// Countries are refreshed when visible entries already exist or the local search check
		// fails; the city popup is refilled on every entry.
		if (CountryEntry.visibleEntries != null || !FavouritesScreen.checkLocalSearch()) {
			refreshCountries();
		}
		fillCityChoices();
		repaint( false );
	}

	/** Adds current country's city history into the field's popup. */
	private void fillCityChoices() {
		Object item = countryField.getValue();
		if ((item != null) && (item instanceof CountryEntry)) {
			CountryEntry country = (CountryEntry)item;
			Enumeration e = country.history.elements();
			Vector entries = new Vector();
			// The popup always starts with the empty entry and the current-position entry, so
			// history items begin at index 2. Selection -1 leaves nothing chosen, and picking an
			// entry fires command 166.
			entries.addElement( "" );
			entries.addElement( "Ma position actuelle" );
			while (e.hasMoreElements()) {
				entries.addElement( e.nextElement() );
			}
			cityField.setOptions( entries, -1, (short) 166);
		}
		// Focus moves to the city field even when no country is selected.
		focusWidget( cityField );
	}

	/** Refreshes the country list and updates the layout if its visibility changed. */
	private void refreshCountries() {
		boolean wasVisible = countryField.visible;
		// populateList may change the field's visibility, which shifts the layout, so the layout
		// is redone only then.
		CountryEntry.populateList( countryField );
		if (wasVisible != countryField.visible) {
			updateLayout();
		}
		if (firstRun) {
			fillCityChoices();
			firstRun = false;
		}
	}

	public void paint( Graphics g ) {
		// The menu icon follows the kind of the focused widget and is set before the base class
		// paints.
		menuIconType = getFocusedWidget().getKind();
		super.paint( g );
	}

	public void fillFromAddress( PostalAddress info ) {
		// Nothing is filled when the address has no country code.
		if (info.countryCode != null) {
			Settings.language = info.countryCode;
			Lightpilot.saveSettings();
			String val = info.street;
			// The city field takes the district when it is longer than three characters, else the
			// street, else an empty string.
			val = (info.district != null && info.district.length() > 3) ? info.district : (val != null ? val : "" );
			cityField.setValue( val );
			val = info.city;
			String no = info.houseNumber;
			// The house number is appended after a space: city "Lyon" with number "12" gives "Lyon
			// 12", and a null city gives " 12".
			val = (((val == null) ? "" : val) + ((no == null) ? "" : (" " + no))  );
			addressField.setValue( val );
		}
	}

	public void fillFromPlace( Place place ) {
		PostalAddress info = place.info;
		String val = "";
		// The city field takes the first non-null value of street, region and district, or an
		// empty string.
		if (info.street != null) {
			val = info.street;
		}
		else if (info.region != null) {
			val = info.region;
		}
		else if (info.district != null) {
			val = info.district;
		}
		cityField.setValue( val );
		addressField.setValue( (info.city == null) ? "" : info.city );
	}

	/*************************************************************************************
	 *	This method returns the currently selected country code.
	 *************************************************************************************/

	public String getCountryCode() {
		Object value = countryField.getValue();
		// The cast assumes the selected value is a CountryEntry.
		return (value == null) ? null : ((CountryEntry)value).code;
    }
}
