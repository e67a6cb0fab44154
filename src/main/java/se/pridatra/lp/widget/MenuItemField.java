/*
 * A menu entry drawn in one of two layouts: centered with the icon above the caption when
 * expanded, or left-aligned with the icon at the left otherwise. menuKind picks the palette colors
 * and corner image, and focus adds a panel plus a marquee for captions that do not fit. Key
 * presses go first to an optional WidgetList handler, then to MenuItem.
 */
package se.pridatra.lp.widget;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.ui.TextRenderer;
import se.pridatra.lp.ui.Theme;
import se.pridatra.lp.util.ScreenUtil;

public class MenuItemField extends MenuItem {

    /**
     * 1 selects the submenu colors, 2 the action-popup colors, and any other value the main-menu
     * colors.
     */
    private int menuKind = 0;
    public boolean expanded = false;
    /**
     * When set, gets the first chance at every key before MenuItem does.
     */
    public WidgetList handler = null;

    public MenuItemField(Theme host, String text, String caption, String hint, short actionId, boolean enabled, Vector options, int optionIndex, String icon, int menuKind) {
        super(host, text, caption, hint, actionId, enabled, options, optionIndex, icon);
        this.menuKind = menuKind;
    }

    public MenuItemField(Theme host, String text, String caption, String hint, short actionId, int menuKind) {
        // Passes Palette.titleText as the icon key, and the paint methods skip the icon for that
        // key, so items made this way draw no icon.
        super(host, text, caption, hint, actionId, true, null, 0, se.pridatra.lp.Palette.titleText);
        this.menuKind = menuKind;
    }

    /**
     * Both branches give 28, so the result is the larger of 34 and the plain line height plus 2.
     * With a 16-pixel line that is 34.
     */
    public static int computeMinHeight(int menuKind) {
        int sw = 20, t = Theme.plainFont.lineHeight + 2, tt = (menuKind == 2) ? 28 : 28,
        	it = tt + 4 + 2;
        sw = Math.max(sw, t);
        sw = Math.max(sw, it);
        return sw;
    }

    /**
     * 28 plus the small font's line height plus 14; a 12-pixel small font gives 54.
     */
    public static int getMenuHeight() {
        return ((28) +
            Theme.smallFont.lineHeight + 4 + 10);
    }

    public void paint(Graphics g, int x, int y) {

        // This clears the field itself, not just for this draw, so the secondary text stays gone
        // afterwards.
        if(Theme.hideSecondary)
        	this.secondaryText = null;

        if(this.expanded) {
        	paintCentered(g, x, y);
        }
        else {
        	paintLeftAligned(g, x, y);
        }

    }
    
    
    /**
     * Icon centered at the top and caption centered below it in the small font. Only a focused
     * item gets a background panel.
     */
    private void paintCentered(Graphics g, int x, int y) {        
        TextRenderer tr = Theme.smallFont;

        boolean hasIcon = true;
        int rx, th, i;
        int iw = 28;
        i = (this.width / 2);

        rx = x + i;
        int iconY = 2;
        int topIconHeight = iw + 10;
        // The caption line starts at y+40: a 2-pixel offset plus the 28-pixel icon plus 10.
        i = y + iconY + topIconHeight;
        th = tr.textWidth(this.caption);
        int sw = 1000;
        boolean isFocused = this.focused && host.isActive();
        if (Theme.selectionOnly) {
            if (!this.enabled) isFocused = false;
        }

        // Palette indexes and a corner image for the focused panel and text colors, replaced as a
        // set according to menuKind.
        int typeO, typeB, typeH, typeF, typeT;
        String capType = "/mainMenuCorner.png";
        typeO = 39;
        typeB = 35;
        typeH = 36;
        typeF = 38;
        typeT = 37;
        if(this.menuKind == 1) {
            typeO = 44;
            typeB = 40;
            typeH = 41;
            typeF = 43;
            typeT = 42;
            capType = "/mainSubMenuCorner.png";
        }
        else if(this.menuKind == 2) {
            typeO = 55;
            typeB = 51;
            typeH = 52;
            typeF = 54;
            typeT = 53;
            capType = "/actionPopupCorner.png";
        }

        if (isFocused) {
            ScreenUtil.drawCornerPanel(g, x, y,
                this.width - 1, this.height, this.height / 2, 2, typeO, typeB, typeH, capType);
            // An item whose action is disabled uses fixed colors, 57 when focused and 56
            // otherwise, whatever the menuKind.
            g.setColor(se.pridatra.lp.Palette.palette[
                this.actionEnabled ? typeF : 57]); // focused fg
        }
        else {
            g.setColor(se.pridatra.lp.Palette.palette[
                this.actionEnabled ? typeT : 56]); // default fg
        }

        if(this.key != se.pridatra.lp.Palette.titleText &&
            hasIcon) {

            ScreenUtil.drawSelectableIcon(g, rx, y + 2 + 3, this.key,
                isFocused, Graphics.HCENTER | Graphics.TOP);

        }

        int w = (this.width - 2 * 2 - 10);
        if(w > 0) {
           // A focused caption that is wider than the room is drawn whole and shifted by
           // getMarqueeOffset inside a narrow clip. The host's clip is restored right after; an
           // unfocused caption is truncated instead.
           if(isFocused && th > w) {
               g.setClip(x + 2 + 10 / 5, y, w + (10) - 1, this.height);
               tr.drawText(g, this.caption, x + 2 + 3 - getMarqueeOffset(th, w),
                    i);
               host.setClipArea(g);
           }
           else {
               tr.drawAnchoredText(g,
                   tr.truncateText(this.caption, w),
                   rx, i);
           }
        }        
        
    }
    
