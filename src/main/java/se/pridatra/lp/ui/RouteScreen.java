package se.pridatra.lp.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.gps.PositionTracker;
import se.pridatra.lp.util.Place;
import se.pridatra.lp.util.TextPanel;

/**
 * Trip report: the figures of the trip recorded, and saving them on the server.
 */
public class RouteScreen extends BaseForm {

    /** Text of the trip report service (ServiceInfo.url), shown above the figures */
    public String url = null;

    /** Destination the trip ended at, sent with the report */
    private Place destination = null;

    /**
     * Set by show() on the shared screen 21 before it is shown. When true, back goes to screen 0
     * instead of popping.
     */
    private boolean finishOnBack = false;

    public RouteScreen(PaintCanvas canvas) {
        super(canvas, 1, 21);
        scrollable = true;
        setTitleAndIcon("Rapport de trajet", "tripReport_28x28");
    }

    /**
     * Opens the trip report.
     *
     * @param finish true if back should go to screen 0 instead of the previous screen
     * @param clearDialog true if the active dialog should be removed
     */
    public static void show(boolean finish, boolean clearDialog) {
        ((RouteScreen) Lightpilot.getScreen(21)).finishOnBack = finish;
        // The flag is set before navigating, so the back command of this opening already sees it.
        Lightpilot.navigateTo(21, clearDialog);
    }

    public void setDestination(String name) {
        destination = new Place();
        destination.setName(name);
    }

    public boolean updateLayout() {
        return true;
    }

    public Vector getMenuItems() {
        Vector items = new Vector();
        // Recording offers pause or resume and end. A stopped trip that still has a start time is
        // offered for saving, and otherwise a new trip can be started.
        if (Settings.recording) {
            if (Settings.tripPaused) {
                items.addElement(new SearchCommand("Reprendre trajet", (short) 107));
            } else {
                items.addElement(new SearchCommand("Pause trajet", (short) 106));
            }
            items.addElement(new SearchCommand("Terminer le trajet", (short) 87));
        } else if (Settings.startTime != 0) {
            items.addElement(new SearchCommand("Sauvegarder trajet", (short) 88));
        } else {
            items.addElement(new SearchCommand("D\u00e9marrer le trajet", (short) 86));
        }
        return items;
    }

    public void paint(Graphics g) {
        // The panel is rebuilt on every paint, so the figures and the destination are always
        // current.
        TextPanel panel = new TextPanel(Theme.plainFont, getWidth() - 20);
        if (url != null) {
            panel.addText(url);
        }
        if (destination != null) {
            panel.addSpacing(5);
            panel.addWrappedText("Destination:", Theme.plainFont, 0, true);
            panel.addWrappedText(destination.getName(), Theme.plainFont, 15, true);
        }
        // The trip figures appear only while recording or while an ended trip is waiting to be
        // saved.
        if (Settings.recording || Settings.startTime != 0) {
            GpsStatusScreen.drawTripReport(panel);
        }

        g.setColor(Palette.palette[3]);
        // Items are drawn shifted up by scrollOffset. The content height adds 10 px above and
        // below the painted height so that scrolling reaches the last line.
        contentHeight = contentTop + 10 + panel.paintItems(g, 10, contentTop + 10 - scrollOffset) + 10;
        super.paint(g);
    }

    public void handleCommand(short command) {
        switch (command) {
            case 0:
                if (finishOnBack) {
                    Lightpilot.showScreen(0);
                } else {
                    Lightpilot.popScreen();
                }
                break;
            case 87:
                // End the trip with its last leg: the figures stay until the report is saved
                PositionTracker.pauseRecording();
                PositionTracker.markStart();
                repaint(false);
                break;
            case 88:
                // This screen is the sink of the request, so sendPacket runs once the report is
                // saved.
                Lightpilot.showDataDialog("Donn\u00e9es en cours", ServerRequest.tripReportRequest(destination, this));
                break;
            default:
                super.handleCommand(command);
        }
    }

    public void sendPacket(ServerRequest request, int type, Object data) {
        // The report is saved: the trip is no longer pending
        PositionTracker.clearSession();
        // The destination goes with the saved trip, so the next report starts without one.
        destination = null;
        Lightpilot.showAlert("Sauvegarder trajet", "Le trajet a \u00e9t\u00e9 sauvegard\u00e9.", null);
    }
}
