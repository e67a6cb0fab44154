/*
 * Drives the shared license screen (screen 14) through an internet connection check, license key
 * entry, a free-trial offer and a standalone connection test, choosing what to show through
 * screenMode and the visibility of its fields and buttons. The static entry points fetch the
 * instance from Lightpilot, set mode, title, message and a working copy of the saved transport
 * settings, then dispatch a command to handleCommand. Commands 57 and 101 send a connection-check
 * request. Failures arriving in send are retried over other transports by toggleTransport.
 * sendPacket then saves the transport that worked and moves on to key entry (command 79), or
 * chains the info, activation and terms popups after a registration result. updateLayout must run
 * after any visibility or label change, because it places every widget from the bottom up.
 */
package se.pridatra.lp.ui;

import java.io.IOException;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.ScreenUtil;
import se.pridatra.lp.util.TextPanel;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.ChoiceField;
import se.pridatra.lp.widget.ScrollableContentField;

public class LicenseScreen extends BaseForm {
	/**
	 * Shared trial length; command 79 offers the trial button only when this is above zero and no
	 * valid key is stored.
	 */
	public static int trialDays = 0;

	private ScrollableContentField messagePanel = null;

	// Screen-mode: 0 internet check, 1/2 registration result, 3 connection test
	public String title = null;
	/**
	 * Must be non-null for updateLayout to size and fill the message panel.
	 */
	public String message = null;
	/**
	 * Also decides the registration flow: mode 0 adds the terms dialog and pops this screen, mode
	 * 1 prepends an info popup holding message, and mode 3 ends with a success alert instead of
	 * key entry.
	 */
	public int screenMode = 0;

	// Transport settings for Connection panel
	private boolean useAltTransport = false;
	/**
	 * Working copies of Settings.lockKeys and Settings.textSize; toggleTransport varies them
	 * between retries and sendPacket writes them back on success. A transportType of 1 is logged
	 * as "sock", anything else as "http".
	 */
	private int transportType = 0;

	// Registration key entry
	private ChoiceField countryField = null;
	private ChoiceField operatorField = null;
	private ChoiceField keyField = null;
	private Button trialButton = null;
	private Button submitButton = null;
	/**
	 * When true, the quit command pops this screen instead of forwarding command 37 to screen 0.
	 */
	private boolean popOnBack = false;
	private int stage = 0;

	public static void showInternetCheck(boolean checkRequired, boolean pushScreen) {
		LicenseScreen scr = (LicenseScreen)Lightpilot.getScreen(14);

		scr.screenMode = 0;
		scr.useAltTransport = Settings.lockKeys;
		scr.transportType = Settings.textSize;
		scr.title = "Bienvenue dans Wisepilot";
		scr.message = "Des réglages Internet corrects sont requis pour utiliser Wisepilot.\n\nValidation des réglages Internet......";
		scr.popOnBack = checkRequired;
		// Hides every entry widget so only the progress message is laid out.
		scr.commands = new SearchCommand[3];
		scr.countryField.visible = false;
		scr.operatorField.visible = false;
		scr.keyField.visible = false;
		scr.trialButton.visible = false;
		scr.submitButton.visible = false;
		scr.updateLayout();
		scr.repaint(false);
		Lightpilot.navigateTo(14, pushScreen);

		// Only when no language download is offered, hands command 57 (the silent connection
		// check) to the app controller with a 1500 ms value, then runs command 99 here.
		if (!LanguageDownloadPrompt.offerLanguageDownload(scr)) {
			Lightpilot.appController.schedule(1500L, (short)57, scr);
			scr.handleCommand((short)99);
		}
	}

	/**
	 * OK sends 47 back to screen 14, which records acceptance and saves settings, while cancel and
	 * default send 37. QuestionDialog also routes cancel or back on an okCommand of 47 straight to
	 * screen 0, and back is disabled here, so the terms cannot simply be dismissed. The given
	 * parent becomes the next popup shown after acceptance.
	 */
	public static FormScreen createTermsDialog(String message, FormScreen parent) {
		QuestionDialog popup = new QuestionDialog("Bienvenue", message, 
				"Accepter les termes",
				"Quitter", 
				Lightpilot.getScreen(14), (short)47, 
				(short)37, (short)37, parent);
		popup.repaint(false);
		popup.dismissOnBack = false;
		popup.popOnBack = false;
		return popup;
	}

