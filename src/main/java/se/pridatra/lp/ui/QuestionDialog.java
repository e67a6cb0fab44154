/*
 * A yes/no popup that turns soft keys and key presses into one of three codes sent to a
 * CommandSink. It first shows its parent dialog, or dismisses itself when there is none, so
 * dialogs can be chained. The OK action can be specialised: code 25 opens url, 24 dials
 * phoneNumber and 91 shows the traffic payload. When okCommand is 47, cancel or back goes straight
 * to screen 0 with command 37 instead.
 */
package se.pridatra.lp.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.com.CommandSink;
import se.pridatra.lp.util.ScreenUtil;
import se.pridatra.lp.util.TrafficMessage;

// Question-dialog
public class QuestionDialog extends FormScreen {
	private String text = null;
	private CommandSink sink;

	/**
	 * A cancel or default code of -1 means nothing is sent for that choice.
	 */
	private short okCommand, cancelCommand, defaultCommand;

	public boolean keysEnabled = true;
	public boolean dismissOnBack = true;
	public boolean popOnBack = true;

	// Values to be used when 'ok' is selected
	public String phoneNumber = null;
	public String url = null;
	public Object payload = null;

	private short helpCommand;

	public QuestionDialog(String title, String message, String okText, String cancelText, CommandSink commandSink,
			short okCode, short cancelCode, short defaultCode, FormScreen previousDialog) {
		super(2, title);
		text = message;
		sink = commandSink;
		okCommand = okCode;
		cancelCommand = cancelCode;
		defaultCommand = defaultCode;
		parent = previousDialog;
		popOnBack = false;
		rightLabel = "popupQuestion_28x28";
		// An empty block comes first, then isFloating sizes the dialog and adds the message block.
		addTextBlock("", 0);
		setSoftKeys(cancelText, (short)7, okText, (short)6);
		isFloating();
		repaint(false);
	}

	public boolean isFloating() {
		if (text == null) {
			return false;
		} else {
			width = getUsableWidth();
			addTextBlock(text, 0);
			return true;
		}
	}
	
	public void paintExtras(Graphics g) {

	}
	
	public void handleCommand(short command) {
		if (command == 22) {
			handleKey(8, false);
		} else if (command == 901 && Lightpilot.activeDialog != this) {
			return;
		} else {
			// Cancelling the terms dialog goes to the main screen
			if (command == 7 || command == 0) {
				if (okCommand == 47) {
					Lightpilot.getScreen(0).handleCommand((short)37);
					return;
				}
			}
			
			// Show the parent dialog, or close this one
			if (parent != null) {
				// The parent is shown before the sink receives its code, so a code that opens
				// another dialog ends up on top.
				Lightpilot.showDialog(parent);
			} else {
				Lightpilot.dismissDialog();
			}

			switch (command) {
			// Ok
			case 6:
				if (okCommand == 25 && url != null) {
					ScreenUtil.openUrl(url);
					// After opening the link or dialling, the cancel code is sent instead of the
					// OK code.
					okCommand = cancelCommand;
				} else if (okCommand == 24 && phoneNumber != null) {
					try {
						MIDlet app = (MIDlet)Lightpilot.instance;
						app.platformRequest(new StringBuffer("tel:").append(phoneNumber).toString());
					} catch (Throwable ex) {
						Lightpilot.logError("Call", ex);
					}
					okCommand = cancelCommand;

				} else if (okCommand == 91 && payload != null) {
					ItemDetailScreen.showEntry((TrafficMessage)payload, true);
					// Opens the item and returns without notifying the sink.
					return;
				}

				sink.sendCode(okCommand);
				break;
			
			// Cancel
			case 7:
				if (cancelCommand != -1) {
					sink.sendCode(cancelCommand);
				}
				break;
			
			case 25:
				if (url != null) {
					ScreenUtil.openUrl(url);
				}
				break;
				
			case 163:
				sink.sendCode(helpCommand);
				break;
				
			default:
				if (defaultCommand != -1) {
					sink.sendCode(defaultCommand);
				}
				break;
			}
		}
	}

	public boolean handleKeyPress(int code, boolean repeat) {
		// Key 8, or a digit key while keys are enabled, confirms the dialog
		if (code != 8 && (!keysEnabled || ScreenUtil.digitMarker(code) == null)) {
			if (code == 48 && "Arrêter la navigation".equals(title)) {
				handleCommand((short)6);
				return false;
			} else if (code == 268435203) {
				handleCommand((short)6);
			} else if (code == 268435204) {
				handleCommand((short)7);
			} else if (code == 268435205) {
				if (dismissOnBack) {
					handleCommand((short)0);
				}
			} else {
				return super.handleKeyPress(code, repeat);
			}
		} else {
			handleCommand((short)6);
		}
		return false;
	}
}
