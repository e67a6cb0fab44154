package se.pridatra.lp.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.Position;
import se.pridatra.lp.util.ResultItem;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.TextInput;

public class PositionSearchScreen extends Screen {

	private TextInput longitudeField = null;
	private TextInput latitudeField = null;

	private Button searchButton;

	public PositionSearchScreen(ScreenHost parent) {
		super(parent, 7, 35);
		scrollable = true;
		
		// Add text fields
		String longitudeLabel = "Longitude";
		String latitudeLabel = "Latitude";
		longitudeField = TextInput.create(this, longitudeLabel, true, TextInput.STYLE_SUNKEN);
		longitudeField.hint = "Exemple: E 11 57.740";
		addWidget(longitudeField);
		latitudeField = TextInput.create(this, latitudeLabel, true, TextInput.STYLE_SUNKEN);
		latitudeField.hint = "Exemple: N 57 42.223";
		addWidget(latitudeField);

		// Add search button
		searchButton = new Button(this, "Chercher", (short)18);
		addWidget(searchButton);

		setTitleAndIcon("Chercher position", "findPosition_28x28");
		setFocusIndex(0);
	}

	public Vector buildMenuItems() {
		Vector items = new Vector();

		items.addElement(new SearchCommand("Chercher", (short)18));
		items.addElement(new SearchCommand("Effacer", (short)19));
		return items;
	}

	public boolean updateLayout() {
		int width = getWidth();
		int tfWidth = width - 20;
		int y = contentTop + Theme.fieldLabelFont.height + 10;

		// Set text field bounds
		longitudeField.setBounds(10, y, tfWidth, Theme.textFieldHeight);
		y += Theme.textFieldHeight + Theme.fieldLabelFont.height + Theme.labelFont.height + 5 + 3;
		latitudeField.setBounds(10, y, tfWidth, Theme.textFieldHeight);
		y += Theme.textFieldHeight + Theme.labelFont.height + 5;

		// Set button bounds
		int maxWidth = width / 3;
		int buttonWidth = searchButton.measureWidth(maxWidth);
		int minY = screenHeight - bottomBarHeight - Theme.buttonHeight - 50;
		y = Math.max(minY, y);
		scrollable = y + Theme.buttonHeight + 5 > screenHeight;
		contentHeight = -1;
		searchButton.setBounds((width - buttonWidth) / 2, y, buttonWidth, Theme.buttonHeight);
		int bottomY = searchButton.y + searchButton.height + 10;
		if (bottomY > screenHeight - bottomBarHeight) {
			scrollable = true;
			contentHeight = bottomY;
		}

		return true;
	}

	public void handleCommand(short commandCode) {
		switch (commandCode) {
			case 0 : // exit
				if (menu != null) {
					// command is handled by menu object
					menu = null;
					refresh(false);
				} else {
					if (!handleBack()) {
						Lightpilot.popScreen();
					}
				}
				break;
			case 18 : { // search
				String longitude = longitudeField.getText().trim();
				String latitude = latitudeField.getText().trim();
				if (longitude.length() == 0 || latitude.length() == 0) {
					Lightpilot.showAlert("Information", "Format de position non reconnu.", null);
				} else {
					Lightpilot.showDataDialog("Trouver une position", ServerRequest.coordRequest(longitude, latitude, this));
				}
				break;
			}
			case 19 : // clear
				longitudeField.setText("");
				latitudeField.setText("");
				refresh(false);
				break;
		} // switch
	}

	public void onResult(ServerRequest request, int resultCode, Object resultData) {
		boolean replaceScreen = true;
		ItemDetailScreen.showItem(new ResultItem((byte)3, "Position sur carte", null, (Position)resultData), replaceScreen, 0);
	}
	
	public void paint(Graphics g) {
		inputMode = getFocused().getInputMode();
		super.paint(g);
	}

	public void onEnter() {
		// Set focus to first field
		setFocus(longitudeField);
	}
}
