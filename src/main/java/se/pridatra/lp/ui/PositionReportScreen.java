/*
 * Edits the position report interval and PIN held in Settings. onEnter maps the stored interval in
 * milliseconds onto five choices and fills the PIN field, defaulting to 0000. save maps the choice
 * back, stores both values and saves settings. When reporting is turned off and the PIN changed,
 * save also sends a position report request, whose reply closes the data dialog in sendPacket.
 * Leaving with unsaved changes asks for confirmation first.
 */
package se.pridatra.lp.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.TextPanel;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.ChoiceField;
import se.pridatra.lp.widget.PinField;

/**
 * Allows changing the setting for the position report interval and the PIN code.
 */

public class PositionReportScreen extends BaseForm {

	private ChoiceField intervalField;
	private ChoiceField pinField;
	private TextPanel messageText;

	/**
	 * Choice index set by onEnter, compared with the field's current selection by hasChanges.
	 */
	private int selectedInterval = 0;
	public String message = null;				// text in multiple lines (will have no input)
	private Button saveButton;



	public PositionReportScreen(PaintCanvas canvas) {
		super( canvas, 4, 20 );

		scrollable = true;

		intervalField = new ChoiceField( this, "Intervallede report", true );
		addWidget( intervalField );

		pinField = ChoiceField.create( this, "Code PIN", true, ChoiceField.STYLE_TOGGLE );
		if (pinField instanceof PinField) ((PinField)pinField).showsText =  false;
		addWidget( pinField );

		saveButton = new Button( this, "Enregistrer", (short) 8 );
		addWidget( saveButton );

		setTitleAndIcon( "Report de positions", "settingsGps_28x28" );
		setFocusIndex( 0 );
	}

	/**
	 * Adjust size and positions for all child widgets.
	 */
	public boolean updateLayout() {
		int formWidth = getWidth();
		int iw = formWidth - 20;
		int y = contentTop + 10 + Theme.plainFont.lineHeight;

		/** Message to user */
		messageText = new TextPanel(message == null ? "" : message, Theme.plainFont, formWidth - 10 );
		y += messageText.getTotalHeight() + 5;

		intervalField.setBounds( 10, y, iw, Theme.lineHeight );
		y += Theme.lineHeight + Theme.plainFont.lineHeight + 5 + 3;

		pinField.setBounds( 10, y, iw, Theme.lineHeight );
		y += Theme.lineHeight + 5;

		int bw = saveButton.getPreferredWidth( formWidth / 3 );
		// The save button is kept near the bottom but moved below the fields when they reach
		// further down.
		y =  Math.max( height - Theme.lineHeight - 50, y );
		saveButton.setBounds( (formWidth - bw) / 2, y, bw, Theme.lineHeight );
		contentHeight = y + Theme.lineHeight + 10;
		return true;
	}

	public void handleCommand( short cmd ) {
		switch (cmd) {
			case 0:
				if (overlay != null) {
					overlay = null;
					repaint( false );
					break;
				}
				// With changes, a dialog asks before discarding them; its Yes sends command 105,
				// which leaves the screen.
				if (!handleBack()) {
					if (hasChanges()) {
						String msg = "Vous n'avez pas sauvegard\u00e9 vos modifications.\nSouhaitez-vous abandonn\u00e9 ces modifications ?";
						Lightpilot.showDialog( new QuestionDialog("Information", msg, "Oui",
								"Non", this, (short) 105, (short) -1, (short) -1, null ));
					}
					else
						Lightpilot.popScreen();
				}
				break;

			case 105:
				Lightpilot.popScreen();
				break;

			case 8:
				// While an overlay is open, save only closes the overlay.
				if (overlay != null) {
					overlay = null;
					repaint( false );
					break;
				}
				save();
				Lightpilot.popScreen();
				break;
		}
	 }

	public void onEnter() {
		long interval = Settings.reportInterval;
		Vector options = new Vector();
		options.addElement( "Pas de report" );
		options.addElement( "30 sec." );
		options.addElement( "1 mn" );
		options.addElement( "5 mn" );
		options.addElement( "15 mn" );

		selectedInterval = 0;
		// The thresholds sit between the saved values, so each stored value maps back to its
		// choice: 30000 gives 1, 300000 gives 3, 900000 gives 4, and Long.MAX_VALUE (no report)
		// falls through to 0.
		if (interval < 45000) selectedInterval = 1;
		else if (interval < 120000) selectedInterval = 2;
		else if (interval < 600000) selectedInterval = 3;
		else if (interval < 3600000) selectedInterval = 4;

		intervalField.setOptions( options, selectedInterval, (short) 1 );
		pinField.setValue( (Settings.reportPin == null) ? "0000" : Settings.reportPin );
		updateLayout();
	}

	private boolean hasChanges() {
		// A null stored PIN counts as 0000, matching what onEnter puts in the field.
		return (selectedInterval != intervalField.getSelectedIndex() ||
				!pinField.getText().trim().equals( (Settings.reportPin == null) ? "0000" : Settings.reportPin ));
	}

	private void save() {
		boolean confirmChange = false;

		String newPin = pinField.getText().trim();
		switch (intervalField.getSelectedIndex()) {
			case 0:	// no report
				Settings.reportInterval = Long.MAX_VALUE;
				// Only turning reporting off with a different PIN triggers the server request
				// below.
				if (!newPin.equals( Settings.reportPin )) confirmChange = true;
				break;
			case 1: // 30 sec
				Settings.reportInterval = 30000;
				break;
			case 2: // 1 mn
				Settings.reportInterval = 60000;
				break;
			case 3: // 5 mn
				Settings.reportInterval = 300000;
				break;
			case 4: // 15 mn
				Settings.reportInterval = 900000;
				break;
		}
		Settings.reportPin = newPin;
		Lightpilot.saveSettings();
		if (confirmChange) {
			Lightpilot.showDataDialog( "Donn\u00e9es en cours", ServerRequest.reportPositionRequest( (Vector) null, this ) );
		}
	}

	public void paint( Graphics g ) {
       g.setColor( Palette.palette[ 3 ] );
       messageText.paintItems( g, 5, contentTop + 5 - scrollOffset );
       super.paint( g );
	}

	/** @see se.pridatra.lp.com.CommandSink */
	public void sendPacket( ServerRequest request, int commandId, Object result ) {
		// The reply's content is ignored; it only closes the data dialog.
		Lightpilot.dismissDialog();
	}
}
