/*
 * Lays out and draws one row of the route instruction list. The constructor computes height from
 * the same margins and blocks that paint steps through, so the two must change together or rows
 * stacked by Route's offsets will overlap. Widths come from the route's current layout width.
 */
package se.pridatra.lp.route;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Palette;
import se.pridatra.lp.ui.RouteLabel;
import se.pridatra.lp.ui.Theme;
import se.pridatra.lp.util.ScreenUtil;
import se.pridatra.lp.util.TextPanel;

/**
 * One entry in the list of route instructions, with its layout and painting.
 */
class RouteInstruction {
    public String title = null;
    public TextPanel textBlock = null;
    public String detail = null;
    public int instructionIndex = -1;
    public TurnInstruction junction = null;
    public RouteLabel signBlock = null;
    public int height = 0;
    public int offsetY = 0;
    /**
     * Inset around the turn icon; the pictogram box is 40 plus twice this, 54 pixels square.
     */
    public int pictogramSize = 7;

    public RouteInstruction(Route route, String title, String text,
            String detail, TurnInstruction instr, String[] signs, int index) {
        this.route = route;
        this.title = title;
        textBlock = new TextPanel(text, Theme.plainFont,
                Route.getLayoutWidth(route) - 5);
        this.detail = detail;
        instructionIndex = index;
        junction = instr;
        int sideMargin = 5;
        height = sideMargin + textBlock.getTotalHeight();
        // With pictogramSize 7 the junction area adds 2 plus the larger of 55 and the bold line
        // height plus 2, the same step paint takes.
        if (junction != null) {
            // top margin + pictogram box height + 1px border
            height += 2 + Math.max(40 + (2 * pictogramSize) + 1,
                    // title row height + top + bottom margin
                    Theme.boldFont.lineHeight + 2);
        } else if (title != null) {
            height += 4 + Theme.boldFont.lineHeight;
        }
        if (signs != null) {
            signBlock = new RouteLabel();
            signBlock.layout(signs, Route.getLayoutWidth(route) - 10, 2);
            // Adds the sign box plus the 5 and 2 that paint advances after it.
            height += signBlock.boxHeight + sideMargin + 2;
        }
        if (detail != null) {
            height += sideMargin + Theme.plainFont.lineHeight;
        }
        // Separator line
        height++;
    }

    public void paint(Graphics g, int y, boolean selected, boolean split) {
        // The selection picks this palette entry, which is made the current colour again after the
        // icon and the sign block before text is drawn.
        int bg = Palette.palette[selected ? 119 : 3];
        int x0 = 5, cornerSize = 40, halfSize = 20;
        g.setColor(bg);
        y += x0;
        if (junction != null) {
            // Hollow half block corner layout for pictograms
            ScreenUtil.drawCornerButton(g, x0, y, cornerSize
                    + (2 * pictogramSize), cornerSize + (2 * pictogramSize), 1,
                    116, 115, "/smallPictogramCorner.png");
            junction.drawTurnIcon(g, x0 + pictogramSize, y + halfSize
                    + pictogramSize, true, Palette.palette[115]);
            g.setColor(bg);
            if (title != null) {
                // The title starts right of the pictogram box, at x 5 + 40 + 5 + 14 = 64.
                Theme.boldFont.drawText(g, title, x0 + 40 + 5
                        + (2 * pictogramSize), y + 2);
            }
            y += 2 + Math.max(cornerSize + (2 * pictogramSize) + 1,
                    Theme.boldFont.lineHeight + 2);
        } else if (title != null) {
            Theme.boldFont.drawText(g, title, x0 + 40 + 5 + (2 * pictogramSize), y + 2);
            y += 4 + Theme.boldFont.lineHeight;
        }
        if (signBlock != null) {
            // Centred horizontally within the layout width.
            signBlock.paint(g, (Route.getLayoutWidth(route) - signBlock.boxWidth) / 2, y - 1);
            y += signBlock.boxHeight + x0 + 2;
            g.setColor(bg);
        }
        y += textBlock.paintItems(g, x0, y);
        if (detail != null) {
            y += x0;
            Theme.plainFont.drawText(g, detail, x0, y);
            y += Theme.plainFont.lineHeight;
        }
        // Route passes false for the last row, so only rows with another row below get a
        // separator.
        if (split) {
            g.setColor(Palette.palette[3]);
            g.drawLine(x0, y, Route.getLayoutWidth(route) - x0, y);
        }
    }

    private final Route route;
}
