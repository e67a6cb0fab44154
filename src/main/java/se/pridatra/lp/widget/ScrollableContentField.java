/*
 * A field that shows a TextPanel inset 10 pixels and scrolls it up and down by one bold line per
 * key press. scrollOffset is kept between 0 and contentHeight minus height, and a scrollbar is
 * drawn while the host is active. setContent must be called before paint or keys do anything, and
 * clearContent disposes the panel.
 */
package se.pridatra.lp.widget;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.ui.FormScreen;
import se.pridatra.lp.ui.Theme;
import se.pridatra.lp.util.ScreenUtil;
import se.pridatra.lp.util.TextPanel;

public class ScrollableContentField extends Widget {

    private TextPanel content = null;
    public int contentHeight = 0, scrollOffset = 0;
    public short cursor = -1;
    /**
     * Each UP or DOWN press moves by one bold-font line.
     */
    private int scrollStep = Theme.boldFont.lineHeight;

    public ScrollableContentField(Theme screen) {
        super(screen);
    }

    /**
     * The extra 20 pixels add room for the 10-pixel inset above and below. Unless reset, the old
     * offset is clamped to the new range; for example, offset 300 with a new max of 180 becomes
     * 180.
     */
    public void setContent(TextPanel content, boolean resetOffset) {
        this.content = content;
        this.contentHeight = content.getTotalHeight() + 20;
        this.scrollOffset = resetOffset ? 0 :
                Math.max(0, Math.min(this.scrollOffset, this.contentHeight - this.height));
    }

    public void paint(Graphics g, int x, int y) {
        int thumbHeight, thumbOffset, barX;
        if(this.content == null) {
            return;
        }
        // The thumb is scaled by the visible share. With height 101, contentHeight 400 and offset
        // 100, the thumb is 25 pixels tall and starts 25 pixels down.
        if (this.contentHeight > this.height) {
            if (this.host.isActive()) {
                    thumbHeight = (this.height - 1) *
                        (this.height - 1) / this.contentHeight;
                    thumbOffset = (this.height - 1) *
                        this.scrollOffset / this.contentHeight;
                    barX = ((x + this.width) -
                        Theme.scrollbarWidth - 1);

                    if (this.host instanceof FormScreen) {
                        ScreenUtil.drawScrollbar(g, y,
                            this.height - 1,
                            barX, thumbOffset, thumbHeight, 17, 18, 19);
                    }
                    else {
                        ScreenUtil.drawScrollbar(g, y,
                            this.height - 1,
                            barX, thumbOffset, thumbHeight, 73, 74, 75);
                    }
            }
        }
        g.setColor(se.pridatra.lp.Palette.palette[
            (this.host instanceof FormScreen) ? 7 : 3]); // default fg
        // Content is clipped to the field and drawn 10 pixels in, shifted by scrollOffset. The
        // clip is then widened back to the whole canvas.
        g.setClip(x, y, this.width, this.height);
        this.content.paint(g, x + 10, y + 10,
            this.scrollOffset, this.height);
        Displayable dg = Lightpilot.getCurrentCanvas();
        g.setClip(0, 0, dg.getWidth(), dg.getHeight());
    }

    /**
     * Shown only when the content is taller than the field.
     */
    public boolean getVisible() {
        return this.visible && this.contentHeight > this.height;
    }
    public boolean handleKey(int keyCode, boolean longPress) {
        switch (keyCode) {
            case Canvas.UP:
                if(this.content == null) {
                    return false;
                }
                if (this.contentHeight > this.height) {
                    if (this.scrollOffset > 0) {
                        this.scrollOffset =
                            Math.max(0, this.scrollOffset - this.scrollStep);
                        // The offset snaps to the very top when less than half a step remains.
                        // With a step of 16 and offset 20, one press leaves 4, which becomes 0.
                        if(this.scrollOffset < (this.scrollStep / 2)) {
                            this.scrollOffset = 0;
                        }
                        this.host.
                            repaint(this.host instanceof FormScreen);
                        return true;
                    }
                }
                // Falls through to return false at either end, so the host can move focus
                // elsewhere.
                break;
            case Canvas.DOWN:
                // origin is the largest allowed offset. DOWN uses it the same way UP uses 0,
                // including the half-step snap.
                int origin = this.contentHeight - this.height;
                if(this.content == null) {
                    return false;
                }
                if (this.contentHeight > this.height) {
                    if (this.scrollOffset < origin) {
                        this.scrollOffset =
                            Math.min(
                                this.scrollOffset + this.scrollStep, origin);
                        if((origin - this.scrollOffset) <
                            (this.scrollStep / 2)) {
                            this.scrollOffset = origin;
                        }
                        this.host.
                            repaint(this.host instanceof FormScreen);
                        return true;
                    }
                }
                break;
        }
        return false;
    }

    /**
     * Offsets above the maximum are cut down to it, and the maximum is 0 when the content fits.
     */
    public void setScrollOffset(int offset) {
        int max = Math.max(0, this.contentHeight - this.height);
        this.scrollOffset = offset > max ? max : offset;
    }

    /**
     * Disposes the panel before dropping it. paint and the keys do nothing until setContent is
     * called again.
     */
    public void clearContent() {
        if (this.content != null) {
            this.content.dispose();
        }
        this.content = null;
    }

}
