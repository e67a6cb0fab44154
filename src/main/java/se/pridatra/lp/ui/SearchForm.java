/*
 * Runs a person or company directory search. setSearchKind picks the kind and opens screen 11;
 * onEnter fills the country and city choices, then replays command 75 to apply the country, which
 * sets selectedPlace, field labels and layout. Command 18 checks the fields and leads to command
 * 162, which sends a server request with the country code, name and place. sendPacket routes the
 * reply to a route view, a result list, a detail screen or an alert.
 */
package se.pridatra.lp.ui;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.CountryEntry;
import se.pridatra.lp.util.MapSymbol;
import se.pridatra.lp.util.Place;
import se.pridatra.lp.util.ScreenUtil;
import se.pridatra.lp.util.SearchResult;
import se.pridatra.lp.util.TextPanel;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.ChoiceField;
import se.pridatra.lp.widget.PinField;
import se.pridatra.lp.widget.ScrollableContentField;

public class SearchForm extends BaseForm implements Runnable {

	/** 0 = person search, otherwise company search */
	private int searchKind = -1;

	/**
	 * Icon set for the chosen country and kind; supplies header styling, field labels and the
	 * order sent with a search. Null until a country is applied.
	 */
	private MapSymbol selectedPlace = null;

	private ChoiceField countryField = null;
	private ChoiceField nameField = null;
	private ChoiceField cityField = null;

	private ScrollableContentField callNotice = null;
	private boolean hasPending = false;

	private Button searchButton;

	/**
	 * The kind is stored before navigating so the form reads it when shown; the country list is
	 * prepared only if not yet loaded.
	 */
	public static void setSearchKind(int kind) {
		SearchForm form = (SearchForm) Lightpilot.getScreen(11);
		form.searchKind = kind;

		Lightpilot.navigateTo(11, false);

		if (CountryEntry.visibleEntries == null) {
			FavouritesScreen.checkLocalSearch();
		}
	}

	public static boolean hasPersonSearch() {
		return CountryEntry.hasLeftIcons;
	}

	public static boolean hasCompanySearch() {
		return CountryEntry.hasRightIcons;
	}

	/**
	 * The country field and call notice start hidden; onEnter and command 75 decide their
	 * visibility.
	 */
	public SearchForm(PaintCanvas canvas) {
		super(canvas, 7, 11);

		countryField = new ChoiceField(this, "Pays", true);
		countryField.visible = false;
		addWidget(countryField);

		nameField = ChoiceField.create(this, "Nom", true, ChoiceField.STYLE_PLAIN);
		cityField = ChoiceField.create(this, "Nom", true, ChoiceField.STYLE_PLAIN);
		if (nameField instanceof PinField) {
			((PinField) nameField).showsText = true;
		}
		addWidget(nameField);
		addWidget(cityField);

		callNotice = new ScrollableContentField(this);
		callNotice.visible = false;
		addWidget(callNotice);

		searchButton = new Button(this, "Chercher", (short) 18);
		addWidget(searchButton);
	}

