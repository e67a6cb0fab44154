/*
 * Abstract base for the app's full-screen forms: it places the soft key bar, draws a title header
 * below the top 26 pixels, paints a background image and answers the commands and keys shared by
 * all screens. setBounds picks a bottom bar or a right sidebar and then calls the subclass's
 * updateLayout. setHeader sets contentTop, which paintHeader and paintBackground both read; until
 * setHeader runs, contentTop stays 26 and the header band has zero height. Background images live
 * in static caches shared by every form. Subclasses supply updateLayout and may add options
 * through getMenuItems and override handleCommand and onEnter.
 */
package se.pridatra.lp.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.util.ImageSizeSelector;
import se.pridatra.lp.util.ScreenUtil;

public abstract class BaseForm extends Theme {
    /**
     * Screen id of this form. In paintBackground, id 0 uses the first background cache and every
     * other id uses the second. handleCommand passes it to FindMenuScreen.open.
     */
    public int screenNumber = 0;
    public boolean visible = true;
    public PaintCanvas host = null;
    public int selectedIndex = -1;
    public String footerText = null;
    public String iconName = Palette.titleText;
    public static int defaultLevel = 0;
    /**
     * Shared by all forms and added to bottomOffset only in the scrollable layout that setBounds
     * chooses.
     */
    public static int extraOffset = 0;
    /** Width of the soft key bar along the right edge (landscape) */
    public int sidebarWidth = 0;
    public boolean repaintOnShow = false;
    /**
     * Flag kept only for isBusy and setBusy; nothing in this class reads it otherwise.
     */
    private boolean busy = false;

    /**
     * Two static cache sets shared by every form: the plain set serves screen 0 and the Alt set
     * serves all other screens. Moving between the two kinds of screen therefore does not reload
     * either image.
     */
    private static String cachedBackgroundPath = null;
    private static Image cachedBackgroundImage = null;
    private static Image cachedTile = null;
    private static String cachedBackgroundPathAlt = null;
    private static Image cachedBackgroundImageAlt = null;
    private static Image cachedTileAlt = null;

    protected BaseForm(PaintCanvas host, int capacity, int screenNumber) {
        super(capacity);
        this.host = host;
        // Top of the content area; 26 means an empty header until setHeader adds the header rows.
        this.contentTop = 26;
        this.title = "Wisepilot";
        this.screenNumber = screenNumber;
        this.menuIconType = 2;
        // Command 66 is the code handleCommand turns into showMenu, so the Options key opens the
        // popup menu.
        this.setSoftKeys("Retour", (short) 0, "Options", (short) 66);
    }

    /**
     * Does nothing when the size is unchanged, so repeated calls with the same size cost nothing
     * and keep the scroll position. The soft key layout is recomputed only when at least one label
     * is set; with no labels, bottomOffset and sidebarWidth keep their earlier values.
     */
    public final void setBounds(int width, int height) {
        if (width != this.width || height != this.height) {
            this.width = width;
            this.height = height;
            if (this.leftLabel != null || this.rightLabel != null || this.centerLabel != null) {
                TextRenderer renderer = Theme.defaultFont;
                if (PaintCanvas.isScrollable(this)) {
                    // Scrollable forms get the bar along the bottom. For example, a 16-pixel line
                    // height and extraOffset 0 give bottomOffset 21.
                    this.bottomOffset = renderer.lineHeight + 5 + extraOffset;
                    this.sidebarWidth = 0;
                } else {
                    // Other forms get the bar as a right-hand strip of the same size, so getWidth
                    // shrinks by it and nothing is reserved at the bottom.
                    this.sidebarWidth = renderer.lineHeight + 5;
                    this.bottomOffset = 0;
                }
            }

            // A new layout starts again from the top of the content.
            if (this.updateLayout()) {
                this.scrollOffset = 0;
                toIconIndex(this.screenNumber);
            }
        }
    }

    public abstract boolean updateLayout();

    /**
     * Width left for the content beside the soft key bar.
     */
    public int getWidth() {
        // In the scrollable layout sidebarWidth is 0, so this is the full width.
        return this.width - this.sidebarWidth;
    }

    public void onEnter() {
    }

    public void onExit() {
    }

    public void prepare() {
        // Runs the subclass's onEnter without repainting; activate does the same and then
        // repaints.
        this.onEnter();
    }

    public void activate(boolean full) {
        this.onEnter();
        this.repaint(full);
    }

    public void onDialogClosed() {
    }

    public boolean handleBack() {
        return false;
    }

