package se.pridatra.lp.ui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.Settings;
import se.pridatra.lp.widget.CheckBox;

/**
 * Map settings (screen 32): what the map shows besides its tiles.
 */
public class OptionsScreen extends BaseForm {

    private CheckBox favouritesWidget;
    private CheckBox camerasWidget;
    /** One per traffic message type, 1 to 7, the bits of Settings.trafficFlags */
    private CheckBox[] trafficWidgets = new CheckBox[7];
    /**
     * The y of the traffic label, set by updateLayout and used by paint.
     */
    private int trafficLabelY = -1;

    public OptionsScreen(PaintCanvas parent) {
        super(parent, 9, 32);
        scrollable = true;

        favouritesWidget = new CheckBox(this, "Favoris", true);
        this.addWidget(favouritesWidget);

        camerasWidget = new CheckBox(this, "Radars", true);
        this.addWidget(camerasWidget);

        String[] types = { "Travaux", "Accident", "Bouchon", "État de la route", "Attention au gibier",
                "Signalisation défectueuse", "Vérification vitesse" };
        for (int i = 0; i < trafficWidgets.length; i++) {
            trafficWidgets[i] = new CheckBox(this, types[i], true);
            this.addWidget(trafficWidgets[i]);
        }

        setSoftKeys("Retour", (short) 0, null, (short) -1);
        setTitleAndIcon("Paramètres de la carte", "settingsMap_28x28");
    }

    /**
     * {@inheritDoc}
     */
    public void onEnter() {
        favouritesWidget.setChecked(Settings.showNames);
        camerasWidget.setChecked(Settings.showCameras);
        for (int i = 0; i < trafficWidgets.length; i++) {
            // Checkbox i is bit i+1, so bit 0 is never shown or set. Example: the first and third
            // checked give 2 + 8 = 10.
            trafficWidgets[i].setChecked((Settings.trafficFlags & (1 << (i + 1))) != 0);
        }
        focusWidget(favouritesWidget);
    }

    /**
     * {@inheritDoc}
     */
    public boolean updateLayout() {
        int w = getWidth() - 20;
        int startY = contentTop + 10 + Theme.boldFont.lineHeight;

        favouritesWidget.setBounds(10, startY, w, favouritesWidget.height);
        startY += favouritesWidget.height + 5;

        camerasWidget.setBounds(10, startY, w, camerasWidget.height);
        startY += camerasWidget.height + 5;

        startY += 5;
        trafficLabelY = startY;
        startY += Theme.boldFont.lineHeight;

        for (int i = 0; i < trafficWidgets.length; i++) {
            trafficWidgets[i].setBounds(10, startY, w, trafficWidgets[i].height);
            startY += trafficWidgets[i].height + 5;
        }

        // Removes the gap after the last checkbox and adds a 10-pixel bottom margin.
        contentHeight = startY - 5 + 10;

        return true;
    }

    /**
     * Returns the traffic message types that are checked, as a bit mask.
     */
    private int getTrafficFlags() {
        int flags = 0;
        for (int i = 0; i < trafficWidgets.length; i++) {
            if (trafficWidgets[i].getChecked()) {
                flags |= 1 << (i + 1);
            }
        }
        return flags;
    }

    public boolean handleKeyPress(int keyCode, boolean repeat) {
        // This key saves and leaves the same way command 8 does, and is not passed on to the form.
        if (keyCode == 268435203) {
            handleCommand((short) 8);
            return false;
        }
        return super.handleKeyPress(keyCode, repeat);
    }

    public void paint(Graphics g) {
        g.setColor(Palette.palette[4]);
        Theme.boldFont.drawText(g, "Afficher:", 5, contentTop + 10 - scrollOffset);
        Theme.boldFont.drawText(g, "Info trafic:", 5, trafficLabelY - scrollOffset);
        super.paint(g);
    }

    private boolean hasChanges() {
        // Uses the non-short-circuit |, so all three are always compared.
        return Settings.showNames != favouritesWidget.getChecked()
                | Settings.showCameras != camerasWidget.getChecked()
                | Settings.trafficFlags != getTrafficFlags();
    }

    /**
     * {@inheritDoc}
     */
    public void handleCommand(short action) {
        switch (action) {
            case 0:
            case 8:
                // Back or command 8 first closes an overlay. Only the next press saves and leaves.
                if (overlay != null) {
                    overlay = null;
                    repaint(false);
                } else {
                    if (hasChanges()) {
                        Settings.showNames = favouritesWidget.getChecked();
                        Settings.showCameras = camerasWidget.getChecked();
                        // Overwrites the whole mask, so any bit 0 in trafficFlags ends up clear.
                        Settings.trafficFlags = getTrafficFlags();
                        Lightpilot.saveSettings();
                        // The alert appears only when something changed.
                        Lightpilot.showAlert("Information", "Vos modifications ont été enregistrées.", null);
                    }
                    Lightpilot.popScreen();
                }
                break;

            default:
                super.handleCommand(action);
        }
    }
}
