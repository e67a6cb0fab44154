/*
 * Shows the user's subscription: on entry it asks the server for subscription info, then lays out
 * an optional message, one button per returned action, and a block with the user ID and status.
 * Results arrive in sendPacket, which stores status, message and actions, rebuilds the buttons and
 * lays out again. Action buttons send commands 200+index, and confirmed actions come back into
 * handleCommand as 300+index, where the Contact kind decides between code entry, opening a URL,
 * sending an SMS or an upgrade request. A failed info request, except error 1003, is replaced by a
 * local result that offers only code entry.
 */
package se.pridatra.lp.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.Contact;
import se.pridatra.lp.util.ScreenUtil;
import se.pridatra.lp.util.TextPanel;
import se.pridatra.lp.widget.ChoiceField;
import se.pridatra.lp.widget.MenuItemField;
import se.pridatra.lp.widget.SelectionListener;

public class SubscriptionScreen extends BaseForm implements SelectionListener {

	private String status = null;
	private String message = null;;
	private TextPanel messageBlock = null;
	private TextPanel subscriptionBlock = null;
	private int messageY = 0;
	private int subscriptionY = 0;
	private Vector actions = null;
	private String selectedAction = null;
	private String code = null;
	private MenuItemField[] actionButtons = null;
	
	private ServerRequest request = null;
	
	/**
	 * Clearing status makes the next onEnter start a new info request, and selectedAction is kept
	 * so that the matching action runs by itself once results arrive.
	 */
	public static void show(String selectedAction) {
		
		SubscriptionScreen screen = (SubscriptionScreen) Lightpilot.getScreen(15);
		screen.selectedAction = selectedAction;
		screen.status = null;
		screen.message = null;
		screen.actionButtons = null;
		screen.clearWidgets();
		
		Lightpilot.navigateTo(15, true);
	}

	public SubscriptionScreen(PaintCanvas owner) {
		super(owner, 10, 15);
		repaintOnShow = true;
		setTitleAndIcon("Mon abonnement", "mySubscription_28x28");
	}

	public void onEnter() {

		// Fetch subscription info
		scrollOffset = 0;
		// A request is sent only when no result is stored and none is pending; request is set back
		// to null when the reply or error comes in.
		if (status == null && request == null)
			request = ServerRequest.subscriptionInfoRequest(this);
		
		updateLayout();
	}
	
	public boolean updateLayout() {
		
		int screenWidth = getWidth(), y = contentTop + 10;
		// The text width leaves a 5 pixel left margin, the scrollbar and 2 more pixels.
		int textWidth = screenWidth - 5 - Theme.scrollbarWidth - 2;
		int buttonCount = 0;
		
		messageY = y;
		if (message != null) {
			messageBlock = new TextPanel(Theme.plainFont, textWidth);
			messageBlock.addText(message);
			y += messageBlock.getTotalHeight() + 5;
		} else {
			messageBlock = null;
		}
		
		// Layout menu items
		if (actionButtons != null) {
			buttonCount = actionButtons.length;
			int buttonWidth = screenWidth - Theme.scrollbarWidth - 2, buttonHeight = MenuItemField.computeMinHeight(2);
			for (int i = 0; i < buttonCount; i++) {
				actionButtons[i].setBounds(0, y, buttonWidth, buttonHeight);
				y += buttonHeight + 1;
			}
		}
		
		// Layout subscription info block
		subscriptionBlock = new TextPanel(Theme.plainFont, textWidth);
		// The separator is drawn only when a message or buttons sit above the subscription block.
		if (buttonCount > 0 || messageBlock != null) {
			subscriptionBlock.addSpacing(3);
			subscriptionBlock.addSeparator();
			subscriptionBlock.addSpacing(3);
		}
		subscriptionBlock.layoutText("Abonnement actuel:", Theme.boldFont);
		subscriptionBlock.addSpacing(3);
		subscriptionBlock.addText("ID: " + ServerRequest.getUserNumber());
		subscriptionBlock.addSpacing(5);
		if (status != null)
			subscriptionBlock.addText(status);
		else
			subscriptionBlock.layoutText("Donn\u00e9es en cours...", Theme.boldFont);

		subscriptionY = y;
		// The content height ends at the bottom of the subscription block, which is always placed
		// last.
		contentHeight = y + subscriptionBlock.getTotalHeight();

		repaint(false);

		scrollOffset = 0;
		return true;
	}