	public static void showRegistrationResult(String key, String message) {
		LicenseScreen licScr = (LicenseScreen)Lightpilot.getScreen(14);
		// A null message gives mode 2; a non-null one gives mode 1, so sendPacket later shows that
		// message as an "Information" popup.
		licScr.screenMode = (message == null) ? 2 : 1;
		licScr.title = null;
		licScr.message = message;
		licScr.useAltTransport = Settings.lockKeys;
		licScr.transportType = Settings.textSize;
		licScr.keyField.setValue(key);
		// Command 15 validates the key length before any server request is sent.
		licScr.handleCommand((short)15);
	}

	public static void startConnectionTest() {
		LicenseScreen scr = (LicenseScreen)Lightpilot.getScreen(14);
		scr.screenMode = 3;
		((BaseForm) scr).title = "Test com.";
		scr.useAltTransport = Settings.lockKeys;
		scr.transportType = Settings.textSize;
		scr.handleCommand((short)101);
	}

	public LicenseScreen(PaintCanvas imageGen) {
		super(imageGen, 6, 14);
		stage = 0;

		keyField = ChoiceField.create(this, "", false, ChoiceField.STYLE_SUNKEN);
		keyField.visible = false; // Make it visible in next stage
		keyField.hint = "Exemple 57742-49543-NxGjU-BrghE";
		addWidget(keyField);

		messagePanel = new ScrollableContentField(this);
		addWidget(messagePanel);

		countryField = new ChoiceField(this, "Pays", true);
		countryField.visible = false;
		addWidget(countryField);

		operatorField = new ChoiceField(this, "Opérateur", true);
		operatorField.visible = false;
		addWidget(operatorField);

		trialButton = new Button(this, "", (short)0);
		addWidget(trialButton);

		submitButton = new Button(this, "", (short)0);
		addWidget(submitButton);

		// The quit soft key sends command 0, handled in handleCommand.
		setSoftKeys("Quitter", (short)0, null, (short)-1);
	}

	/**
	 * A null trialLabel hides the trial button and leaves its old command and label in place. The
	 * submit button is always shown.
	 */
	private void setButtons(String trialLabel, short trialCommand, String submitLabel, short submitCommand) {
		if (trialLabel != null) {
			trialButton.setCommand(trialCommand);
			trialButton.setLabel(trialLabel);
		}
		trialButton.visible = (trialLabel != null);
		submitButton.setCommand(submitCommand);
		submitButton.setLabel(submitLabel);
		submitButton.visible = true;
		stage = 2;
		updateLayout();
	}

	/**
	 * Places widgets upward from the bottom edge and reserves msgHeight pixels below the message
	 * panel. Example with height 300, bottomOffset 20, lineHeight 20 and both buttons: y is
	 * 280-30-5-25 = 220, msgHeight is 300-20-220+2 = 62, and the buttons sit at 220 and 245.
	 */
	public boolean updateLayout() {
		int y = 0, w = 0, x = 0;
		w = getWidth();
		int secondaryWidth = 8 + Math.max(
								trialButton.visible ? Theme.boldFont.textWidth(trialButton.label) : 0,
								submitButton.visible ? Theme.boldFont.textWidth(submitButton.label) : 0);
		// Buttons share one width: the wider of a third of the screen and the longest visible
		// label plus 8.
		int bw = Math.max(w / 3, secondaryWidth);

		x = (w - bw) / 2;
		y = (height - bottomOffset);

		if (trialButton.visible || submitButton.visible) {
			y -= Theme.lineHeight + 10;
			y -= 5;

			// Subtract spacing between buttons
			if (trialButton.visible && submitButton.visible) {
				y -= Theme.lineHeight + 5;
			}
		}

		int msgHeight = (height - bottomOffset - y) + 2;

		if (trialButton.visible) {
			trialButton.setBounds(x, y, bw, Theme.lineHeight);
			y += Theme.lineHeight + 5;
		}
		if (submitButton.visible) {
			submitButton.setBounds(x, y, bw, Theme.lineHeight);
		}

		// Just use default if both buttons are invisible
		if (!trialButton.visible && !submitButton.visible) {
			// With no buttons the message panel reaches the bottom offset.
			msgHeight = 0;
		}

		if (operatorField.visible) {
			// Each choice field is measured from the bottom: it sits one line plus 5 above the
			// reserved area, and one bold line is added for its label, so the country field lands
			// above the operator field.
			y = msgHeight + (Theme.lineHeight + 5);
			operatorField.setBounds(10, height - y, w - 20, Theme.lineHeight);
			msgHeight = y + Theme.boldFont.lineHeight;
		}
		if (countryField.visible) {
			y = msgHeight + (Theme.lineHeight + 5);
			countryField.setBounds(10, height - y, w - 20, Theme.lineHeight);
			msgHeight = y + Theme.boldFont.lineHeight;
		}

		if (keyField.visible) {
			msgHeight += Theme.lineHeight + 5;
			// Width fits the sample key text plus 10, clamped to the screen width minus 10, and
			// the field is centred at mid-height.
			bw = Math.min(w - 10, Theme.boldFont.textWidth("00000-00000-MMMMM-MMMMM") + 10);
			x = (w - bw) / 2;
			keyField.setBounds(x, height / 2, bw, Theme.lineHeight);
		}

		if (message != null) {
			// Only laid out when message is set; its height takes away the reserved msgHeight and
			// 2 pixels of padding.
			messagePanel.setBounds(0, contentTop + 1, w, height - bottomOffset - contentTop - msgHeight - 2);
			layoutMessage(true);
		}

		return true;
	}

