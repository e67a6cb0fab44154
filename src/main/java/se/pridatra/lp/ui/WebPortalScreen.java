/*
 * Shows the user's web portal details fetched from the server. openPortal resets the screen to a
 * loading message, starts a subscription info request with this screen as its sink, and navigates
 * to the screen. sendPacket then fills in the data text, subtitle, login and password and
 * repaints, while send pops the screen. paint rebuilds a TextPanel each time, lining the login and
 * password values up in one column after the wider of their labels, and backing out cancels a
 * request still running.
 */
package se.pridatra.lp.ui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.TextPanel;

public class WebPortalScreen extends BaseForm {

    /**
     * The request in progress. It becomes null once its packet arrives or it is cancelled.
     */
    private ServerRequest catalogLoader = null;

    private String dataText = null;

    private String subtitleText = null;

    private String loginText = null;

    private String passwordText = null;

    public WebPortalScreen(PaintCanvas canvas) {
        super(canvas, 4, 41);
        scrollable = true;
        selectedIndex = 0;
        setTitleAndIcon("Mon portail web", "webPortal_28x28");
    }

    public static void openPortal() {
        // Reuses registered screen 41 and clears the previous reply, so old details are not shown
        // while loading.
        WebPortalScreen formScreen = (WebPortalScreen) Lightpilot.getScreen(41);
        formScreen.dataText = "Donn\u00e9es en cours...";
        formScreen.subtitleText = null;
        formScreen.loginText = null;
        formScreen.passwordText = null;
        formScreen.catalogLoader = ServerRequest.subscriptionInfoRequest(formScreen);
        Lightpilot.navigateTo(41, true);
    }

    @Override
    public boolean updateLayout() {
        return true;
    }

    public void handleCommand(short commandId) {
        switch (commandId) {
            case 0:
                if (catalogLoader != null) {
                    catalogLoader.cancel();
                    catalogLoader = null;
                }
                Lightpilot.popScreen();
                break;
            default:
                super.handleCommand(commandId);
        }
    }

    public void paint(Graphics g) {
        TextPanel panel = new TextPanel(Theme.plainFont, getWidth() - 20);
        int textX = 10;
        panel.addText(dataText);

        int textY = 10 + contentTop;
        // The value column starts 10 pixels past the wider label. The label for a null field
        // counts as 0; for example, if only the login is set, the width of "Login:" is used.
        int personalLabelsWidth = textX + 10 +
                Math.max(loginText == null ? 0 : Theme.plainFont.textWidth("Login:"),
                        passwordText == null ? 0 : Theme.plainFont.textWidth("Mot de passe:"));

        if (subtitleText != null) {
            panel.addSpacing(10);
            panel.wrapText(subtitleText, Theme.boldFont, Palette.palette[4], 0);
            panel.addSpacing(5);
        }
        // Empty strings are skipped as well as null ones.
        if (loginText != null && loginText.length() > 0) {
            panel.addWrappedText("Login:", Theme.plainFont, textX, false);
            panel.addWrappedText(loginText, Theme.plainFont, personalLabelsWidth, true);
        }
        if (passwordText != null && passwordText.length() > 0) {
            panel.addWrappedText("Mot de passe:", Theme.plainFont, textX, false);
            panel.addWrappedText(passwordText, Theme.plainFont, personalLabelsWidth, true);
        }

        g.setColor(Palette.palette[3]);
        // Items paint from textY, moved up by scrollOffset. contentHeight adds the panel's painted
        // height and a 10-pixel bottom margin.
        contentHeight = textY + panel.paintItems(g, 10, textY - scrollOffset) + 10;
        super.paint(g);
    }

    /**
     * Any send callback leaves the screen before the base class handles the event, and the base
     * class receives a null request.
     */
    public void send(ServerRequest request, int status, int event, Object data) {
        request = null;
        Lightpilot.popScreen();
        super.send(request, status, event, data);
    }

    public void sendPacket(ServerRequest request, int status, Object data) {
        // Reply fields 3 to 6 are the data text, subtitle, login and password, in that order.
        Object[] info = (Object[]) data;
        dataText = (String) info[3];
        subtitleText = (String) info[4];
        loginText = (String) info[5];
        passwordText = (String) info[6];
        catalogLoader = null;
        repaint(false);
    }
}