	/**
	 * Stacks widgets down from below the header with 10-pixel side margins, adding a small line
	 * when a field has a hint. The button sits 50 pixels above the bottom area or 10 under the
	 * city field, whichever is lower, and the form scrolls once the button bottom plus 10 passes
	 * the visible height.
	 */
	public boolean updateLayout() {
		int width = getWidth();
		int topWidgetY = contentTop + 10 + Theme.plainFont.lineHeight;

		int fullWidth = width - 10 - 10;
		if (countryField.visible) {
			countryField.setBounds(10, topWidgetY, fullWidth, Theme.lineHeight);
			topWidgetY += Theme.lineHeight + Theme.plainFont.lineHeight + 5 + 3;
		}

		nameField.setBounds(10, topWidgetY, fullWidth, Theme.lineHeight);
		topWidgetY += Theme.lineHeight + Theme.plainFont.lineHeight + 5 + 3;
		if (nameField.hint != null) topWidgetY += Theme.smallFont.lineHeight;

		cityField.setBounds(10, topWidgetY, fullWidth, Theme.lineHeight);
		topWidgetY += Theme.lineHeight + 5;
		if (cityField.hint != null) topWidgetY += Theme.smallFont.lineHeight;

		int buttonWidth = searchButton.getPreferredWidth(width / 3), buttonY;
		buttonY = Math.max(height - Theme.lineHeight - 50 - bottomOffset,
				cityField.top + cityField.height + (cityField.hint == null ? 0 : Theme.smallFont.lineHeight) + 10);
		topWidgetY = buttonY + Theme.lineHeight + 10;
		searchButton.setBounds((width - buttonWidth) / 2, buttonY, buttonWidth, Theme.lineHeight);

		contentHeight = topWidgetY;
		scrollable = topWidgetY > height - bottomOffset;

		// The notice fills the space from below the image under the country field to 5 pixels
		// above the button.
		if (callNotice.visible) {
			int y1 = countryField.top + countryField.height;
			Image img = ScreenUtil.getImage("/telegate.png");
			int textTop = y1 + img.getHeight() + 10;
			callNotice.setContent(new TextPanel("Appel au 0100000000 - 0.96 EUR TTC par minute depuis un fixe hors dégroupage total. Plus d'informations sur notre site web www.annuaire.example",
					Theme.plainFont, width - 5 - Theme.scrollbarWidth - 2), false);
			callNotice.setBounds(0, textTop, width, buttonY - textTop - 5);
		}
		return true;
	}

	/**
	 * City choices are first filled from the country held before; command 75 refills them for the
	 * new one. The preselected country is the last whose code matches the saved language, else the
	 * first.
	 */
	public void onEnter() {
		fillCityChoices();
		Vector availableCountries = CountryEntry.listByIcon(searchKind == 0);
		if (availableCountries != null) {
			int initialIndex = 0;
			for (int i = 0; i < availableCountries.size(); i++) {
				if (((CountryEntry) availableCountries.elementAt(i)).code.equals(Settings.voiceLanguage))
					initialIndex = i;
			}
			countryField.visible = availableCountries.size() > 1;
			countryField.setOptions(availableCountries, initialIndex, (short) 26);
		}

		handleCommand((short) 75);

		focusWidget(nameField.visible ? nameField : countryField);
	}

	/**
	 * Empty entry, current-position entry, then the country's history in order; unchanged unless
	 * the field holds a CountryEntry.
	 */
	private void fillCityChoices() {
		Object country = countryField.getValue();
		if (country == null || !(country instanceof CountryEntry)) return;

		Enumeration entries = ((CountryEntry) country).history.elements();
		Vector cityList = new Vector();
		cityList.addElement("");
		cityList.addElement("Ma position actuelle");
		while (entries.hasMoreElements())
			cityList.addElement(entries.nextElement());
		cityField.setOptions(cityList, -1, (short) 1);
	}

	/**
	 * Place colours replace the defaults only when not -1, and the badge sits with its bottom 5
	 * pixels above contentTop, in the space command 75 added.
	 */
	public void paintHeader(Graphics g, int backgroundColor, int gradientColor, int textColor, Image symbol) {
		if (selectedPlace != null) {
			if (selectedPlace.backgroundColor != -1) {
				backgroundColor = selectedPlace.backgroundColor;
				gradientColor = selectedPlace.backgroundColor;
			}
			if (selectedPlace.textColor != -1) textColor = selectedPlace.textColor;
			Image img = selectedPlace.icon != null ? selectedPlace.icon : symbol;
			super.paintHeader(g, backgroundColor, gradientColor, textColor, img);
			if (selectedPlace.badge != null) {
				int imgY = contentTop - 5;
				g.drawImage(selectedPlace.badge, 10, imgY, Graphics.BOTTOM | Graphics.LEFT);
			}
		} else {
			super.paintHeader(g, backgroundColor, gradientColor, textColor, symbol);
		}
	}

