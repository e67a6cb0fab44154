/*
 * Draws a one-line text callout box with a small arrow whose tip sits at a given screen point,
 * plus a grey shadow for it. side 0 places the arrow near the box's left edge, side 1 near its
 * right edge, and any other value centres the box over the tip. Each drawing method recomputes the
 * same box size from the plain font.
 */
package se.pridatra.lp.map;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Palette;
import se.pridatra.lp.ui.TextRenderer;
import se.pridatra.lp.ui.Theme;
import se.pridatra.lp.util.GeoPoint;

// One map callout rectangle
public class MapCallout extends GeoPoint {
	
	public byte side;
	public String text;
	public boolean visible = false;

	
	public MapCallout(int posy, int posx, byte side, String text) {
		super(posy, posx);
		this.side = side;
		this.text = text;
	}

	
	public void drawCallout(Graphics g, int x, int y) {
		TextRenderer tr = Theme.plainFont;
		
		int textWidth = tr.textWidth(text);
		int lineHeight = tr.lineHeight;

		int inset = 3;
		int arrowHeight = inset * 2;
		int arrowWidth =  inset;

		// Example: a text width of 40 with inset 3 gives width 45; a line height of 12 gives
		// height 15.
		int width = textWidth + inset * 2 - 1;
		int height = lineHeight + inset;
		
		// With side 0, fromLeft is x - 6, so the arrow sits 6 px in from the left edge; side 1
		// mirrors this at the right edge.
		int fromLeft = x - width/2; // Center at x
		int bottom = y - arrowHeight;
		if (side == 0)
			fromLeft = x - arrowWidth * 2;
		else if (side == 1)
			fromLeft = x - width + arrowWidth * 2;
		// The box bottom lies arrowHeight (6 px) above the tip at y.
		int fromTop = bottom - height;

		g.setColor(Palette.palette[174]); // Background
		g.fillRect(fromLeft + 1, bottom - height, width - 1, height);
	
		g.setColor(Palette.palette[175]); // Border
		// The border is drawn as separate lines that stop one pixel short of each corner, leaving
		// the corners open.
		g.drawLine(fromLeft + 1, fromTop, fromLeft + width - 1, fromTop);
		g.drawLine(fromLeft, fromTop + 1, fromLeft, bottom - 1);
		g.drawLine(fromLeft + width, fromTop + 1, fromLeft + width, bottom - 1);

		// The bottom edge is split into two lines, leaving a gap from x - arrowWidth to x +
		// arrowWidth where the arrow joins the box.
		g.drawLine(fromLeft + 1, bottom, x - arrowWidth - 1, bottom);
		g.drawLine(x + arrowWidth + 1, bottom, fromLeft + width - 1, bottom);

		g.setColor(Palette.palette[173]); // Text
		tr.drawText(g, text, fromLeft + inset, fromTop + inset + 1);
		
		// The arrow is filled with the background colour after the border, so it merges with the
		// box interior; only its two slanted sides are then outlined.
		g.setColor(Palette.palette[174]);
		g.fillTriangle(x, y, x + arrowWidth, y - arrowHeight, x - arrowWidth, y - arrowHeight);

		g.setColor(Palette.palette[175]);
		g.drawLine(x, y, x + arrowWidth, y - arrowHeight);
		g.drawLine(x, y, x - arrowWidth, y - arrowHeight);
	}
	
	
	// Grey shadow, offset below and right of the callout
	public void drawTail(Graphics g, int x, int y) {
		TextRenderer tr = Theme.plainFont;
		
		int textWidth = tr.textWidth(text);
		int lineHeight = tr.lineHeight;

		int pad = 3;
		int outset = pad * 2;
		int inset =  pad;

		int width = textWidth + inset * 2 - 1;
		int height = lineHeight + inset;
		
		int fromLeft = x - width/2; // Center at x
		int fromTop = y - height - outset;
		if (side == 0)
			fromLeft = x - inset * 2;
		else if (side == 1)
			fromLeft = x - width + inset * 2;

		int height2 = height + outset;

		// The shadow is a slanted quadrilateral whose top edge is shifted right by 30% of the full
		// height and whose bottom edge by 30% of the arrow height, all in integer division.
		// Example: height 15 and outset 6 give height2 21, outset2 12, inset2 3, shiftTop 6 and
		// shiftBottom 1.
		int outset2 = 6 * (height2) / 10;
		int inset2 = 6 * (outset) / 10;
		int shiftTop = 3 * (height2) / 10;
		int shiftBottom = 3 * (outset) / 10;

		int top = fromTop + outset2;
		int bottom = fromTop + height + inset2;
		int right = fromLeft + width + shiftTop;
		int rightBottom = fromLeft + width + shiftBottom;
		int left = fromLeft + shiftTop;
		int leftBottom = fromLeft + shiftBottom;
		int pointX = x + inset + shiftBottom;
		
		g.setColor(0x777777);
		g.fillTriangle(leftBottom, bottom, right, top, left, top); // Left corner
		g.fillTriangle(leftBottom, bottom, right, top, rightBottom, bottom); // Right corner
		// A thin triangle runs from the tip down to the shadow bottom, extending inset +
		// shiftBottom to the right.
		g.fillTriangle(x, y, x, bottom, pointX, bottom); // Point
	}
	
}
