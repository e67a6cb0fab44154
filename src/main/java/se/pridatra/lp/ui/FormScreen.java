/*
 * Lays out and paints a bordered panel that floats over the current screen, with an optional title
 * bar, a scrolling text content area and up to three buttons along the bottom. The static helpers
 * work out usable width and height from Lightpilot.currentScreen and its canvas. The constructor
 * and addContent grow the form's height within those limits, and each addContent call re-runs
 * layoutButtons so the buttons stay pinned to the new bottom edge. positionWindow docks the form
 * on the right edge when the screen has a sidebar and on the bottom otherwise, and paint draws
 * borders to match.
 */
package se.pridatra.lp.ui;

/**
 * Generic form. Supports icon title and two command buttons.
 */
public abstract class FormScreen extends se.pridatra.lp.ui.Theme {

    /** Height of title */
    protected static int titleHeight = 0;
    private se.pridatra.lp.widget.Button leftButton = null;
    private se.pridatra.lp.widget.Button rightButton = null;
    private se.pridatra.lp.widget.Button extraButton = null;
    /**
     * Height reserved below the content in addition to the per-call amount; addContent subtracts
     * it from the content's maximum height and adds it to the form height.
     */
    private int extraHeight = 0;
    private int spacing = 0;
    /**
     * Created by the first addContent and added as a widget; onEnter sets it back to null.
     */
    protected se.pridatra.lp.widget.ScrollableContentField contentPanel = null;
    /**
     * When false, paint skips the background fill below the title.
     */
    protected boolean filled = true;
    protected int backgroundColor = se.pridatra.lp.Palette.palette[6];
    /**
     * Form to return to; ListScreen switches to it when closed with command 0.
     */
    public se.pridatra.lp.ui.FormScreen parent = null;
    /**
     * While this is the same object as Palette.titleText, no right icon is drawn and the title may
     * use width minus 20. Any other string is drawn as an icon, and the title gets 33 px less
     * room.
     */
    public java.lang.String rightLabel = se.pridatra.lp.Palette.titleText;
    public boolean dismissable = false;
    /** Slide the form in when it is shown */
    public boolean animated = false;

    /**
     * Must run before any form is constructed, because the constructor copies titleHeight into
     * height and contentTop; until then titleHeight is 0.
     */
    public static void initTitleHeight() {
        titleHeight = 30;
    }

    /**
     * Get maximum form width.
     */
    public static int getUsableWidth() {
        // Margins
        int usableWidth = se.pridatra.lp.Lightpilot.currentScreen.getWidth() - 5;
        // Takes 5 px more off when there is no sidebar, so a 240-px screen gives 235 with a
        // sidebar and 230 without.
        if (se.pridatra.lp.Lightpilot.currentScreen.sidebarWidth == 0) {
            usableWidth -= 5;
        }
        return usableWidth;
    }

    /**
     * Canvas height minus 4, minus the screen's top padding, minus bottomOffset, and 4 less again
     * with a sidebar. The padding is capped at 26 but never goes below getMinPadding(). E.g.
     * height 320, contentTop 40, min padding 10, bottomOffset 0: min(40,26)=26, so 320-4-26 = 290,
     * or 286 with a sidebar.
     */
    public static int getAvailableHeight() {
        int topPadding = se.pridatra.lp.Lightpilot.currentScreen.contentTop;
        int height = (
                ((javax.microedition.lcdui.Displayable) se.pridatra.lp.Lightpilot.getCurrentCanvas()).getHeight() - 4 -
                Math.max(se.pridatra.lp.util.ScreenUtil.getMinPadding(), Math.min(topPadding, 26)) - se.pridatra.lp.Lightpilot.currentScreen.bottomOffset);
        if (se.pridatra.lp.Lightpilot.currentScreen.sidebarWidth > 0) {
            height -= 4;
        }
        return height;
    }

    /**
     * Without a title the form starts 3 px tall; with one it starts at titleHeight + 10 and its
     * content begins below the title. animated is set true here, so positionWindow slides each new
     * form in unless a caller clears the flag.
     */
    public FormScreen(int capacity, java.lang.String title) {
        super(capacity + 1);
        this.title = title;
        animated = true;

        width = getUsableWidth();
        if (title == null) {
            height = 3;
        } else {
            height = titleHeight + 10;
            contentTop = titleHeight;
        }
    }