	private void layoutMessage(boolean center) {
		// Rebuilds the text on each layout: a bold title followed by one plain line of spacing
		// when title is set, then the message.
		TextPanel panel = new TextPanel(Theme.plainFont, (getWidth() - 10) - Theme.margin);
		if (title != null) {
			panel.layoutText(title, Theme.boldFont);
			panel.addSpacing(Theme.plainFont.lineHeight);
		}
		panel.layoutText(message, Theme.plainFont);
		messagePanel.setContent(panel, center);
	}

	public boolean handleKeyPress(int keyCode, boolean firstEvent) {
		// Every key not listed is consumed, so only these reach the base handling.
		switch (keyCode) {
		// These keys get the default handling
		case 1:
		case 6:
		case 268435203:
		case 268435204:
		case 268435205:
			return super.handleKeyPress(keyCode, firstEvent);

		// Key 8 runs the first command
		case 8:
			if (commands != null) {
				// Runs whatever command sits first in the commands array; a null array just
				// consumes the key.
				handleCommand(commands[0].actionCode);
			}
			return true;
		}

		return true;
	}

	public void handleCommand(short command) {
		switch (command) {
		case 0:
			if (popOnBack) {
				Lightpilot.popScreen();
			} else {
				// Quitting without popOnBack forwards 37 to screen 0, the same route the terms
				// dialog's Quit takes.
				handleCommand((short)37);
			}
			break;
			
		case 37:
			Lightpilot.getScreen(0).handleCommand((short)37);
			break;
			
		case 62:
			Lightpilot.getScreen(0).handleCommand((short)62);
			break;

		case 15: {
			String key = ScreenUtil.stripPhoneFormatting(keyField.getText());
			// Any length other than 20 after stripping, including empty, shows the alert without
			// contacting the server.
			if (key.length() != 20) {
				Lightpilot.showAlert("Enregistrement", "Entrez une clé de licence valide.\n\nVérifiez la saisie de la clé avec majuscules/minuscules.", null);
			} else {
				try {
					ServerRequest r = ServerRequest.registerUser(key, this, false);
					// A null request gets the same alert; exceptions are only logged, so the user
					// sees no message.
					if (r == null) {
						Lightpilot.showAlert("Enregistrement", "Entrez une clé de licence valide.\n\nVérifiez la saisie de la clé avec majuscules/minuscules.", null);
					} else {
						Lightpilot.showDataDialog("Données en cours", r);
					}
				} catch (Exception ex) {
					Lightpilot.logError("loader", ex);
				}
			}
			break;

		}
		case 58: {
			// For example, trialDays 14 gives "Essai 14 jours"; choosing "Oui" sends 59 back to
			// this screen.
			String title = ScreenUtil.fillPlaceholder("Essai %1 jours", Integer.toString(trialDays));
			String text = ScreenUtil.fillPlaceholder("Désirez-vous essayer gratuitement Wisepilot pendant %1 jours ?",
					Integer.toString(trialDays));
			QuestionDialog dlg = new QuestionDialog(title, text, "Oui", "Non", this, (short)59,
					(short)-1, (short)-1, null);
			Lightpilot.showDialog(dlg);
			break;
		}
		
		case 59: {
			Settings.units = 1;
			// The server answers with response 21, which sendPacket turns into a registration with
			// the returned key.
			ServerRequest r = ServerRequest.testAccountRequest(this);
			Lightpilot.showDataDialog("Données en cours", r);
			break;
		}

		case 22:
			handleKey(8, false);
			break;

		case 101:
		case 57: {
			Lightpilot.logMessage(new StringBuffer("Test ").append((transportType == 1) ? "sock" : "http").append(useAltTransport ? " alt" : "").toString());
			ServerRequest cr = ServerRequest.comCheckRequest(this, transportType, useAltTransport);
			// Only 101 opens a progress dialog; 57 is the silent variant that send also uses for
			// retries.
			if (command == 101) {
				Lightpilot.showDataDialog("Données en cours", cr);
			}
			break;

		}
		case 47:
			Settings.reverseMap = true;
			Lightpilot.saveSettings();
			break;
			
		case 79:
			title = "Bienvenue dans Wisepilot";
			// Switches to key entry after a successful check, with the submit button sending
			// command 15.
			message = ScreenUtil.fillPlaceholder("Veuillez saisir votre clé d'enregistrement et selectionner", "Envoyer");
			keyField.visible = true;
			// The trial is offered only when no valid key is stored and trialDays is positive;
			// otherwise only "Envoyer" is shown.
			if (!ServerRequest.hasValidKey() && trialDays > 0) {
				String trialTitle = ScreenUtil.fillPlaceholder("Essai %1 jours", Integer.toString(trialDays));
				setButtons(trialTitle, (short)58, "Envoyer", (short)15);
				message += "\n\n" + ScreenUtil.fillPlaceholders("Vous pouvez aussi essayer Wisepilot gratuitement pendant %1 jours en choisissant '%2'.",
						Integer.toString(trialDays), trialTitle);
			} else {
				setButtons(null, (short)0, "Envoyer", (short)15);
			}
			repaint(false);

			// Prefills the key from Lightpilot.title with dashes turned into spaces, or clears it.
			keyField.setValue(Lightpilot.title != null ?
					Lightpilot.title.replace('-', ' ') : "");
			updateLayout();

			repaint(false);
			break;
		}
	}