	public void paint(Graphics g) {
		int width = getWidth();
		if (!cityField.visible) {
			int y = countryField.top + countryField.height;
			Image img = ScreenUtil.getImage("/telegate.png");
			g.drawImage(img, width / 2, y + 5 - scrollOffset, Graphics.TOP | Graphics.HCENTER);
		}

		menuIconType = getFocusedWidget().getKind();
		super.paint(g);
	}

	private boolean isSimpleName(String test) {
		if (test != null) {
			return test.indexOf("*") == -1 && test.indexOf("?") == -1;
		}
		return true;
	}

	public void handleCommand(short command) {
		switch (command) {
		// Back first closes an open dropdown, then lets handleBack act before popping the screen.
		case 0:
			// close an open dropdown first
			if (overlay != null) {
				overlay = null;
				repaint(false);
				break;
			}
			if (!handleBack())
				Lightpilot.popScreen();
			break;
		case 18:
			// Proceeds only when checkSelection is false for both fields. The current-position
			// entry without a recent fix asks first, its OK sending 162.
			if (!countryField.checkSelection() && !cityField.checkSelection()) {
				if (cityField.getText().equals("Ma position actuelle")
						&& !ScreenUtil.isPositionRecent()) {
					Lightpilot.showDialog(new QuestionDialog("Information", "Aucune position GPS disponible.\n\n"
							+ "La recherche est effectuée à proximité de votre dernière position connue.",
							"OK", "Annuler", this, (short) 162, (short) 7, (short) 7, null));
					break;
				}
				handleCommand((short) 162);
				break;
			}
			return;
		case 19:
			nameField.setValue("");
			cityField.setValue("");
			repaint(false);
			break;
		case 24:
			try {
				((MIDlet) Lightpilot.instance).platformRequest("tel:0100000000");
			} catch (Exception ex) {
				Lightpilot.logError("call", ex);
			}
			break;
		case 26:
		// Picks the right or left icon by kind, saves the country code only when it changed,
		// resets the city to its empty entry and relabels the fields. Only 26 repaints here.
		case 75: {
			int searchId = searchKind == 0 ? 1 : 0;
			Object value = countryField.getValue();
			if (value != null && value instanceof CountryEntry) {
				CountryEntry selectedCountry = (CountryEntry) countryField.getValue();
				selectedPlace = selectedCountry == null ? null
						: searchId == 0 ? selectedCountry.rightIcon : selectedCountry.leftIcon;
				if (!Settings.voiceLanguage.equals(selectedCountry.code)) {
					Settings.voiceLanguage = selectedCountry.code;
					Lightpilot.saveSettings();
				}
				nameField.hint = searchId != 0 ? "x" : "x";
				nameField.hint = nameField.hint.length() > 1 ? nameField.hint : null;
				cityField.hint = searchId != 0 ? "x" : "x";
				cityField.hint = cityField.hint.length() > 1 ? cityField.hint : null;
				nameField.visible = true;
				cityField.visible = true;
				fillCityChoices();
				cityField.selectIndex(0);
				if (nameField.visible) {
					searchButton.setLabel("Chercher");
					searchButton.setCommand((short) 18);
				} else {
					searchButton.setLabel("Appeler");
					searchButton.setCommand((short) 24);
				}
				nameField.label = selectedPlace.url;
				cityField.label = selectedPlace.name;
				if (nameField.visible) {
					callNotice.visible = false;
				} else {
					callNotice.visible = true;
				}
			}
			if (searchKind == 0) {
				setTitleAndIcon("Chercher personne", "findPerson_28x28");
			} else {
				setTitleAndIcon("Chercher entreprise", "findCompany_28x28");
			}
			// Makes room for the badge paintHeader draws above the content.
			if (selectedPlace != null && selectedPlace.badge != null) {
				contentTop += selectedPlace.badge.getHeight() + 5;
			}
			updateLayout();
			if (command == 26) {
				repaint(false);
			}
			break;
		}
		case 43:
			Lightpilot.showPopup(nameField, (short) 43, "Entrez le numéro de téléphone",
					ChoiceField.STYLE_LIST, 20, "OK", null, "");
			break;
		case 134:
			onEnter();
			repaint(false);
			break;
		case 135:
			Lightpilot.popScreen();
			break;
		case 162: {
			String code = ((CountryEntry) countryField.getValue()).code;
			String person = nameField.getText().trim();
			String at = cityField.getText().trim();
			boolean simpleAt = isSimpleName(at);
			// Replaced by a marker with latitude and longitude in E5 units, which always counts as
			// simple.
			if (cityField.getText().equals("Ma position actuelle")) {
				at = "__myCurrentLocation,"
						+ Lightpilot.gpsReceiver.position.getLatE5() + ","
						+ Lightpilot.gpsReceiver.position.getLonE5();
				simpleAt = true;
			}
			// "+4612345" loses three characters and gains a 0, giving "012345".
			if (person.startsWith("+4")) {
				// make number dialable
				person = "0" + person.substring(3);
			}

			// An empty name or a place with * or ? alerts instead of sending.
			if (person.length() == 0) {
				Lightpilot.showAlert("Information", "Veuillez saisir un nom valide.", null);
			} else if (!simpleAt) {
				Lightpilot.showAlert("Information", "Entrez un nom de ville valide.", null);
			} else {
				ServerRequest request = ServerRequest.ywpRequest(
						new SearchResult(code, person, at, searchKind, selectedPlace.order), 0, this);
				Lightpilot.showDataDialog(
						searchKind == 0 ? "Trouver une personne" : "Trouver une entreprise",
						request);
			}
			break;
		}
		default:
			super.handleCommand(command);
		}
	}

