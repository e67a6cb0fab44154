/*
 * Settings screen for speed alerts and radar warnings. onEnter copies the stored Settings values
 * into the widgets, and paint lays the widgets out in one column on every frame, setting
 * contentHeight for scrolling. Leaving through command 0 or 8, or through the key caught in
 * handleKeyPress, writes the radar checkbox back to Settings, saves, and confirms with an alert,
 * but only when hasChanges finds a difference. Every use of the two speed toggles is guarded by a
 * null check, so the screen works with just the radar checkbox.
 */
package se.pridatra.lp.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.Settings;
import se.pridatra.lp.util.TextPanel;
import se.pridatra.lp.widget.CheckBox;
import se.pridatra.lp.widget.ChoiceField;

public class SpeedAlertScreen extends BaseForm {
    private ChoiceField speedAlertToggle;
    private ChoiceField speedLimitToggle;
    private CheckBox radarWarningBox;

    public static boolean isSupported() {
        return true;
    }

    public SpeedAlertScreen(PaintCanvas host) {
        // Capacity 11 and screen id 33. repaintOnShow is set because onEnter changes widget state
        // that the next paint has to show.
        super(host, 11, 33);
        this.repaintOnShow = true;
        radarWarningBox = new CheckBox(this, "Avertissements radars", true);
        this.addWidget(this.radarWarningBox);
        // Clears the Options key that BaseForm sets, so command 66 and the options menu are not
        // reachable from the soft keys.
        this.setSoftKeys("Retour", (short) 0, null, (short) -1);
        this.setTitleAndIcon("Param\u00e8tres des alertes vitesse", "settingsSpeedAlert_28x28");
    }

    public void onEnter() {
        if (this.radarWarningBox != null) {
            // Reloads from Settings on every entry, so unsaved edits from an earlier visit are
            // dropped.
            this.radarWarningBox.setChecked(Settings.cameraAlarm);
        }

        if (this.speedAlertToggle != null) {
            this.speedAlertToggle.selectIndex(Settings.speedAlert);
            this.speedLimitToggle.selectIndex(Settings.speedLimitAlert);
        }

    }

    public boolean updateLayout() {
        return true;
    }

    public boolean handleKeyPress(int key, boolean repeat) {
        switch (key) {
            // This key saves and leaves through command 8 here, instead of opening the menu as
            // BaseForm would.
            case 268435203:
                this.handleCommand((short) 8);
                return false;
            default:
                return super.handleKeyPress(key, repeat);
        }
    }

    private boolean hasChanges() {
        boolean modified = false;
        if (this.radarWarningBox != null) {
            modified |= Settings.cameraAlarm != this.radarWarningBox.getChecked();
        }

        if (this.speedAlertToggle != null) {
            modified |= Settings.speedAlert != this.speedAlertToggle.getSelectedIndex();
            // The speed-limit choice counts only while visible; paint shows it only when the speed
            // alert index is not 0.
            if (this.speedLimitToggle.visible) {
                modified |= Settings.speedLimitAlert != this.speedLimitToggle.getSelectedIndex();
            }
        }

        return modified;
    }

    public void handleCommand(short command) {
        switch (command) {
            case 0:
            case 8:
                // With an overlay open, the first back press only closes the overlay and stays on
                // the screen.
                if (this.overlay != null) {
                    this.overlay = null;
                    this.repaint(false);
                } else {
                    // Settings are saved and the alert is shown only when something differs, so an
                    // unchanged screen just closes.
                    if (this.hasChanges()) {
                        if (this.radarWarningBox != null) {
                            Settings.cameraAlarm = this.radarWarningBox.getChecked();
                        }

                        Lightpilot.saveSettings();
                        Lightpilot.showAlert("Information", "Vos modifications ont \u00e9t\u00e9 enregistr\u00e9es.", null);
                    }

                    Lightpilot.popScreen();
                }
                break;
            case 22:
                // Command 22 acts like the FIRE game action, letting the focused widget react as
                // if its key were pressed.
                this.handleKey(Canvas.FIRE, false);
        }

    }

    public void paint(Graphics g) {
        g.setColor(Palette.palette[3]);
        int w = this.getWidth();
        // y is a content position, 10 pixels below the header. Text is drawn at y minus
        // scrollOffset, while widget bounds are given at the unscrolled y.
        int y = this.contentTop + 10;
        int colWidth = w - 20;
        if (this.speedAlertToggle != null) {
            Theme.boldFont.drawText(g, "Speed alert:", 5, y - this.scrollOffset);
            y += 5 + Theme.boldFont.lineHeight + Theme.smallFont.lineHeight;
            this.speedAlertToggle.visible = true;
            this.speedAlertToggle.setBounds(10, y, colWidth, Theme.lineHeight);
            y += Theme.lineHeight + 5;
            // The speed-limit row and the space above it appear only when speed alerts are on
            // (index not 0). Otherwise the row is hidden, which also takes it out of hasChanges.
            if (this.speedAlertToggle.getSelectedIndex() != 0) {
                y += 5 + Theme.smallFont.lineHeight + 3;
                this.speedLimitToggle.visible = true;
                this.speedLimitToggle.setBounds(10, y, colWidth, Theme.lineHeight);
                y += Theme.lineHeight + 5;
            } else {
                this.speedLimitToggle.visible = false;
            }

            if (this.radarWarningBox != null) {
                y += 5;
                Theme.boldFont.drawText(g, "Avertissements radars:", 5, y - this.scrollOffset);
                y += 5 + Theme.boldFont.lineHeight;
            }
        }

        if (this.radarWarningBox != null) {
            this.radarWarningBox.setBounds(10, y, colWidth, this.radarWarningBox.height);
            y += this.radarWarningBox.height + 10;
            // The help text is rebuilt on every paint and wrapped to colWidth. paintItems returns
            // the height it used, which moves y below the text.
            TextPanel text = new TextPanel("Lorsque la fonction d'alerte radar de vitesse est activ\u00e9e, vous \u00eates averti lorsque vous conduisez trop vite et que vous vous arriv\u00e9 \u00e0 proximit\u00e9 d'un radar.\n\nLa fonction est disponible dans les pays pris en charge tant que Wisepilot est activ\u00e9 et tant que vous disposez d'une r\u00e9ception GPS.", Theme.plainFont, colWidth);
            y += text.paintItems(g, 10, y - this.scrollOffset) + 5;
        }

        // The total comes to y + 5. For example, with contentTop 58, only the checkbox at height
        // 20 and a 120-pixel text: y goes 68, 98, then 223, so contentHeight is 228.
        this.contentHeight = y - 5 + 10;
        super.paint(g);
    }
}