    public boolean isBusy() {
        return this.busy;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    /**
     * Items of the options menu.
     */
    public Vector getMenuItems() {
        return new Vector();
    }

    public PopupMenu getPopupMenu() {
        // Subclass items come first, then the four fixed entries. They are appended on every call,
        // so overrides should return a new Vector each time or the entries pile up.
        Vector items = this.getMenuItems();
        items.addElement(SearchCommand.settingsCommand());
        items.addElement(new SearchCommand("Aide", (short) 65));
        items.addElement(new SearchCommand("Passer un appel", (short) 93));
        items.addElement(new SearchCommand("A propos", (short) 78));
        return new PopupMenu(this, items, -1, -1, true);
    }

    public void showMenu() {
        Lightpilot.showDialog(this.getPopupMenu());
    }

    public void paintHeader(Graphics g, int backgroundColor, int gradientColor, int textColor, Image icon) {
        // The header band runs from y 26 down to contentTop, so its height comes straight from
        // what setHeader added.
        int headerHeight = this.contentTop - 26;
        int width = this.getWidth();
        int iconSize = 28;
        int rowHeight = 28 + 4;
        // iconName is compared by reference with Palette.titleText, so only that exact object
        // means "no icon". Without an icon, the title gets the width minus 10; with one it also
        // leaves room for the 28-pixel icon. At width 240 that is 230 or 197.
        int titleWidth = this.iconName == Palette.titleText ? width - 10 : width - iconSize - 15;
        if (backgroundColor == gradientColor) {
            g.setColor(backgroundColor);
            g.fillRect(0, 26, width, headerHeight);
        } else {
            ScreenUtil.drawVerticalGradient(g, 0, 26, width, headerHeight, backgroundColor, gradientColor);
        }

        // Palette entry -1 turns the line off; setHeader adds one pixel to contentTop under the
        // same check, so the line gets its own row.
        int border = Palette.palette[215];
        if (border != -1) {
            g.setColor(border);
            g.drawLine(0, 26 + headerHeight - 1, width, 26 + headerHeight - 1);
        }

        g.setColor(textColor);
        // The title is cut to titleWidth and centered in the first 32-pixel row, one pixel lower
        // than exact center.
        Theme.boldFont.drawText(g, Theme.boldFont.truncateText(this.title, titleWidth), 5,
                1 + 26 + (rowHeight - Theme.boldFont.lineHeight) / 2);

        Image headerIcon = icon;
        // An explicit icon wins. Otherwise the name becomes a resource path, so
        // "settingsGps_28x28" loads "/settingsGps_28x28.png".
        if (icon == null && this.iconName != Palette.titleText) {
            headerIcon = ScreenUtil.getImage(new StringBuffer().append("/").append(this.iconName).append(".png").toString());
        }

        if (headerIcon != null) {
            // Anchor 3 is HCENTER | VCENTER, so the icon is centered 19 pixels from the right
            // edge, in the middle of the first row.
            g.drawImage(headerIcon, width - 5 - iconSize / 2, 26 + rowHeight / 2, 3);
        }

        if (this.footerText != null) {
            Theme.smallFont.drawText(g, this.footerText, 5, 26 + rowHeight);
        }
    }

    public void setTitleAndIcon(String title, String iconName) {
        this.setHeader(title, null, iconName);
    }

    public void setHeader(String title, String footer, String iconName) {
        this.title = title;
        this.footerText = footer;
        this.iconName = iconName;
        // The first row is at least 32 pixels and grows with the bold font. A bold line height of
        // 20 gives 32, and 30 gives 35, so contentTop becomes 58 or 61 before the footer and
        // border are added.
        this.contentTop = 26 + Math.max(5 + Theme.boldFont.lineHeight, 32);
        if (footer != null) {
            this.contentTop += Theme.smallFont.lineHeight + 4;
        }

        if (Palette.palette[215] != -1) {
            ++this.contentTop;
        }
    }

    public boolean isActive() {
        // A form counts as active only while no dialog is shown over it.
        return Lightpilot.activeDialog == null;
    }

    public void paintBackground(Graphics g) {
        if (this.visible) {
            Image tile;
            Image background;
            String path;
            if (this.screenNumber == 0) {
                path = ImageSizeSelector.backgroundFor(this.width, this.height, true);
                // Reloads when nothing is cached yet or when the size now maps to a different
                // file. The old file is first removed from ScreenUtil's store, and the tile cut
                // from it is cleared so a new one is cut from the new image.
                if (cachedBackgroundImage == null || !path.equals(cachedBackgroundPath)) {
                    if (cachedBackgroundPath != null) {
                        ScreenUtil.removeImage(cachedBackgroundPath);
                    }

                    cachedBackgroundPath = path;
                    cachedBackgroundImage = ScreenUtil.getImage(cachedBackgroundPath);
                    cachedTile = null;
                }

                int w = cachedBackgroundImage.getWidth();
                // The tile is cut only once per loaded image, and only when the image is narrower
                // than the form.
                if (cachedTile == null && w < this.width) {
                    cachedTile = ScreenUtil.getSubImage(cachedBackgroundImage, 1, 0, 20, cachedBackgroundImage.getHeight(), 2);
                }

                tile = cachedTile;
                background = cachedBackgroundImage;
            } else {
                path = ImageSizeSelector.backgroundFor(this.width, this.height, false);
                if (cachedBackgroundImageAlt == null || !path.equals(cachedBackgroundPathAlt)) {
                    if (cachedBackgroundPathAlt != null) {
                        ScreenUtil.removeImage(cachedBackgroundPathAlt);
                    }

                    cachedBackgroundPathAlt = path;
                    cachedBackgroundImageAlt = ScreenUtil.getImage(cachedBackgroundPathAlt);
                    cachedTileAlt = null;
                }

                int w = cachedBackgroundImageAlt.getWidth();
                if (cachedTileAlt == null && w < this.width) {
                    cachedTileAlt = ScreenUtil.getSubImage(cachedBackgroundImageAlt, 1, 0, 20, cachedBackgroundImageAlt.getHeight(), 2);
                }

                tile = cachedTileAlt;
                background = cachedBackgroundImageAlt;
            }

            // Fills the band between contentTop and the image with palette color 2, with a height
            // of 1 + height - contentTop - image height. For example, 1 + 320 - 58 - 200 = 63
            // pixels.
            g.setColor(Palette.palette[2]);
            g.fillRect(0, this.contentTop, this.width, 1 + this.height - this.contentTop -
                    background.getHeight());
            // Anchor 0 draws from the top-left corner. The image's right edge sits on the form's
            // right edge, and its bottom sits at the soft key bar, shifted by the host's
            // bottomInset.
            g.drawImage(background, this.width - background.getWidth(), this.height - this.bottomOffset +
                    this.host.bottomInset - background.getHeight(), 0);
            // Fill the space left of the background image with a strip cut from its left edge.
            if (tile != null) {
                // Anchor 40 is RIGHT | BOTTOM, so each tile's right edge lands on x, stepping 20
                // pixels leftwards. A 240-wide form with a 176-wide image puts tiles at x = 65,
                // 45, 25 and 5.
                for (int x = this.width - background.getWidth() + 1; x >= 0; x -= 20) {
                    g.drawImage(tile, x, this.height - this.bottomOffset, 40);
                }
            }
        }

    }

    public void handleCommand(short command) {
        // Commands shared by all forms. Codes not listed here, such as 0, do nothing. The numeric
        // first arguments to FindDialog.show are passed through as they stand. Command 152
        // searches around the last item of the navigator's current route.
        switch (command) {
            case 18:
                FindMenuScreen.open(this.screenNumber);
                break;
            case 48:
                Lightpilot.navigateTo(35, true);
                break;
            case 49:
                Lightpilot.navigateTo(1, true);
                break;
            case 50:
                Lightpilot.navigateTo(2, true);
                break;
            case 51:
                SearchForm.setSearchKind(0);
                break;
            case 52:
                SearchForm.setSearchKind(1);
                break;
            case 66:
                this.showMenu();
                break;
            case 69:
                this.repaint(false);
                break;
            case 136:
                FindDialog.show(1, null, null, "Trouver sur l'itin\u00e9raire");
                break;
            case 137:
                FindDialog.show(3000, ScreenUtil.fillPlaceholder("Trouver %1 sur l'itin\u00e9raire", "Stations de gaz"));
                break;
            case 138:
                FindDialog.show(4000, ScreenUtil.fillPlaceholder("Trouver %1 sur l'itin\u00e9raire", "escales restauration"));
                break;
            case 139:
                Lightpilot.navigateTo(37, true);
                break;
            case 152:
                FindDialog.show(0, Lightpilot.navigator.getRoute().lastItem(), null, "Trouver pr\u00e8s de la destination");
                break;
            case 158:
                FindDialog.show(0, null, null, "Trouver pr\u00e8s d'ici");
                break;
            case 160:
                FindDialog.show(3500, ScreenUtil.fillPlaceholder("Trouver %1 sur l'itin\u00e9raire", "Distributeurs automatique"));
                break;
            case 161:
                FindDialog.show(4500, ScreenUtil.fillPlaceholder("Trouver %1 sur l'itin\u00e9raire", "escales restauration"));
        }

    }

    public boolean handleKeyPress(int keyCode, boolean repeat) {
        // Key 2 becomes command 0, which does nothing here; subclasses that handle 0 use it to
        // leave the screen.
        if (keyCode == 2) {
            this.handleCommand((short) 0);
            return false;
        } else if (keyCode == 268435203 && this.leftCommand == 66) {
            this.showMenu();
            return false;
        } else {
            return super.handleKeyPress(keyCode, repeat);
        }
    }

    /**
     * Pure lookup from screen id to icon index. Several ids share an index: 2 and 40 map to 4, and
     * 29 to 33 map to 11. Screen 38 and any unlisted id give -1.
     */
    public static int toIconIndex(int screenId) {
        switch (screenId) {
            case 0:
                return 3;
            case 1:
                return 6;
            case 2:
            case 40:
                return 4;
            case 3:
                return 7;
            case 4:
                return 8;
            case 5:
                return 10;
            case 6:
                return 12;
            case 7:
                return 15;
            case 8:
                return 5;
            case 11:
                return 9;
            case 13:
                return 13;
            case 21:
                return 18;
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
                return 11;
            case 35:
                return 16;
            case 36:
                return 17;
            case 37:
                return 14;
            case 38:
                return -1;
            default:
                return -1;
        }
    }

    public int getExtraOffset() {
        return extraOffset;
    }
}
