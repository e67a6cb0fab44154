/*
 * Form that takes a longitude and a latitude as free text and sends them to the server as a
 * coordinate lookup. The constructor builds two sunken choice fields and a search button.
 * updateLayout places them each time the layout is computed, and handleCommand reacts to exit (0),
 * search (18) and clear (19). The button and the menu entry both issue code 18. A filled-in pair
 * goes to ServerRequest.coordRequest with this screen as receiver, and sendPacket later opens the
 * returned point as a place detail with the replace flag set.
 */
package se.pridatra.lp.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.Place;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.ChoiceField;

public class PositionSearchScreen extends BaseForm {

	private ChoiceField longitudeField = null;
	private ChoiceField latitudeField = null;

	private Button searchButton;

	public PositionSearchScreen(PaintCanvas parent) {
		super(parent, 7, 35);
		scrollable = true;
		
		// Add text fields
		String longitudeLabel = "Longitude";
		String latitudeLabel = "Latitude";
		longitudeField = ChoiceField.create(this, longitudeLabel, true, ChoiceField.STYLE_SUNKEN);
		// The hints show the expected entry format: hemisphere letter, whole degrees, then decimal
		// minutes.
		longitudeField.hint = "Exemple: E 11 57.740";
		addWidget(longitudeField);
		latitudeField = ChoiceField.create(this, latitudeLabel, true, ChoiceField.STYLE_SUNKEN);
		latitudeField.hint = "Exemple: N 57 42.223";
		addWidget(latitudeField);

		// Add search button
		searchButton = new Button(this, "Chercher", (short)18);
		addWidget(searchButton);

		setTitleAndIcon("Chercher position", "findPosition_28x28");
		setFocusIndex(0);
	}

	public Vector getMenuItems() {
		Vector items = new Vector();

		items.addElement(new SearchCommand("Chercher", (short)18));
		items.addElement(new SearchCommand("Effacer", (short)19));
		return items;
	}

	public boolean updateLayout() {
		int width = getWidth();
		int tfWidth = width - 20;
		// One plain-font line plus 10 pixels is left free above the first field.
		int y = contentTop + Theme.plainFont.lineHeight + 10;

		// Set text field bounds
		longitudeField.setBounds(10, y, tfWidth, Theme.lineHeight);
		// Skips past the first field plus one plain-font line, one small-font line and 8 pixels
		// before the second field.
		y += Theme.lineHeight + Theme.plainFont.lineHeight + Theme.smallFont.lineHeight + 5 + 3;
		latitudeField.setBounds(10, y, tfWidth, Theme.lineHeight);
		y += Theme.lineHeight + Theme.smallFont.lineHeight + 5;

		// Set button bounds
		int maxWidth = width / 3;
		int buttonWidth = searchButton.getPreferredWidth(maxWidth);
		// The button is pushed down to at least this line, unless the fields already reach below
		// it. Example: height 320, bottomOffset 40, lineHeight 30 gives minY = 200.
		int minY = height - bottomOffset - Theme.lineHeight - 50;
		y = Math.max(minY, y);
		// Scrolling is on only when the button's bottom plus 5 pixels passes the form height.
		scrollable = y + Theme.lineHeight + 5 > height;
		// Reset to -1 on each layout, and set to a real value below only when the button runs past
		// the visible area.
		contentHeight = -1;
		searchButton.setBounds((width - buttonWidth) / 2, y, buttonWidth, Theme.lineHeight);
		int bottomY = searchButton.top + searchButton.height + 10;
		// A 10-pixel margin under the button must also fit above bottomOffset, or the form becomes
		// scrollable with contentHeight set to that bottom.
		if (bottomY > height - bottomOffset) {
			scrollable = true;
			contentHeight = bottomY;
		}

		return true;
	}

	public void handleCommand(short commandCode) {
		switch (commandCode) {
			case 0 : // exit
				// While an overlay is open, exit only closes it and keeps this screen.
				if (overlay != null) {
					// command is handled by menu object
					overlay = null;
					repaint(false);
				} else {
					// handleBack gets the first chance, and the screen is popped only when it
					// returns false.
					if (!handleBack()) {
						Lightpilot.popScreen();
					}
				}
				break;
			case 18 : { // search
				// Trimming makes a field holding only spaces count as empty.
				String longitude = longitudeField.getText().trim();
				String latitude = latitudeField.getText().trim();
				// Only emptiness is checked here, and the trimmed text is passed on as typed.
				if (longitude.length() == 0 || latitude.length() == 0) {
					Lightpilot.showAlert("Information", "Format de position non reconnu.", null);
				} else {
					Lightpilot.showDataDialog("Trouver une position", ServerRequest.coordRequest(longitude, latitude, this));
				}
				break;
			}
			case 19 : // clear
				longitudeField.setValue("");
				latitudeField.setValue("");
				repaint(false);
				break;
		} // switch
	}

	public void sendPacket(ServerRequest request, int resultCode, Object resultData) {
		boolean replaceScreen = true;
		// The result is cast to GeoPoint and wrapped in a Place of type 3 for display.
		ItemDetailScreen.showItem(new Place((byte)3, "Position sur carte", null, (GeoPoint)resultData), replaceScreen, 0);
	}
	
	public void paint(Graphics g) {
		// The menu icon follows the kind of the focused widget on every repaint.
		menuIconType = getFocusedWidget().getKind();
		super.paint(g);
	}

	/**
	 * Runs on each entry, so focus always returns to the longitude field.
	 */
	public void onEnter() {
		// Set focus to first field
		focusWidget(longitudeField);
	}
}
