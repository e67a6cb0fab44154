/*
 * Lets the user pick and connect a Bluetooth GPS receiver. Entering the screen clears the device
 * list and shows a question dialog whose commands come back to handleCommand: 18 starts the
 * receiver search and 0 leaves. Each device the search reports goes through onGpsSelected into the
 * list, and a null device marks the end of the search. Commands 1 and 22 connect to the selected
 * entry behind a progress dialog, and a timed command 30 later closes the screen.
 */
package se.pridatra.lp.ui;

import java.util.Vector;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.ScreenUtil;
import se.pridatra.lp.widget.ListWidget;

public class GpsScreen extends BaseForm {
    private ListWidget gpsList = null;

    public GpsScreen(PaintCanvas host) {
        // Screen id 16 is the id onGpsSelected checks before it shows an alert or closes a dialog.
        super(host, 2, 16);
        this.gpsList = ListWidget.create(this);
        this.addWidget(this.gpsList);
        this.setTitleAndIcon("Information GPS", "settingsGps_28x28");
    }

    public void onEnter() {
        // Replaces the constructor's title each time the screen is entered, depending on whether
        // the receiver already reports a driver name.
        this.title = Lightpilot.gpsReceiver.getDriverName() != null ? "Changer de GPS" : "Connecter GPS";
        this.gpsList.clear();
        Lightpilot.showDialog(new QuestionDialog(this.title, ScreenUtil.fillPlaceholder("Allumez votre GPS, v\u00e9rifiez que Bluetooth est activ\u00e9 sur votre t\u00e9l\u00e9phone et choisissez '%1'.", "Suite"), "Suite", "Annuler", this, (short) 18, (short) 0, (short) 0, null));
    }

    public boolean updateLayout() {
        int y = this.contentTop + 1;
        // The list fills the content area, from one pixel below contentTop to one pixel above the
        // bottom soft key bar.
        this.gpsList.setBounds(0, y, this.getWidth(), this.height - this.bottomOffset - y - 1);
        return true;
    }

    public Vector getMenuItems() {
        Vector commands = new Vector();
        commands.addElement(new SearchCommand("Connecter", (short) 1));
        return commands;
    }

    public void onGpsSelected(Object device, boolean isScan) {
        // Alerts and dialog closing happen only while this screen is current, so a search that
        // ends after the user has left does not pop another screen.
        boolean onGpsScreen = Lightpilot.getCurrentScreenId() == 16;
        if (device != null) {
            if (device.toString() != null) {
                // The first device found switches the header to the selection prompt.
                if (this.gpsList.getCount() == 0) {
                    this.setTitleAndIcon("Choisir l'unit\u00e9", "settingsGps_28x28");
                }

                this.gpsList.add(device);
                int count = this.gpsList.getCount();
                // The newest entry is selected when isScan is set or when it is the only entry, so
                // the first device is always selected. Later devices found without isScan leave
                // the selection where it is.
                if (isScan || count == 1) {
                    this.gpsList.setSelectedIndex(count - 1);
                }

                this.repaint(false);
            }
        } else if (this.gpsList.getCount() == 0) {
            // The search ended with no devices, so the screen reports it and goes back.
            if (onGpsScreen) {
                Lightpilot.showAlert("Information", "Pas de GPS trouv\u00e9. Veuillez v\u00e9rifier que Bluetooth est activ\u00e9", null);
                Lightpilot.popScreen();
            }
        } else if (onGpsScreen) {
            // The search ended with devices, so the active dialog is closed and the user can
            // choose from the list.
            Lightpilot.dismissDialog();
        }

    }

    public void handleCommand(short command) {
        switch (command) {
            case 0:
                Lightpilot.popScreen();
                break;
            case 1:
            case 22:
                Lightpilot.showDialog(new ProgressDialog("Connecter GPS", null, false, (short) -1, null));
                // After 5000 ms, command 30 is sent back to this screen. That closes an info
                // dialog if one is shown and pops the screen.
                Lightpilot.appController.schedule(5000L, (short) 30, this);
                Object selected = this.gpsList.getSelected();
                Lightpilot.gpsReceiver.connectTo(selected);
                break;
            case 18:
                // The "Recherche" dialog and a progress of 0 of 1 appear only when runSearch
                // reports that a search began.
                if (Lightpilot.gpsReceiver.runSearch()) {
                    Lightpilot.showDataDialog("Recherche", (ServerRequest) null);
                    Lightpilot.updateProgress(0, 1);
                    this.repaint(false);
                }
                break;
            case 30:
                if (Lightpilot.isInfoDialogShown()) {
                    Lightpilot.dismissDialog();
                }

                Lightpilot.popScreen();
        }

    }
}