    /**
     * Icon centered in a 28-pixel slot 10 pixels from the left, with the caption after it and
     * optional secondary text right-aligned.
     */
    private void paintLeftAligned(Graphics g, int x, int y) {

        boolean hasIcon = true;
        int x1, y1, th, i;

        int iw = 28;
        // The caption starts at x+48: a 10-pixel margin, the 28-pixel icon, and another 10.
        x1 = x + ((hasIcon) ? (10 * 2 + iw) : (10 * 2));
        y1 = y + (this.height - Theme.plainFont.lineHeight) / 2 + 1;

        th = Theme.plainFont.textWidth(this.caption);
        int sw = 1000;
        boolean isFocused = this.focused && host.isActive();
        if (Theme.selectionOnly) {
            if (!this.enabled) isFocused = false;
        }

        int typeO, typeB, typeH, typeF, typeT;
        String capType = "/mainMenuCorner.png";
        typeO = 39;
        typeB = 35;
        typeH = 36;
        typeF = 38;
        typeT = 37;
        if(this.menuKind == 1) {
            typeO = 44;
            typeB = 40;
            typeH = 41;
            typeF = 43;
            typeT = 42;
            capType = "/mainSubMenuCorner.png";
        }
        else if(this.menuKind == 2) {
            typeO = 55;
            typeB = 51;
            typeH = 52;
            typeF = 54;
            typeT = 53;
            capType = "/actionPopupCorner.png";
        }

        if (isFocused) {
            ScreenUtil.drawFourCornerPanel(g, x, y,
                this.width - 1, this.height, this.height / 2, 2, typeO, typeB, typeH, capType);
            g.setColor(se.pridatra.lp.Palette.palette[
                this.actionEnabled ? typeF : 57]); // focused fg
        }
        else {
            g.setColor(se.pridatra.lp.Palette.palette[
                this.actionEnabled ? typeT : 56]); // default fg
        }

        if(this.key != se.pridatra.lp.Palette.titleText &&
            hasIcon) {

            ScreenUtil.drawSelectableIcon(g, x + 10 + iw / 2, y + this.height / 2, this.key,
                isFocused, Graphics.HCENTER | Graphics.VCENTER);

        }

        // The room to the right of the caption is 10 pixels narrower when focused.
        int w = (x + this.width - x1 - 2 - ((isFocused) ? 10 : 0) - 1);
        // Secondary text ends 12 pixels from the right edge and is centered vertically on the
        // plain-font line. The caption then must stop 10 pixels before it.
        if (this.secondaryText != null) {
            TextRenderer tr = Theme.smallFont;
            TextRenderer trReal = Theme.plainFont;
            i = (x + this.width - tr.textWidth(
                this.secondaryText) - 10 - 2);
            tr.drawText(g, this.secondaryText, i, y1 +
                ((((trReal.lineHeight - tr.lineHeight))) / 2));
            w = (i - x1 - 10);
        }

        if(w > 0) {
           if(isFocused && th > w) {
               g.setClip(x1, y, w + 10 - 1, this.height);
               Theme.plainFont.drawText(g, this.caption, x1 - getMarqueeOffset(th, w),
                    y1);
               host.setClipArea(g);
           }
           else {
               Theme.plainFont.drawText(g,
                   Theme.plainFont.truncateText(this.caption, w),
                   x1, y1);
           }
        }
    	
    }

	/**
	 * If the handler moves focus it consumes the key; otherwise MenuItem's handling applies.
	 */
	public boolean handleKey(int keyCode, boolean longPress) {
        if(this.handler != null) {
            if(this.handler.navigate(this, keyCode, longPress)) {
                return true;
            }
        }
        return super.handleKey(keyCode, longPress);
	}
    
}
