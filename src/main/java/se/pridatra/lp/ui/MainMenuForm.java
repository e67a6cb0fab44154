/*
 * Builds the app's start menu as a wrapping list of five items (search, favourites, map, more,
 * settings) plus an Options list, and acts as the command target for much of the app. Commands
 * arrive through handleCommand, either from menu items and dialogs or from timers scheduled
 * through appController. Several of those timer commands (60, 116, 73) reschedule themselves to
 * form polling loops. Queued server messages are turned into one chain of dialogs whenever the
 * form is entered or left. Key presses are also matched against a hidden unlock sequence.
 */
package se.pridatra.lp.ui;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.TextMessage;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.ServerMessage;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.ScreenUtil;
import se.pridatra.lp.widget.MenuItemField;
import se.pridatra.lp.widget.SelectionListener;
import se.pridatra.lp.widget.WidgetList;

/**
 * Acts as both the form and the SelectionListener for its own menu items, so item picks come back
 * through handleCommand and onItemSelected.
 */
public class MainMenuForm extends BaseForm implements SelectionListener {

    private WidgetList menu = new WidgetList();

    public MainMenuForm(PaintCanvas parent) {
        super(parent, 10, 0);
        showTitle = false;
        visible = true;
        // The search and settings items are built from SearchCommand so they carry its action
        // code, sub-items and mode; the other three items use fixed action codes (50, 3, 108).
        menuIconType = 2;

        setWrapping(true);

        // Add menu elements
        SearchCommand miSearch = SearchCommand.buildSearchMenu(screenNumber);
        SearchCommand miSettings = SearchCommand.settingsCommand();

        menu.addItem(new MenuItemField(this, miSearch.iconName, miSearch.getLabel(), null,
                miSearch.actionCode, miSearch.checked, miSearch.subItems, miSearch.mode, "find_28x28", 0));
        menu.addItem(new MenuItemField(this, "favourites_28x28", "Favoris", null, (short) 50, 0));
        menu.addItem(new MenuItemField(this, "map_28x28", "Carte", null, (short) 3, 0));
        menu.addItem(new MenuItemField(this, "services_28x28", "Plus", null, (short) 108, 0));
        menu.addItem(new MenuItemField(this, miSettings.iconName, miSettings.getLabel(), null,
                miSettings.actionCode, miSettings.checked, miSettings.subItems, miSettings.mode, "settings_28x28", 0));
        // The list is attached only after all items are added; updateLayout later takes
        // contentHeight from this list's layout.
        menu.attachTo(this);

        setSoftKeys("Quitter", (short) 0, "Options", (short) 66);
        // Starts the 5-second loop for command 60, which resets the GPS receiver and schedules
        // itself again each time it runs. It is skipped if no controller exists yet.
        if (Lightpilot.appController != null)
            Lightpilot.appController.schedule(5000L, (short) 60, this);
    }

    /**
     * {@inheritDoc}
     */
    public Vector getMenuItems() {
        // The update entry is listed only when Settings.updateBuild is positive, so a build of 0
        // or below hides it. Its action 42 opens Settings.updateUrl.
        Vector items = new Vector();
        items.addElement(new SearchCommand("Mon abonnement", (short) 45, "mySubscription_28x28"));
        items.addElement(new SearchCommand("Mon portail web", (short) 154, "webPortal_28x28"));
        // Display the "upgrade" option if it is set in the settings
        if (Settings.updateBuild > 0) {
            items.addElement(new SearchCommand("Mettre à jour", (short) 42));
        }
        return items;
    }

