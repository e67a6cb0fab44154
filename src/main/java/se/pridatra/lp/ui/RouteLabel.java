/*
 * Lays out and draws a boxed label made of a name and an optional flag text, positioned around an
 * anchor point. layout computes the shown lines and the box and flag geometry as offsets centered
 * on the anchor, and caches them; paint then draws at a given left and top using those results, so
 * layout must run first. With wrap mode 1 the name is truncated to one line; otherwise it is split
 * at '/' separators onto a second line when it does not fit.
 */
package se.pridatra.lp.ui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Palette;

public class RouteLabel
{
    /**
     * Negative offset from the anchor x, half the label width, which centers the box on the
     * anchor.
     */
    private int boxLeft = 0;
    public int boxWidth = 0;
    public int boxHeight = 0;
    private int flagLeft = 0;
    /**
     * flagTop and flagHeight are set in paint, from the box height and whether a second line
     * exists.
     */
    private int flagTop = 0;
    private int flagWidth = 0;
    private int flagHeight = 0; 
    private String displayText = null;
    private String secondLine = null;
    private String flagText = null;
    private String text = null;
    private int availableWidth = 0;

    public void layout(String[] labels, int maxWidth, int wrapMode)
    {
        // Reserves 5 pixels of padding on each side, matching the +5 text offsets in paint.
        maxWidth -= 10;

        String name = labels[0];
        String flag = labels[1];

        // A cache check by reference, so equal strings held in different objects still redo the
        // layout.
        if (flag == flagText && name == text && maxWidth == availableWidth)
        {
            return;
        }

        TextRenderer renderer = Theme.plainFont;

        int flagWidth = 0;

        int i;

        text = name;

        flagText = flag;
        availableWidth = maxWidth;

        if (flagText != null)
        {
            flagText = renderer.truncateText(flagText, availableWidth);
            flagWidth = renderer.textWidth(flagText);
        }

        // The name gets what remains after the flag and its 10 pixels of padding.
        int textAvailableWidth = availableWidth - (flagWidth > 0 ? flagWidth + 10 : 0);

        displayText = text;
        secondLine = null;

        if (displayText != null)
        {
            if (wrapMode == 1)
            {
                displayText = renderer.truncateText(text, textAvailableWidth);
            }
            else
            {
                int labelWidth = renderer.textWidth(displayText);

                if (labelWidth > textAvailableWidth)
                {
                    // split the text at the last '/' until the first part fits
                    i = displayText.lastIndexOf('/');

                    while (labelWidth > textAvailableWidth && i != -1)
                    {
                        // Cuts one character either side of the '/', which suits " / " separators:
                        // "Main St / Oak Ave" gives "Main St" and "Oak Ave". Each pass cuts at an
                        // earlier '/', and the second line always holds everything after the
                        // latest cut.
                        displayText = text.substring(0, i - 1);
                        secondLine = text.substring(i + 2);

                        i = displayText.lastIndexOf('/');
                        labelWidth = renderer.textWidth(displayText);
                    }

                    // No separator left and still too wide: without a flag the name is truncated
                    // onto one line; with a flag the whole name moves to the second line, leaving
                    // the flag alone on the first.
                    if (i == -1 && labelWidth > textAvailableWidth)
                    {
                        if (flagText == null)
                        {
                            displayText = renderer.truncateText(text, availableWidth);
                            secondLine = null;
                        }
                        else
                        {
                            displayText = null;

                            secondLine = renderer.truncateText(text, availableWidth);
                        }
                    }
                    else if (secondLine != null)
                    {
                        secondLine = renderer.truncateText(secondLine, availableWidth);
                    }
                }
            }
        }

        int labelWidth = Math.max((displayText != null ? renderer.textWidth(displayText) + 10 : 0) + flagWidth + (flagText != null ? 10 : 0), (secondLine != null ? renderer.textWidth(secondLine) + 10 : 0));

        int offset = labelWidth / 2;

        boxHeight = (secondLine == null ? renderer.lineHeight + 3 : renderer.lineHeight * 2 + 3);

        if (text != null)
        {
            flagLeft = -offset;

            // When the name has moved entirely to the second line, the flag spans the full top
            // row.
            if (flagText != null && displayText == null && secondLine != null)
            {
                this.flagWidth = labelWidth - 1;
            }
            else
            {
                this.flagWidth = (flagWidth > 0 ? flagWidth + 10 : 0) - 1;
            }
        }
        else
        {
            flagLeft = -offset;
            this.flagWidth = labelWidth - 1;
        }

        boxLeft = -offset;
        // One less than the label width, because drawRect covers width + 1 pixels.
        boxWidth = labelWidth - 1;
    }

    public void paint(Graphics g, int left, int top)
    {
        TextRenderer renderer = Theme.plainFont;

        // Nothing is drawn when the first row is empty; this is safe for the layout above, because
        // a name moved to the second line always comes with a flag.
        if (displayText == null && flagText == null)
        {
            return;
        }

        int bottom = top + boxHeight;

        if (flagText != null)
        {
            flagTop = bottom - boxHeight;

            if (secondLine != null)
            {
                // With a second line, the flag covers only the top row.
                flagHeight = boxHeight - renderer.lineHeight - 2;
            }
            else
            {
                flagHeight = boxHeight;
            }
        }

        g.setColor(Palette.palette[197]);
        g.fillRect(left + boxLeft, top, boxWidth, boxHeight);

        if (flagText != null)
        {
            g.setColor(Palette.palette[198]);
            g.fillRect(left + flagLeft, flagTop, flagWidth, flagHeight);

            g.setColor(Palette.palette[195]);
            g.drawRect(left + flagLeft, flagTop, flagWidth, flagHeight);

            g.setColor(Palette.palette[196]);
            renderer.drawText(g, flagText, left + flagLeft + 5, flagTop + 3);
        }

        // The box outline is drawn after the flag fill so it stays visible over it.
        g.setColor(Palette.palette[195]);
        g.drawRect(left + boxLeft, top, boxWidth, boxHeight);

        g.setColor(Palette.palette[196]);

        if (displayText != null)
        {
            // With a flag, the name starts one pixel right of the flag's outline.
            int textLeft = (flagText == null ? left + boxLeft : left + flagLeft + flagWidth + 1);
            
            renderer.drawText(g, displayText, textLeft + 5, top + 3);
        }

        if (secondLine != null)
        {
            renderer.drawText(g, secondLine, left + boxLeft + 5, top + 3 + renderer.lineHeight);
        }
    }
}