	public void onItemSelected(short id, String data) {
		
		// Input with exactly 20 characters after stripping is regrouped in fives, so 20 characters
		// become four groups of 5 joined by single spaces.
		code = ScreenUtil.stripPhoneFormatting(data);
		if (code.length() == 20) {
			StringBuffer buffer = new StringBuffer(25);
			buffer.append(code.substring(0, 5));
			buffer.append(' ');
			buffer.append(code.substring(5, 10));
			buffer.append(' ');
			buffer.append(code.substring(10, 15));
			buffer.append(' ');
			buffer.append(code.substring(15, 20));
			code = buffer.toString();
		}
		int length = ScreenUtil.stripPhoneFormatting(code).length();
		
		// A 20 character code goes to license registration, any other non-empty code to an upgrade
		// request.
		if (length == 20) {
			LicenseScreen.showRegistrationResult(code, null);
		} else if (length > 0) {
			Lightpilot.showDataDialog(
					"Donn\u00e9es en cours",
					ServerRequest.upgradeRequest(code, this));
		} else {
			// Empty input is reported as error 69 with request id 19; since the id is not 16, only
			// Lightpilot.handleEvent runs.
			send(null, 19, 69, null);
		}
	}

	public void handleCommand(short id) {
		
		switch (id) {
		case 0:
			Lightpilot.popScreen();
			break;
			
		case 5:
			break;
			
		// Reopens the code popup with the code typed last.
		case 61:
			Lightpilot.showPopup(this, (short) 61, title, ChoiceField.STYLE_SUNKEN,
					 24, "Envoyer", null, code);
			break;
			
		case 69:
			super.handleCommand(id);
			break;
			
		default:
			// See if an action was selected
			int index = id - 200, contactIndex = id - 300;
			if (actions != null && actions.size() > index && index >= 0) {
				Contact contact = (Contact) actions.elementAt(index);
				
				// Ask for confirmation when the action has a prompt text
				short cmd = (short) (300 + index);
				// Kind 0 only shows an alert, with no confirm step.
				switch (contact.kind) {
				case 0:
					Lightpilot.showAlert(contact.title, contact.message, null);
					break;
					
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
					// When there is a prompt, the dialog answers with 300+index; when there is
					// none, the confirmed branch runs at once through the recursive call.
					if (contact.message != null) {
						
						String okLabel = contact.okLabel == null ? "OK"
											  							: contact.okLabel;
						String cancelLabel = contact.cancelLabel == null ? "Annuler"
																	: contact.cancelLabel;
						// Code-entry actions always use this OK label and turn on key input in the
						// dialog.
						if (contact.kind == 1)
							okLabel = "Entrez le code";
						QuestionDialog dialog = new QuestionDialog(contact.title, contact.message, okLabel,
										cancelLabel, this, cmd, (short) -1, (short) -1, null);
						dialog.keysEnabled = contact.kind == 1;
						Lightpilot.showDialog(dialog);
					} else {
						handleCommand(cmd);
					}
					break;
					
				}
			} else if (actions != null && actions.size() > contactIndex && contactIndex >= 0) {
				Contact contact = (Contact)  actions.elementAt(contactIndex);
				
				// Run the confirmed action
				switch (contact.kind) {
				case 1:
					Lightpilot.showPopup(this, (short) 61, "Entrez le code",
							ChoiceField.STYLE_SUNKEN, 24,
							"Envoyer", null, code);
					break;
					
				// After opening the URL, both the dialog and this screen are closed.
				case 2:
					ScreenUtil.openUrl(contact.target);
					Lightpilot.dismissDialog();
					Lightpilot.popScreen();
					break;
					
				case 3:
					if (ScreenUtil.sendSms(contact.smsText, contact.target, 0)) {
						// A sent SMS records the time of the last prolong prompt.
						Lightpilot.lastProlongPromptTime = System.currentTimeMillis();
						Lightpilot.popScreen();
						if (contact.sentText != null) {
							Lightpilot.showAlert(contact.title, contact.sentText, null);
						} else {
							Lightpilot.dismissDialog();
						}
					} else {
						Lightpilot.showAlert("Information",
									"Failed to send SMS", Lightpilot.activeDialog);
					}
					break;
					
				case 4:
					Lightpilot.showDataDialog("Donn\u00e9es en cours",
												ServerRequest.upgradeRequest(contact.target, this));
				}				
			}
		}
	}
	