    /**
     * {@inheritDoc}
     */
    public boolean updateLayout() {
        contentHeight = menu.layout(this);
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public void onEnter() {
        // Display any queued messages when entering main menu
        onExit();
    }

    /**
     * {@inheritDoc}
     */
    public void onExit() {
        // Display any queued messages
        Vector messages = ServerRequest.messages;
        // The count is read once before the loop, and exactly that many messages are deleted
        // afterwards, so the dialogs shown match the messages removed.
        int num = messages.size();
        if (num > 0) {
            // Each new dialog receives the previously built one as its last argument, and only the
            // last dialog built is passed to showDialog, so all messages end up in one chain. For
            // example, with three messages, the third dialog holds the second, which holds the
            // first.
            FormScreen dialog = null;
            for (int i = 0; i < num; i++) {
                ServerMessage msg = (ServerMessage) messages.elementAt(i);
                // A type 4 message with neither a URL nor a call offer creates no dialog and
                // leaves the chain unchanged.
                if (msg.type == 4) {
                    if (msg.urlOffer != null) {
                        // Offer to open the given url
                        QuestionDialog quest = new QuestionDialog(msg.title, msg.text, msg.urlOffer[1],
                                "Annuler", this, (short) 25, (short) 7, (short) 7, dialog);
                        // Store the url that needs to be called.
                        quest.url = msg.urlOffer[0];
                        // Index 0 of urlOffer is the target kept on the dialog, and index 1 is the
                        // label for the accept button. callOffer is split the same way below.
                        dialog = quest;
                    } else if (msg.callOffer != null) {
                        // Offer to call the given number
                        QuestionDialog quest = new QuestionDialog(msg.title, msg.text, msg.callOffer[1],
                                "Annuler", this, (short) 24, (short) 7, (short) 7, dialog);
                        // Store the phone number that needs to be called.
                        quest.phoneNumber = msg.callOffer[0];
                        dialog = quest;
                    }
                } else if (msg.type == 5) {
                    // Extend the subscription
                    dialog = new QuestionDialog(msg.title, msg.text, "Prolonger",
                            "Annuler", this, (short) 45, (short) 7, (short) 7, dialog);
                } else if (msg.type == 2) {
                    dialog = new QuestionDialog(msg.title, msg.text, "Mettre à jour",
                            "Annuler", this, (short) 42, (short) 7, (short) 7, dialog);
                } else {
                    // Any type other than 2, 4 or 5 becomes a plain information popup.
                    dialog = new InfoPopup(msg.title, msg.text, dialog);
                }
            }
            Lightpilot.showDialog(dialog);

            ServerRequest.deleteMessages(num);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void paint(Graphics g) {
        super.paint(g);
    }

    /**
     * {@inheritDoc}
     */
    public void handleCommand(short action) {
        switch (action) {
            // Confirmed quit: draws a bare splash canvas, then schedules command 172 after 200 ms
            // to destroy the app. Display errors are swallowed so that shutdown still happens.
            case 62:
                try {
                    Lightpilot app = Lightpilot.instance;
                    app.splashScreen = new SplashCanvas();
                    ScreenUtil.drawEmptyCanvasText(app.splashScreen, "Wisepilot");
                    app.splashScreen.setFullScreenMode(true);
                    app.display.setCurrent(app.splashScreen);
                    app.splashScreen.repaint();
                } catch (Throwable t) {
                    // ignore any errors
                }
                Lightpilot.appController.schedule(200L, (short) 172, this);
                break;
            case 0:
            case 37:
                FormScreen active = Lightpilot.activeDialog;
                // Asks only if the active dialog is not already the quit question, so pressing
                // quit twice doesn't stack two copies. "Oui" sends back command 62.
                if (active == null || active.title == null || !active.title.equals("Quitter")) {
                    String text = "Souhaitez-vous quitter Wisepilot ?";
                    // An unsaved old trip (recorded start time but not recording) and a trip in
                    // progress get different warnings in front of the question. When neither
                    // applies, only the plain question is shown.
                    if (!Settings.recording && Settings.startTime > 0) {
                        text = "Un ancien trajet n'a pas été enregistré. Si vous quittez, le trajet sera abandonné.\n\n" + text;
                    } else if (Settings.recording) {
                        text = "Trajet en cours. Si vous quittez, le trajet sera abandonné.\n\n" + text;
                    }
                    Lightpilot.showDialog(new QuestionDialog("Quitter", text,
                            "Oui", "Non", this, (short) 62, (short) -1, (short) -1, active));
                }
                break;

            case 76:
                // Go straight into navigation
                RouteStartScreen.startRoute(Settings.waypoints, Settings.waypointMode);
            case 77:
                Settings.waypoints = null;
                Lightpilot.saveSettings();
                break;
            case 3:
                Lightpilot.navigateTo(3, false);
                BaseMapScreen screen = (BaseMapScreen) Lightpilot.getScreen(3);
                // Load the map if it is not ready yet
                if (!screen.isReady()) {
                    screen.refresh();
                }
                break;

            case 31:
                SettingsScreen.openTab(screenNumber);
                break;

            case 45:
                SubscriptionScreen.show(null);
                break;

            case 42:
                ScreenUtil.openUrl(Settings.updateUrl);
                break;

            case 44: {
                try {
                    // The stored setting holds two UTF strings, read in order as user and code. If
                    // the setting is missing, the placeholder user and an empty code are used.
                    byte[] data = Lightpilot.readSetting(258);
                    String user = "READERROR";
                    String code = "";
                    if (data != null) {
                        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                        user = in.readUTF();
                        code = in.readUTF();
                    }
                    String text = "reg " + user + code;
                    if (!ScreenUtil.sendSms("wse:" + text, "+15550100000", 0)) {
                        Lightpilot.showAlert("Information", "Failed to send SMS", Lightpilot.activeDialog);
                        // On a failed send, the alert is shown and the break skips recording the
                        // prompt time. Exceptions are only logged.
                        break;
                    }
                    Lightpilot.lastActivationPromptTime = System.currentTimeMillis();
                } catch (Throwable t) {
                    Lightpilot.logError("Could not send SMS", t);
                }
                break;
            }

            case 85:
                ScreenUtil.openUrl(Settings.updateUrl);
                break;

            case 100:
                Lightpilot.showDataDialog("Données en cours", ServerRequest.activationFallbackRequest(this));
                break;

            case 108:
                ServicesScreen.open();
                break;

            case 60:
                // One tick of the GPS reset loop started in the constructor. It runs every 5 s for
                // as long as the form keeps handling it.
                if (Lightpilot.gpsReceiver != null) Lightpilot.gpsReceiver.reset();
                Lightpilot.appController.schedule(5000L, (short) 60, this);
                break;

            case 116:
                // Vendor-specific system properties report the network code and whether the phone
                // is on its home network. If they are absent, cellData is null and no warning is
                // given.
                boolean home = "true".equals(System.getProperty("com.sonyericsson.net.isonhomeplmn"));
                String cellData = System.getProperty("com.sonyericsson.net.cmnc");
                if (cellData != null && !home) {
                    // The roaming alert appears at most once per stay abroad: only with no dialog
                    // open, off screen 14, and with no connection in the command queue. Returning
                    // home clears roamingWarned so the alert can appear again.
                    if (Lightpilot.activeDialog == null && Lightpilot.getCurrentScreenId() != 14
                            && !Settings.roamingWarned && !Lightpilot.commandQueue.isConnected()) {
                        Lightpilot.commandQueue.sendByte((byte) 54, (byte) 0);
                        Lightpilot.showAlert("Information", "Du befinner dig inte längre i Sverige vilket innebär att du får betala för data enligt din gällande prislista för utlandstrafik.", null);
                        Settings.roamingWarned = true;
                    }
                } else if (home) {
                    Settings.roamingWarned = false;
                }
                // This check repeats every 60 s regardless of the result.
                Lightpilot.appController.schedule(60000L, (short) 116, this);
                break;

            case 73:
                // Retried every 10 s until sendByte reports success, then the loop stops.
                boolean success = Lightpilot.commandQueue.sendByte((byte) -1, (byte) 1);
                if (!success) {
                    Lightpilot.appController.schedule(10000L, (short) 73, this);
                }
                break;

            case 902:
                try {
                    // Handles an incoming SMS. Only the payload and sender are logged. After that,
                    // the device vibrates and flashes, and a transfer request for screen 6 starts,
                    // whether or not the receive succeeded.
                    Message message = Lightpilot.smsConnection.receive();
                    if (message instanceof TextMessage) {
                        TextMessage textMessage = (TextMessage) message;
                        String data = textMessage.getPayloadText();
                        Lightpilot.logError("SMS from " + textMessage.getAddress() + ":" + data, null);
                    } else {
                        Lightpilot.logError("Weird message: " + message.toString(), null);
                    }
                } catch (Exception e) {
                    Lightpilot.logError("SMS", e);
                }
                Lightpilot.commandQueue.sendByte((byte) 41, (byte) 0);
                Lightpilot.instance.display.vibrate(1000);
                Lightpilot.instance.display.flashBacklight(3000);
                Lightpilot.showDataDialog("Données en cours", ServerRequest.transferDestGetRequest(Lightpilot.getScreen(6)));
                break;

            case 46:
                // Display license screen
                LicenseScreen.showInternetCheck(true, true);
                return;

            case 22:
                Lightpilot.navigateTo(8, false);
                break;

            case 74:
                // Restores the current screen's host as the display and sets lightsOn to false.
                Lightpilot.instance.display.setCurrent(Lightpilot.currentScreen.host);
                Lightpilot.instance.display.flashBacklight(1000);
                Lightpilot.lightsOn = false;
                break;

            case 172: {
                Lightpilot app = Lightpilot.instance;
                // The final shutdown step, reached from the 200 ms timer scheduled by case 62.
                app.destroyApp(true);
                app.notifyDestroyed();
                break;
            }

            default:
                super.handleCommand(action);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void sendPacket(ServerRequest request, int command, Object arg) {
        // Command 27 shows its text as an alert, or dismisses the open dialog when the text is
        // null. Command 29 shows a terms dialog built from its text.
        if (command == 27) {
            String msg = (String) arg;
            if (msg != null) {
                Lightpilot.showAlert("Information", msg, null);
            } else {
                Lightpilot.dismissDialog();
            }
        } else if (command == 29) {
            Lightpilot.showDialog(LicenseScreen.createTermsDialog((String) arg, null));
        }
    }

    public void send(ServerRequest request, int command, int type, Object arg) {
        // For command 29, any type except 60 becomes a titleless popup whose OK button issues 62
        // (the shutdown path). Everything else goes to BaseForm.
        if (command == 29 && type != 60) {
            String errMsg = ScreenUtil.getMessage(type);
            InfoPopup dlg = new InfoPopup("Information", errMsg, "OK", (short) 62, null);
            dlg.showTitle = false;
            Lightpilot.showDialog(dlg);
        } else {
            super.send(request, command, type, arg);
        }
    }

    /**
     * Number of characters of unlockCode matched by consecutive key presses so far. It resets to 0
     * on a mismatch or once the full sequence is matched.
     */
    private int matchIndex = 0;
    private String unlockCode = "1234";

    /**
     * {@inheritDoc}
     */
    public boolean handleKeyPress(int keyCode, boolean unused) {
        // Entering the unlock code opens a hidden screen
        if (keyCode == unlockCode.charAt(matchIndex)) {
            // Key codes are compared with the characters themselves. For "1234", the keys
            // '1','2','3','4' pressed in a row reach index 4, send command 57 to screen 30 and
            // consume the key by returning false. A wrong key restarts the match from the start.
            matchIndex++;
            if (matchIndex == unlockCode.length()) {
                matchIndex = 0;
                Lightpilot.getScreen(30).handleCommand((short) 57);
                return false;
            }
        } else {
            matchIndex = 0;
        }

        switch (keyCode) {
            // Key code 2 is swallowed here and never reaches the base form.
            case 2:
                return true;
            default:
                return super.handleKeyPress(keyCode, unused);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void onItemSelected(short action, final String parameter) {
        if (action == 24) {
            // Only action 24 (the call offer) is handled here. The call is made on a separate
            // thread after 300 ms, so this method returns before ScreenUtil.callPhone runs.
            new Thread() {
                private final String phone = parameter;

                public void run() {
                    try {
                        Thread.sleep(300);
                    } catch (Exception ignore) {
                        // ignore thread timing exception
                    }
                    ScreenUtil.callPhone(phone);
                }
            }.start();
        }
    }
}