	public void send(ServerRequest src, int phase, int responseCode, Object data) {
		// Phase 20 with 1000 or 1002 is a failed check. The next transport is tried first; once
		// all are used, normal modes show a retry button (101), while test mode falls through to
		// the error popup below.
		if (phase == 20 && (
				responseCode == 1000 ||
				responseCode == 1002)) {
			if (toggleTransport()) {
				handleCommand((short)57);
				return;
			}
			if (screenMode != 3) {
				title = null;
				message = ScreenUtil.getMessage(1001);
				commands = new SearchCommand[3];
				setButtons(null, (short)0, "Essayer encore", (short)101);
				updateLayout();
				repaint(false);
				Lightpilot.dismissDialog();
				return;
			}
		}
		if (responseCode == 70) {
			Lightpilot.showDialog(new InfoPopup(super.title, (String)data, null));
		} else if (responseCode == 1003) {
			Lightpilot.dismissDialog();
		} else if (responseCode == 60) {

			byte[] stored = Lightpilot.readSetting(257);
			// A missing setting or a single zero byte counts as no stored key.
			boolean keyExists = stored != null && (stored.length != 1 || stored[0] != 0);

			Lightpilot.logMessage("Clear key data");
			try {
				// Each listed setting is overwritten with one zero byte and the favourites are
				// reset; a failure part-way leaves the rest untouched and is ignored.
				byte[] none = new byte[] { 0 };
				Lightpilot.writeSetting(257, none, true);
				Lightpilot.writeSetting(1, none, true);
				Lightpilot.writeSetting(258, none, true);
				Lightpilot.writeSetting(8, none, true);
				Lightpilot.writeSetting(3, none, true);
				((FavouritesScreen)Lightpilot.getScreen(2)).reset();
			} catch (Exception ignore) { }

			if (keyExists) {
				// With a key previously stored, the check restarts with a pushed screen and quit
				// going back to the caller.
				showInternetCheck(false, true);
			} else {
				Lightpilot.showDialog(new InfoPopup(super.title, ScreenUtil.getMessage(responseCode), null));
			}
		} else {
			Lightpilot.showDialog(new InfoPopup(super.title, ScreenUtil.getMessage(responseCode), null));
		}
	}

