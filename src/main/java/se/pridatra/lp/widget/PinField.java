package se.pridatra.lp.widget;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.ui.Theme;

/**
 * A choice field that paints its text as '*' characters unless showsText is set: the PIN of the
 * position reports clears it, so it is hidden; the directory's name field sets it, so it shows.
 */
public class PinField extends ChoiceField {

    public boolean showsText = true;

    public PinField(Theme host, String label, boolean showLabel, int style) {
        super(host, label, showLabel, style);
    }

    public void paint(Graphics g, int x, int y) {
        // A null value paints as it is.
        Object shown = this.value;
        if (!this.showsText && shown != null) {
            // Paint one '*' for each character, then restore the value
            StringBuffer stars = new StringBuffer();
            for (int i = shown.toString().length(); i > 0; i--) {
                stars.append('*');
            }
            // The value is swapped only for the paint and restored after it, so the field keeps
            // the real text.
            this.value = stars.toString();
        }
        super.paint(g, x, y);
        this.value = shown;
    }
}
