/*
 * Form for finding a street intersection: the user picks a country, then a city or the current
 * position, then a street and a cross street, and the search sends a crossing request to the
 * server. Everything runs through command codes in handleCommand. Code 18 validates the fields and
 * may ask for confirmation, code 162 builds and sends the request, and the reply arrives in
 * sendPacket, which opens a detail screen or the result list. Choosing a country (26) updates the
 * saved language and reloads the city list from that country's history, and choosing a city (166)
 * moves focus to the street field.
 */
package se.pridatra.lp.ui;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.CountryEntry;
import se.pridatra.lp.util.PoiCategory;
import se.pridatra.lp.util.ScreenUtil;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.ChoiceField;

public class SearchScreen extends BaseForm {
	private ChoiceField country;
	private ChoiceField city;
	private ChoiceField street;
	private ChoiceField crossStreet;
	private Button searchButton;
	/**
	 * True until refreshCountries has run once, so that its first call also fills the city list.
	 */
	private boolean firstShow = true;

	public SearchScreen(final PaintCanvas paintCanvas) {
		super(paintCanvas, 7, 37);
		this.scrollable = true;
		this.country = new ChoiceField(this, "Pays", true);
		this.addWidget(this.country);
		(this.city = ChoiceField.create(this, "Ville ou Code postal", true, ChoiceField.STYLE_PLAIN)).hint = "Exemple : Paris";
		this.addWidget(this.city);
		(this.street = ChoiceField.create(this, "Nom de rue", true, ChoiceField.STYLE_PLAIN)).hint = "Exemple : Oxford street";
		this.addWidget(this.street);
		(this.crossStreet = ChoiceField.create(this, "Nom de rue traversi\u00e8re", true, ChoiceField.STYLE_PLAIN)).hint = "Exemple : Park street";
		this.addWidget(this.crossStreet);
		this.searchButton = new Button(this, "Chercher", (short)18);
		this.addWidget(this.searchButton);
		this.setTitleAndIcon("Trouver intersection", "findIntersection_28x28");
		this.setFocusIndex(0);
	}

	@Override
	public boolean updateLayout() {
		final int fieldWidth = this.getWidth() - 20;
		// Widgets are stacked top to bottom with a 10-pixel margin on each side; when the country
		// field is hidden its row is skipped and the rest move up.
		int y = this.contentTop + Theme.plainFont.lineHeight + 10;
		if (this.country.visible) {
			this.country.setBounds(10, y, fieldWidth, Theme.labelHeight);
			y += Theme.labelHeight + Theme.plainFont.lineHeight + 5 + 3;
		}
		this.city.setBounds(10, y, fieldWidth, Theme.lineHeight);
		int rowY = y + (Theme.lineHeight + Theme.plainFont.lineHeight + Theme.smallFont.lineHeight + 5 + 3);
		this.street.setBounds(10, rowY, fieldWidth, Theme.lineHeight);
		rowY += Theme.lineHeight + Theme.plainFont.lineHeight + Theme.smallFont.lineHeight + 5 + 3;
		this.crossStreet.setBounds(10, rowY, fieldWidth, Theme.lineHeight);
		rowY += Theme.lineHeight + Theme.smallFont.lineHeight + 5;
		final int preferredWidth = this.searchButton.getPreferredWidth(this.getWidth() / 3);
		// Pins the button one line plus 50 pixels above the bottom offset, but never above the end
		// of the cross-street row; height 320, bottomOffset 20 and lineHeight 24 give 226 unless
		// rowY is larger.
		final int buttonY = Math.max(this.height - this.bottomOffset - Theme.lineHeight - 50, rowY);
		this.scrollable = (buttonY + Theme.lineHeight + 5 > this.height);
		// -1 clears any earlier content height; it is set again below only when the button
		// overflows.
		this.contentHeight = -1;
		this.searchButton.setBounds((this.getWidth() - preferredWidth) / 2, buttonY, preferredWidth, Theme.lineHeight);
		final int bottomY = this.searchButton.top + Theme.lineHeight + 10;
		// If the button plus 10 pixels ends below the visible area, the form scrolls and its
		// content height becomes that bottom edge.
		if (bottomY > this.height - this.bottomOffset) {
			this.scrollable = true;
			this.contentHeight = bottomY;
		}
		return true;
	}

	@Override
	public Vector getMenuItems() {
		final Vector vector = new Vector<SearchCommand>();
		vector.addElement(new SearchCommand("Chercher", (short)18));
		vector.addElement(new SearchCommand("Effacer", (short)19));
		return vector;
	}