	public void paint(Graphics g) {
		
		// The text colour is set before either text panel is painted.
		g.setColor(Palette.palette[3]);
		
		if (messageBlock != null)
			messageBlock.paintItems(g, 5, messageY - scrollOffset);
		if (subscriptionBlock != null)
			subscriptionBlock.paintItems(g, 5, subscriptionY - scrollOffset);

		super.paint(g);
	}

	public void sendPacket(ServerRequest owner, int requestId, Object data) {

		// Request 16 carries an array of status text, message text and a Vector of Contact
		// actions.
		if (requestId == 16) {
			
			request = null;
			Object[] params = (Object[]) data;
			
			status = (String) params[0];
			message = (String) params[1];
			actions = (Vector) params[2];
			// A null action Vector would throw here, so both the server reply and the fallback
			// must supply one.
			int actionCount = actions.size();
			
			// Create selection buttons
			clearWidgets();
			actionButtons = new MenuItemField[actionCount];
			short selectedButton = -1;
			for (int i = 0; i < actionCount; i++) {
				Contact contact = (Contact) actions.elementAt(i);
				short command = (short) (200 + i);
				// If more than one action name matches, the last match is the one run.
				if (selectedAction != null &&  selectedAction.equals(contact.name))
					selectedButton = command;
				actionButtons[i] = new MenuItemField(this, "action_28x28",
						contact.name, null, (short) (200 + i), 1);
				addWidget(actionButtons[i]);
			}
			
			updateLayout();
			setBusy(false);
			
			// The command runs after layout, so any dialog it opens appears over the finished
			// screen.
			if (selectedButton != -1)
				handleCommand(selectedButton);
			
			return;
		}
		
		switch (requestId) {
		
		// Request 19 resets the tiles of screen 3, leaves this screen and shows the reply text.
		case 19:
			((TiledMapFrame) Lightpilot.getScreen(3)).resetTiles();
			Lightpilot.popScreen();
			Lightpilot.showAlert("Prolonger", (String) data, null);
			break;			
		}
	}

	public void send(ServerRequest owner, int requestId, int error, Object responseId) {

		if (requestId == 16) {

			request = null;

			// Error 1003 closes this screen, but only if it is still the current one.
			if (error == 1003) {
				if (Lightpilot.getCurrentScreenId() == 15)
					Lightpilot.popScreen();
			} else {
				String alternativeText = Settings.units == 1 ?
						"Entrez votre code de prolongement ou votre num\u00e9ro de license pour prolonger ou modifier votre abonnement"
						: "Entrez votre code de prolongement ou votre num\u00e9ro de license pour prolonger ou modifier votre abonnement";
				
				Vector alternativeActions = new Vector();
				alternativeActions.addElement(new Contact(1,
						"Entrez le code", null, null,
						null, null, null, null, null));
				
				// The fallback passes a null status, so the block keeps its loading text while the
				// message and the single code-entry action are shown.
				sendPacket(owner, requestId, new Object[] { null, alternativeText, alternativeActions});
			}
		}
		// Every error, the fallback case included, is also passed to the global event handler.
		Lightpilot.handleEvent(error, responseId);
	}
}