	/**
	 * The phone-entry command appears only when the selected place is marked visible.
	 */
	public Vector getMenuItems() {
		Vector commands = new Vector();
		if (nameField.visible) {
			commands.addElement(new SearchCommand("Chercher", (short) 18));
			commands.addElement(new SearchCommand("Effacer", (short) 19));
			if (selectedPlace != null && selectedPlace.visible)
				commands.addElement(new SearchCommand("Entrez le numéro de téléphone", (short) 43));
		} else {
			commands.addElement(new SearchCommand("Appeler", (short) 24));
		}
		return commands;
	}

	public void run() {
	}

	/**
	 * With items present, the type follows the first item's kind. Replies with steps go to screen
	 * 12; otherwise none alerts, one loads the list on screen 9 and opens its detail, and several
	 * navigate to that list. A summary shows as an alert, and navigateTo then gets false.
	 */
	public void sendPacket(ServerRequest request, int status, Object result) {
		SearchResult sr = (SearchResult) result;
		int count = sr.size();
		if (count > 0 && sr.getItem(0).kind != sr.type)
			sr.type = sr.getItem(0).kind;
		if (sr.steps != null) {
			((RouteResultScreen) Lightpilot.getScreen(12)).showRouteData(sr);
			if (sr.summary != null) {
				Lightpilot.showAlert("Information", sr.summary, null);
				Lightpilot.navigateTo(12, false);
			} else {
				Lightpilot.navigateTo(12, true);
			}
		} else if (count == 0) {
			Lightpilot.showAlert("Information",
					sr.type == 0 ? "Aucun résultat trouvé." : "Aucune entreprise trouvée.", null);
		} else {
			((RouteResultScreen) Lightpilot.getScreen(9)).showData(sr);
			if (count == 1) {
				ItemDetailScreen.showItem(sr.getItem(0), true, 0);
				if (sr.summary != null) {
					Lightpilot.showAlert("Information", sr.summary, null);
				}
			} else if (sr.summary != null) {
				Lightpilot.showAlert("Information", sr.summary, null);
				Lightpilot.navigateTo(9, false);
			} else {
				Lightpilot.navigateTo(9, true);
			}
		}
	}

	public void onPlaceSelected(Place place) {
		nameField.setValue(place.phone);
	}

	public String selectedCode() {
		Object selected = countryField.getValue();
		return selected == null ? null : ((CountryEntry) selected).code;
	}
}