    /**
     * Drops a pending command 901 of this form and schedules that command after the given delay.
     */
    public void scheduleShow(long delay) {
        se.pridatra.lp.Lightpilot.appController.cancel(this, (short) 901);
        se.pridatra.lp.Lightpilot.appController.schedule(delay, (short) 901, this);
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Change height of form.
     */
    public void growHeight(int amount) {
        height += amount;
    }

    /**
     * Places the buttons from the current height and width, so it must run after any height
     * change. Buttons are lineHeight tall with 5-px margins, and the extra button sits one row
     * (lineHeight + 5) above them.
     */
    protected void layoutButtons() {
        if (leftButton != null) {
            if (rightButton != null) {
                // Two buttons. Position them at the bottom
                if (extraButton != null) {
                    extraButton.setBounds(5, height - ( se.pridatra.lp.ui.Theme.lineHeight + 5 ) * 2, width - 10, se.pridatra.lp.ui.Theme.lineHeight );
                }
                // Splits width minus three 5-px gaps between the two buttons, with the odd pixel
                // going to the right one: width 230 gives 107 and 108, so left spans x 5..112 and
                // right spans 117..225.
                int leftButtonWidth = (width - 15) / 2;
                int rightButtonWidth = width - leftButtonWidth - 15;
                leftButton.setBounds(5, height - se.pridatra.lp.ui.Theme.lineHeight - 5, leftButtonWidth, se.pridatra.lp.ui.Theme.lineHeight);
                rightButton.setBounds(width - 5 - rightButtonWidth, height - se.pridatra.lp.ui.Theme.lineHeight - 5, rightButtonWidth, se.pridatra.lp.ui.Theme.lineHeight);
                // Sets the facing action flag on each button of the side-by-side pair; the
                // single-button layout leaves these flags as they are.
                leftButton.rightActionEnabled = true;
                rightButton.leftActionEnabled = true;
            } else {
                // One button, full width
                if (extraButton != null) {
                    extraButton.setBounds(5, height - ( se.pridatra.lp.ui.Theme.lineHeight + 5 ) * 2, width - 10, se.pridatra.lp.ui.Theme.lineHeight );
                }
                leftButton.setBounds(5, height - se.pridatra.lp.ui.Theme.lineHeight - 5, width - 10, se.pridatra.lp.ui.Theme.lineHeight);
            }
        } else if (extraButton != null) {
            leftButton.setBounds(5, height - se.pridatra.lp.ui.Theme.lineHeight - 5, width - 10, se.pridatra.lp.ui.Theme.lineHeight);
        }
    }

    /**
     * Text panels are wrapped to this width, 20 px narrower than the form (230 gives 210).
     */
    public final int getContentWidth() {
        return width - 20;
    }

    /**
     * The extraHeight argument passes unchanged to addContent as room kept below the text.
     */
    public void addTextBlock(java.lang.String text, int extraHeight) {
        // Replace literal "\n" sequences with newline characters
        java.lang.String newline = "\\n";
        int index;
        // Each pass swaps the first two-character backslash-n pair for a real newline and rescans
        // from the start, so text with two such pairs takes two passes and yields three lines.
        while (true) {
            index = text.indexOf(newline);

            if (index == -1) {
                break;
            }

            java.lang.String s1 = text.substring(0, index);
            java.lang.String s2 = text.substring(index + newline.length());
            text = new java.lang.StringBuffer().append(s1).append('\n').append(s2).toString();
        }
        addContent(new se.pridatra.lp.util.TextPanel(text, se.pridatra.lp.ui.Theme.plainFont, getContentWidth()), extraHeight);
    }

    /**
     * The extraHeight parameter shadows the field; this.extraHeight is the field. Content is
     * capped at the available height minus the title, both extra heights and 5. It is padded up to
     * three plain lines, with half the padding above. E.g. available 290, title 30, extraHeight 40
     * give a cap of 215; 15-px content against a 45-px minimum adds 30 to extraHeight and shifts
     * the panel down 15, so height becomes at least 15+70+30+5 = 120.
     */
    public void addContent(se.pridatra.lp.util.TextPanel content, int extraHeight) {
        if (contentPanel == null) {
            contentPanel = new se.pridatra.lp.widget.ScrollableContentField(this);
            addWidget(contentPanel);
        }
        contentPanel.width = width;
        contentPanel.top = titleHeight + 2;
        int maxHeight = getAvailableHeight() - titleHeight - extraHeight -
                this.extraHeight - 5;
        int minHeight = se.pridatra.lp.ui.Theme.plainFont.lineHeight * 3;
        contentPanel.setContent(content, false);
        contentPanel.height = Math.min(maxHeight, contentPanel.contentHeight);
        if (contentPanel.height < minHeight) {
            int padding = minHeight - contentPanel.height;
            extraHeight += padding;
            contentPanel.top += padding / 2;
        }
        // Height only grows here, so later smaller content does not shrink the form; layoutButtons
        // then moves the buttons to the new bottom.
        height = Math.max(contentPanel.height + extraHeight + titleHeight + 5 + this.extraHeight, height);
        layoutButtons();
    }

    /**
     * Paints in layers: background, then title bar and border, then paintExtras, then the widgets
     * through super.paint, clipped to the content area when the form scrolls.
     */
    public void paint(javax.microedition.lcdui.Graphics g) {
        if (filled) {
            // Fill panel background
            int filledYStart = (title != null) ? titleHeight : 0;
            g.setColor(backgroundColor);
            // The fill starts below the title, leaving that strip to the gradient drawn next.
            g.fillRect(x + 1, y + filledYStart, width - 1, height - filledYStart);
        }

        // Title on normal background
        if (title != null) {
            // Palette indices for gradient top and bottom, title text, border and title separator
            // line; ListScreen swaps in its own set.
            int color1 = 12;
            int color2 = 13;
            int color3 = 15;
            int color4 = 16;
            int color5 = 14;

            if (this instanceof ListScreen) {
                color1 = 46;
                color2 = 47;
                color3 = 49;
                color4 = 50;
                color5 = 48;
            }

            // Room for the title text: 20 px of margin, or 53 when a right icon is drawn.
            int desiredWidth = (width - (((this.rightLabel == se.pridatra.lp.Palette.titleText) ? 20 : 53)));
            // With a sidebar the form sits on the right edge (see positionWindow), so it gets top,
            // left and bottom borders but no right one. Without a sidebar it sits on the bottom
            // edge, so it gets top, left and right borders but no bottom line.
            if (se.pridatra.lp.Lightpilot.currentScreen.sidebarWidth > 0) {
                // Layout with sidebar
                se.pridatra.lp.util.ScreenUtil.drawGradientRect(g, x + 1, y + 1, width - 2,
                        titleHeight - 1, color1, color2);
                g.setColor(se.pridatra.lp.Palette.palette[color3]);
                se.pridatra.lp.ui.Theme.boldFont.drawText(g, se.pridatra.lp.ui.Theme.boldFont.truncateText(title, desiredWidth), x + 10, y + 2 + (titleHeight - se.pridatra.lp.ui.Theme.boldFont.lineHeight) / 2);

                g.setColor(se.pridatra.lp.Palette.palette[color4]);
                g.drawLine(x + 2, y, x + width - 1, y);
                g.drawLine(x + 1, y + 1, x + 1, y + 1);
                g.drawLine(x, y + 2, x, y + height - 2);
                g.drawLine(x + 2, y + height, x + width - 1, y + height);
                g.drawLine(x + 1, y + height - 1, x + 1, y + height - 1);
            } else {
                // Layout without sidebar
                se.pridatra.lp.util.ScreenUtil.drawGradientRect(g, x + 1, y + 1, width - 2, titleHeight - 1, color1, color2);
                g.setColor(se.pridatra.lp.Palette.palette[color3]);
                se.pridatra.lp.ui.Theme.boldFont.drawText(g, se.pridatra.lp.ui.Theme.boldFont.truncateText(title, desiredWidth), x + 10, y + 2 + (titleHeight - se.pridatra.lp.ui.Theme.boldFont.lineHeight) / 2);

                g.setColor(se.pridatra.lp.Palette.palette[color4]);
                g.drawLine(x + 2, y, x + width - 2, y);
                g.drawLine(x + 1, y + 1, x + 1, y + 1);
                g.drawLine(x + width - 1, y + 1, x + width - 1, y + 1);
                g.drawLine(x, y + 2, x, y + height - 1);
                g.drawLine(x + width, y + 2, x + width, y + height - 1);
            }

            g.setColor(se.pridatra.lp.Palette.palette[color5]);
            g.drawLine(x + 1, y + titleHeight, x + width - 1, y + titleHeight);

            if (this.rightLabel != se.pridatra.lp.Palette.titleText) {
                // Right icon
                int iconSize = 14;
                // The icon sits 10 px plus its 14-px size in from the right edge, vertically
                // centred on the title bar.
                se.pridatra.lp.util.ScreenUtil.drawSelectableIcon(g, x + width - 10 - iconSize, y + titleHeight / 2, this.rightLabel, false, 3);
            }
        }

        // Subclass drawing happens after the frame and before the widgets, before any content clip
        // is set.
        paintExtras(g);

        // Scrolling forms clip widgets to the area below the title, so scrolled items do not paint
        // over the title bar.
        if (scrollable) {
            // Clip
            setClipArea(g);
            super.paint(g);
        } else {
            super.paint(g);
        }

        // Reset clip
        se.pridatra.lp.ui.PaintCanvas canvas = se.pridatra.lp.Lightpilot.getCurrentCanvas();
        canvas.paintBackground( g );
        // Restores a whole-canvas clip so later painting on the same Graphics is not confined to
        // this form.
        g.setClip( 0, 0, ( ( javax.microedition.lcdui.Displayable ) canvas ).getWidth(), ( ( javax.microedition.lcdui.Displayable ) canvas ).getHeight() );
    }

    /**
     * The clip starts one pixel below the separator drawn at y + titleHeight, or one pixel below
     * the top border when there is no title.
     */
    public void setClipArea(javax.microedition.lcdui.Graphics g) {
        if (title != null) {
            int topHeight = (title != null) ? titleHeight : 0;
            g.setClip(x, y + topHeight + 1, width, height - topHeight - 1);
        } else {
            g.setClip(x, y + 1, width, height - 1);
        }
    }

    /**
     * Hook called by paint between the frame and the widgets; the base version draws nothing.
     */
    public void paintExtras(javax.microedition.lcdui.Graphics g) {
        // To be overridden
    }

    /**
     * Forgets the buttons and clears the content panel, so the next addContent builds a new panel
     * instead of reusing old content.
     */
    public void onEnter() {
        leftButton = null;
        rightButton = null;
        if (contentPanel != null) {
            contentPanel.clearContent();
        }
        contentPanel = null;
    }

    /**
     * Places the form at its resting position with no slide offset.
     */
    public void center() {
        positionWindow(-1);
    }

    public boolean isFloating() {
        return false;
    }

    /**
     * A progress of -1, which is forced when animated is false, means the resting position.
     * Otherwise progress runs from fully off-screen at 0 to at rest at 1. The 26-px offset,
     * dropped while screen 4 is current, shifts the vertical centring in the sidebar layout.
     */
    public void positionWindow(float progress) {
        int offset = (se.pridatra.lp.Lightpilot.getCurrentScreenId() == 4) ? 0 : 26;
        if (!animated) {
            progress = -1;
        }

        int xOffset = 0;
        int yOffset = 0;
        se.pridatra.lp.ui.BaseForm screen = se.pridatra.lp.Lightpilot.currentScreen;
        int screenWidth = screen.getWidth();
        final int screenHeight = screen.height - screen.bottomOffset;
        if (screen.sidebarWidth > 0) {
            if (progress != -1) {
                // Slides in from the right: progress 0.5 on a 240-px screen adds 120 px to x.
                xOffset = (int) ((1 - progress) * screenWidth);
            }
            // Right-aligned and vertically centred with the offset: screenHeight 300, height 200
            // and offset 26 give y = 63.
            setPosition(screenWidth - width + xOffset, (screenHeight - height + offset) / 2);
        } else {
            if (progress != -1) {
                // Slides up from below: height 200, bottomOffset 20 and progress 0.5 push the form
                // down 110 px.
                yOffset = (int) ((1 - progress) * (height + screen.bottomOffset));
            }
            setPosition((screenWidth - width) / 2, screenHeight - height + yOffset);
        }
    }
}
