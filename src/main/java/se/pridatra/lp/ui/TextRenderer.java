package se.pridatra.lp.ui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.util.Box;
import se.pridatra.lp.util.ScreenUtil;

//
// Methods related to text rendering...
//

public final class TextRenderer
{
    public Font font = null; // stores the current font object
    public int lineHeight = 0; // font height plus vertical padding
    public int baselineOffset = 0; // added to the y-coordinate when drawing text
    public int verticalPadding = 0;

    /**
     * lineHeight includes the padding. baselineSkew is added to every top coordinate when drawing.
     */
    public TextRenderer(int face, int style, int size, int vPadding, int baselineSkew)
    {
        font = Font.getFont(face, style, size);
        lineHeight = font.getHeight() + vPadding;

        verticalPadding = vPadding;
        baselineOffset = baselineSkew;
    }

    public final int textWidth(String text)
    {
        return (text == null ? 0 : font.stringWidth(text));
    }

    //
    // Draws the specified text starting with its top-left at
    // position (left, top).
    //

    public final void drawText(Graphics g, String text, int left, int top)
    {
        if (text != null)
        {
            g.setFont(font);
            // MIDP treats anchor 0 as TOP | LEFT.
            g.drawString(text, left, baselineOffset + top, 0);
        }
    }

    //
    // Calculates and returns the required layout width
    // including the specified text plus left and right padding 
    //

    public final int paddedWidth(String text)
    {
        return (textWidth(text) + 8);
    }

    //
    // Draws a callout above the specified point and returns its
    // bounds, or null when the text is empty.
    //

    public final Box drawCallout(Graphics g, String text, int positionX, int positionY, boolean middleAligned, int maxWidth)
    {
        // Requires non-null text. Empty text draws nothing and returns null.
        if (text.length() > 0)
        {
            boolean walkingMode = Lightpilot.navigator.isWalkingMode();
            // The panel is cornerSize + 3 pixels tall, with cornerSize at least 22.
            int cornerSize = Math.max(22, lineHeight + 1);
            int imgSize = 10;
            int iconWidth = 10;
            int textOffset = 5;
            String cornerImage = Palette.nightMode ? "/trafficCorner_n.png" : "/trafficCorner.png";

            if (middleAligned)
            {
                // The middle-aligned form reserves room for the car marker. Icon width becomes 10
                // + 22 = 32, and the text starts at 27 instead of 5.
                iconWidth += (imgSize * 2) + 2;
                textOffset += (imgSize * 2) + 2;
            }

            // The panel sits wholly above positionY, centred on positionX. Example: with maxWidth
            // 200 and the marker, text is truncated to 168 pixels.
            int areaTop = positionY - (cornerSize + 3);
            int innerWidth = (maxWidth - iconWidth);

            text = truncateText(text, innerWidth);

            int areaWidth = iconWidth + textWidth(text);
            int areaLeft = positionX - (areaWidth / 2);

            ScreenUtil.drawTopCornerPanel(g, areaLeft, areaTop, areaWidth, cornerSize + 3, 127, 129, cornerImage);

            if (middleAligned)
            {
                ScreenUtil.drawCarMarker(g, 90, areaLeft + 1 + imgSize + 2, areaTop + 2 + ((cornerSize + 3) / 2), imgSize, walkingMode, true);
            }

            g.setColor(Palette.palette[205]);
            // Centres the line vertically within the panel, shifted 3 pixels down.
            drawText(g, text, areaLeft + textOffset, areaTop + 3 + (cornerSize + 3 - lineHeight) / 2);

            return new Box(areaLeft, areaTop, areaWidth, cornerSize + 3);
        }

        return null;
    }

    //
    // Draws the text horizontally centered on the specified point.
    //

    public final void drawAnchoredText(Graphics g, String text, int centerX, int top)
    {
        if (text != null)
        {
            g.setFont(font);
            g.drawString(text, centerX, top + baselineOffset, Graphics.TOP | Graphics.HCENTER);
        }
    }

    //
    // Draws outlined text, horizontally centered on x when middleHorizontally
    // is set, otherwise anchored at its top-left.
    //

    public final void drawTextAligned(Graphics g, String txt, boolean middleHorizontally, int x, int y, int outlineColorIndex, int textColorIndex)
    {
        int anchor = (middleHorizontally ? Graphics.TOP | Graphics.HCENTER : 0);

        drawOutlinedText(g, txt, anchor, x, y, outlineColorIndex, textColorIndex);
    }

    //
    // Draws the specified text with a one-pixel outline using the specified anchor.
    //

    public final void drawOutlinedText(Graphics g, String txt, int anchor, int x, int y, int outlineColorIndex, int textColorIndex)
    {
        if (txt != null)
        {
            g.setColor(Palette.palette[outlineColorIndex]);

            // baselineOffset is applied once, so the outline and the text share one baseline.
            y += baselineOffset;

            g.setFont(font);

            // drawing the outline...
            g.drawString(txt, x + 1, y + 1, anchor);
            g.drawString(txt, x + 1, y, anchor);
            g.drawString(txt, x + 1, y - 1, anchor);
            g.drawString(txt, x, y + 1, anchor);
            g.drawString(txt, x, y - 1, anchor);
            g.drawString(txt, x - 1, y + 1, anchor);
            g.drawString(txt, x - 1, y, anchor);
            g.drawString(txt, x - 1, y - 1, anchor);

            // and finally the text...

            g.setColor(Palette.palette[textColorIndex]);
            g.drawString(txt, x, y, anchor);
        }
    }

    /**
     * Returns the text unchanged when it is null or fits. Otherwise it is cut so the kept part
     * plus "..." fits maxSize.
     */
    public String truncateText(String text, int maxSize)
    {
        if (text != null && font.stringWidth(text) > maxSize)
        {
            int textSize = maxSize - font.stringWidth("...");
            // Starts by keeping all but the last two characters, then shortens one character at a
            // time.
            int indx = text.length() - 2;

            while (font.substringWidth(text, 0, indx) > textSize)
            {
                indx--;
            }

            // A trailing space is dropped so the ellipsis follows a word. Example: "Main Street"
            // cut after "Main " gives "Main...".
            if (indx > 0 && text.charAt(indx - 1) == ' ')
            {
                indx--;
            }

            text = text.substring(0, indx) + "...";
        }

        return text;
    }
}
