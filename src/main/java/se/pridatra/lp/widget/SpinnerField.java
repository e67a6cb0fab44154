/*
 * Shows the selected choice as a rounded panel with centred text and side arrows, and can add a
 * small caption above. The panel switches between a focused style and a normal style. Left and
 * right keys step through the inherited selection logic, and fire cycles forward. Each handled key
 * triggers a repaint and returns true, while any other key returns false.
 */
package se.pridatra.lp.widget;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

import se.pridatra.lp.Palette;
import se.pridatra.lp.ui.TextRenderer;
import se.pridatra.lp.ui.Theme;
import se.pridatra.lp.util.ScreenUtil;

// ------------------------------------------------------------------------
/**
 *  SpinnerField
 */
public class SpinnerField extends SelectList
{
    /**
     * An optional caption drawn small above the field's right edge; null draws none.
     */
    private String suffix = null;

    // ------------------------------------------------------------------------
    public SpinnerField(Theme theme, String suffix)
    {
        super(theme);
        this.suffix = suffix;
    }

    // ------------------------------------------------------------------------
    public void paint(Graphics g, int dx, int dy)
    {
        Object selected = getSelected();

        TextRenderer tr = Theme.plainFont;

        final int PAD = 1;
        // Vertical centre of the field, used to align both arrows.
        int cy = dy + height / 2;

        Image ARROW = ScreenUtil.getImage("/arrowSide.png");

        // An arrow shows only where another item exists in that direction, so with no selection
        // (-1) only the right arrow can appear.
        boolean left = getSelectedIndex() > 0;
        boolean right = getSelectedIndex() < getCount() - 1;
        boolean active = focused && host.isActive();

        // With dimDisabled set, a disabled field uses the normal style even while focused.
        if (Theme.dimDisabled && !enabled)
            active = false;

        if (active)
        {
            // The active panel reaches PAD beyond the bounds on each side, and its corner radius
            // is half its height. For example, height 20 gives a 22-pixel panel with radius 11, so
            // the ends are fully rounded.
            ScreenUtil.drawCornerPanel(g, dx - PAD, dy - PAD, width + PAD * 2, height + PAD * 2, (height + PAD * 2) / 2, 2,
                                       107, 104, 105, "/selectedChoiceCorner.png");

            g.setColor(Palette.palette[106]);
        }
        else
        {
            ScreenUtil.drawCornerPanel(g, dx + 0, dy + 0, width, height, height / 2, 1, 103, 100, 101,
                                       "/normalChoiceCorner.png");

            g.setColor(Palette.palette[102]);
        }

        if (selected != null)
            tr.drawAnchoredText(g, selected.toString(), dx + width / 2, dy + 2 + (height - tr.lineHeight) / 2);

        if (left)
            g.drawRegion(ARROW, 0, 0, ARROW.getWidth(), ARROW.getHeight(), Sprite.TRANS_MIRROR, dx + 10, cy,
                         Graphics.LEFT | Graphics.VCENTER);

        if (right)
            g.drawImage(ARROW, dx + width - 10, cy, Graphics.RIGHT | Graphics.VCENTER);

        if (suffix != null)
        {
            g.setColor(Palette.palette[89]);
            // The caption sits one small-font line above the field's top, right-aligned to its
            // right edge.
            int y = dy - Theme.smallFont.lineHeight;
            Theme.smallFont.drawText(g, suffix, dx + width - Theme.smallFont.textWidth(suffix), y);
        }
    }

    // ------------------------------------------------------------------------
    public boolean handleKey(int keyCode, boolean arrowLike)
    {
        // Left and right move one step and stop at the ends unless wrap is set.
        if (keyCode == GameCanvas.RIGHT)
            selectNext();
        else if (keyCode == GameCanvas.LEFT)
            selectPrevious();
        else if (keyCode == GameCanvas.FIRE)
        {
            // fire cycles forward through the choices
            int count = getCount();
            if (count > 0)
            {
                int current = getSelectedIndex();

                // Fire always wraps from the last item to the first, whatever the wrap flag says.
                if (current < count - 1)
                    setSelectedIndex(current + 1);
                else
                    setSelectedIndex(0);
            }
        }
        else
            return false;

        // Any handled key repaints, even if the selection did not move.
        refresh();
        return true;
    }
}
// ------------------------------------------------------------------------
// EOF
