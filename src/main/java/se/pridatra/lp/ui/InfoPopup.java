/*
 * Popup dialog that shows either a ready TextPanel or a message with one close button. It maps its
 * close keys and commands to an action, then returns to the parent dialog or dismisses itself.
 * closeAction decides what closing does.
 */
package se.pridatra.lp.ui;

import javax.microedition.lcdui.Canvas;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.gps.PositionTracker;
import se.pridatra.lp.util.TextPanel;

// popup dialog
public class InfoPopup extends FormScreen {
	private String message = null;
	private int closeAction = 0;

	public InfoPopup(String title, TextPanel text, FormScreen parent) {
		super(1, title);

		this.parent = parent;

		rightLabel = "popupInfo_28x28";

		// init dialog
		addContent(text, 0);
		animated = false;

		updateCommands();
		setSoftKeys(null, (short) -1, "OK", (short) 0);

	}

	public InfoPopup(String title, String text, FormScreen parent) {
		this(title, text, "OK", (short) 0, parent);
	}

	public InfoPopup(String title, String text, String closeLabel, short closeAction, FormScreen parent) {
		super(1, title);

		this.message = text;
		this.parent = parent;
		this.closeAction = closeAction;

		rightLabel = "popupInfo_28x28";

		// An empty block comes first, then the close label tied to closeAction, then the message
		// appended by isFloating.
		addTextBlock("", 0);

		addTextBlock(closeLabel, closeAction);

		// Called for its effect: when a message is set, it sets the width and appends the message
		// text.
		isFloating();
		updateCommands();
	}

	public boolean isFloating() {
		if (message != null)
		{
			width = getUsableWidth();
			addTextBlock(message, 0);
			return true;
		}
		return false;
	}

	public boolean handleKeyPress(int keyCode, boolean repeat) {
		switch (keyCode) {
		case Canvas.FIRE:
		case 268435203:
		case 268435204:
		case 268435205:
			// With closeAction 47, one of these keys is ignored and the others run command 47;
			// otherwise they run command 0. None of these keys reaches the superclass.
			if (closeAction == 47) {
				if (keyCode == 268435205)
					return false;

				handleCommand((short) 47);
			}
			else
				handleCommand((short) 0);

			return false;
		}

		return super.handleKeyPress(keyCode, repeat);
	}

	public void handleCommand(short cmd) {
		switch (cmd) {
		case 0:
			// Closing with command 0 enables position tracking only when the popup was built with
			// closeAction 109.
			if (closeAction == 109)
				PositionTracker.enabled = true;
			break;

		case 22:
			handleKey(Canvas.FIRE, false);
			return;

		case 47:
			Settings.reverseMap = true;
			Lightpilot.saveSettings();
			break;

		case 62:
			Lightpilot.getScreen(0).handleCommand((short) 62);
			break;

		case 109:
			PositionTracker.enabled = true;
			break;
			
		case 901:
			// Command 901 is ignored unless this popup is the active dialog.
			if (Lightpilot.activeDialog != this)
				return;
			break;
		}

		// Every command that did not return above, including unlisted ones, closes the popup: it
		// goes back to the parent if there is one, otherwise it is dismissed, and then onEnter
		// runs.
		if (parent != null)
			Lightpilot.showDialog(parent);
		else
			Lightpilot.dismissDialog();
		onEnter();
	}
}