	@Override
	public void handleCommand(final short n) {
		switch (n) {
		case 0: {
			// Back closes an open overlay first, and the screen is popped only if handleBack does
			// not consume the key.
			if (this.overlay != null) {
				this.overlay = null;
				this.repaint(false);
				break;
			}
			if (!this.handleBack()) {
				Lightpilot.popScreen();
				break;
			}
			break;
		}
		case 162: {
			// Reached directly from 18 or from the OK button of the no-GPS dialog.
			String language = Settings.language;
			String text = this.city.getText().trim();
			final String streetName = this.street.getText().trim();
			final String crossStreetName = this.crossStreet.getText().trim();
			if (text.equals("Ma position actuelle")) {
				// Current position is sent as a special location token instead of a city name
				text = "__myCurrentLocation," + Lightpilot.gpsReceiver.position.getLatE5() + "," + Lightpilot.gpsReceiver.position.getLonE5();
				// The token carries the coordinates, so no language is sent with it.
				language = null;
			}
			// Only the street is required; an empty cross street is passed on as it is.
			if (streetName.length() > 0) {
				Lightpilot.showDataDialog("Trouver une intersection", ServerRequest.crossingRequest(language, text, streetName, crossStreetName, this));
				break;
			}
			Lightpilot.showAlert("Information", "Entrez une adresse valide.", null);
			break;
		}
		case 18: {
			// A true result from checkSelection stops the search here, first for the country and
			// then for the city.
			if (this.country.checkSelection()) {
				return;
			}
			if (this.city.checkSelection()) {
				return;
			}
			if (this.city.getText().equals("Ma position actuelle") && !ScreenUtil.isPositionRecent()) {
				// With no recent fix the user is told the last known position is used; OK sends
				// 162 and cancel sends 7.
				Lightpilot.showDialog(new QuestionDialog("Information", "Aucune position GPS disponible.\n\nLa recherche est effectu\u00e9e \u00e0 proximit\u00e9 de votre derni\u00e8re position connue.", "OK", "Annuler", this, (short)162, (short)7, (short)7, null));
				break;
			}
			this.handleCommand((short)162);
			break;
		}
		case 19: {
			this.city.setValue("");
			this.street.setValue("");
			this.crossStreet.setValue("");
			this.repaint(false);
			break;
		}
		case 135: {
			Lightpilot.popScreen();
			break;
		}
		case 26: {
			// Only a different code is saved as the language, added to the recent terms and used
			// to rebuild the country list; the city list is always reloaded and reset to its blank
			// first entry.
			final String code = ((CountryEntry)this.country.getValue()).code;
			if (!code.equals(Settings.language)) {
				Settings.language = code;
				CountryEntry.addRecentTerm(code);
				this.refreshCountries();
				Lightpilot.saveSettings();
				this.repaint(false);
			}
			this.refreshPlaces();
			this.city.selectIndex(0);
			this.repaint(false);
			break;
		}
		case 166: {
			// Index 0 is the blank entry, so only a real choice (current position or a history
			// item) moves focus to the street.
			if (this.city.getSelectedIndex() >= 1) {
				this.focusWidget(this.street);
				break;
			}
			break;
		}
		case 134: {
			this.refreshCountries();
			this.repaint(false);
			break;
		}
		default: {
			super.handleCommand(n);
			break;
		}
		}
	}

	@Override
	public void sendPacket(final ServerRequest serverRequest, final int n, final Object o) {
		// b is true only when the reply has version 0 and no subtitle; it is passed to the next
		// screen, and the results are shown even after an alert.
		boolean b = false;
		final PoiCategory poiCategory = (PoiCategory)o;
		if (poiCategory.version != 0) {
			Lightpilot.showAlert("Information", "Pr\u00e9cisez votre recherche.", null);
		}
		else if (poiCategory.subtitle != null) {
			Lightpilot.showAlert("Information", poiCategory.subtitle, null);
		}
		else {
			b = true;
		}
		// A single hit opens its detail screen; any other count goes to the list on screen 9.
		if (poiCategory.size() == 1) {
			ItemDetailScreen.showItem(poiCategory.getItem(0), b, 0);
		}
		else {
			((RouteResultScreen)Lightpilot.getScreen(9)).showData(poiCategory);
			Lightpilot.navigateTo(9, b);
		}
	}

	@Override
	public void onEnter() {
		// The country list is rebuilt when entries are already loaded or the local search check
		// fails, while the city list is reloaded on every entry.
		if (CountryEntry.visibleEntries != null || !FavouritesScreen.checkLocalSearch()) {
			this.refreshCountries();
		}
		this.refreshPlaces();
	}

	private void refreshCountries() {
		final boolean wasVisible = this.country.visible;
		CountryEntry.populateList(this.country);
		// populateList can hide or show the country field, which shifts every row below it, so the
		// layout is redone only on that change.
		if (wasVisible != this.country.visible) {
			this.updateLayout();
		}
		if (this.firstShow) {
			this.refreshPlaces();
			this.firstShow = false;
		}
	}

	private void refreshPlaces() {
		final Object value = this.country.getValue();
		if (value != null && value instanceof CountryEntry) {
			final Enumeration<String> elements = ((CountryEntry)value).history.elements();
			final Vector<String> vector = new Vector<String>();
			// The city options always begin with the blank entry and the current-position entry,
			// then the country's history in order; a selection reports command 166.
			vector.addElement("");
			vector.addElement("Ma position actuelle");
			while (elements.hasMoreElements()) {
				vector.addElement(elements.nextElement());
			}
			this.city.setOptions(vector, -1, (short)166);
		}
		this.focusWidget(this.city);
	}

	@Override
	public void paint(final Graphics graphics) {
		// The menu icon follows the kind of the focused widget, so it is updated on every paint.
		this.menuIconType = this.getFocusedWidget().getKind();
		super.paint(graphics);
	}

	public String getCountry() {
		return ((CountryEntry)this.country.getValue()).code;
	}
}