	/**
	 * Steps through four combinations relative to the saved settings, then gives up. Example with
	 * saved (0, false): (0, false), then (1, false), then (0, true), then (1, true), and the next
	 * call returns false and restores (0, false).
	 */
	private boolean toggleTransport() {
		boolean modified = true;
		if (Settings.textSize == transportType && Settings.lockKeys == useAltTransport) {
			transportType = (transportType == 0) ? 1 : 0;
		} else if (Settings.textSize != transportType && Settings.lockKeys == useAltTransport) {
			transportType = Settings.textSize;
			useAltTransport = !useAltTransport;
		} else if (Settings.textSize == transportType && Settings.lockKeys != useAltTransport) {
			transportType = (transportType == 0) ? 1 : 0;
		} else {
			modified = false;
		}

		// Default to original settings
		if (!modified) {
			transportType = Settings.textSize;
			useAltTransport = Settings.lockKeys;
		}

		return modified;
	}

	public void sendPacket(ServerRequest src, int responseCode, Object data) {
		switch (responseCode) {
		case 21: {
			String key = (String)data;
			try {
				// A key from the test-account request is registered at once; an IOException is
				// only logged.
				Lightpilot.showDataDialog("Données en cours", ServerRequest.registerUser(key, this, false));
			} catch (IOException ex) {
				Lightpilot.logError("Failed to register test account", ex);
			}
			break;
		}

		case 12: {
			// Reads indices 1 and 3 to 7; the other entries are not used here.
			Object[] values = (Object[])data;
			String activationMessage = (String)values[1];
			String firstTitle = (String)values[3];
			String firstMessage = (String)values[4];
			String secondTitle = (String)values[5];
			String secondMessage = (String)values[6];
			String termsMessage = (String)values[7];

			Lightpilot.updateProgress(0, 1);

			// Terms are only shown during the initial check
			if (screenMode != 0) {
				termsMessage = null;
			}

			// Each popup takes the previous one as its parent, so the last built is shown first
			// and the order is: info (mode 1), terms, activation, first, second.
			FormScreen popup = null;
			if (secondMessage != null) {
				popup = new InfoPopup(secondTitle, secondMessage, null);
			}
			if (firstMessage != null) {
				popup = new InfoPopup(firstTitle, firstMessage, popup);
			}

			// Ask for sending the activation SMS
			if (activationMessage != null) {
				String msg = ScreenUtil.fillPlaceholder("Avant de pouvoir utiliser Wisepilot, vous devez activer votre autorisation en envoyant un SMS avec votre code d'activation au %1.", "+15555550100") +
					"\n\n" + "Wisepilot peut envoyer ce SMS pour vous automatiquement. L'autorisez-vous ?";
				popup = new QuestionDialog("Activation de license",
					msg, "OK", "Annuler", Lightpilot.getScreen(0), (short)44,
					(short)-1, (short)-1, popup);
				// The activation dialog's OK sends 44 to screen 0.
				Lightpilot.activationPromptCount = 1;
			}

			// Make sure terms are accepted
			if (termsMessage != null) {
				popup = createTermsDialog(termsMessage, popup);
			}

			if (this.screenMode == 0) {
				// In the initial check, leaves this screen before any popup appears.
				Lightpilot.popScreen();
			} else if (screenMode == 1) {
				popup = new InfoPopup("Information", message, popup);
			}

			if (popup != null) {
				Lightpilot.showDialog(popup);
			} else {
				Lightpilot.dismissDialog();
			}
			
			// Without an activation SMS, request messages now
			if (activationMessage == null) {
				ServerRequest.createMessageRequest();
			}

			((FavouritesScreen)Lightpilot.getScreen(2)).requestData(true, true);
			break;
		}

		case 20:
			// Save the last used connection settings
			if (useAltTransport != Settings.lockKeys ||
					transportType != Settings.textSize) {
				Settings.lockKeys = useAltTransport;
				Settings.textSize = transportType;
				Lightpilot.saveSettings();
			}
			// Show OK message if it was a test, otherwise continue initialization
			if (screenMode == 3) {
				Lightpilot.showAlert("Test com.", "Le serveur fonctionne.", null);
				return;
			}
			Lightpilot.dismissDialog();
			// Outside test mode, a working connection leads straight to key entry.
			handleCommand((short)79);
			break;
		}
	}
}
