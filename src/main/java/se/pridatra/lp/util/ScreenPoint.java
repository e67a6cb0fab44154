/*
 * Holds a screen coordinate plus outcode bits for line clipping: 1 right, 2 left, 4 bottom, 8 top.
 * The setters add bits rather than assign, so `clearOutcode` must run before each new
 * `setX`/`setY` pair or bits pile up into wrong flags.
 */
package se.pridatra.lp.util;

// Screen point with an outcode for line clipping.
public class ScreenPoint
{
	public int x,y;

	public byte outcode;
	
	public final void clearOutcode()
	{
		outcode = 0;
	}
	
	public final void setX(int offset, int right)
	{
		// `right` is exclusive: x == right counts as right of the screen.
		x = offset;
		if (x < 0)
			outcode += 2;  // Left
		else if (x >= right)
			outcode += 1;  // Right
	}
	
	public final void setY(int offset, int bottom)
	{
		y = offset;
		if (y < 0)
			outcode += 8;  // Top
		else if (y >= bottom)
			outcode += 4;  // Bottom
	}
	
	// Clip with margin.
	public final void setXWithMargin(int offset, int right, int margin)
	{
		// E.g. margin 10 and right 240 keep x from -10 to 249 inside.
		x = offset;
		if (x < -margin)
			outcode += 2;  // Left
		else if (x >= (right + margin))
			outcode += 1;  // Right
	}
	
	public final void setYWithMargin(int offset, int bottom, int margin)
	{
		y = offset;
		if (y < -margin)
			outcode += 8;  // Top
		else if (y >= (bottom + margin))
			outcode += 4;  // Bottom
	}

	public final boolean crossesEdge(ScreenPoint other)
	{
		// True when neither shared side is outside, so the segment may reach the visible area, and
		// the points differ; two inside points also give true.
		return (other.outcode & outcode) == 0 &&
			(other.x != x || other.y != y);
	}
	
	public final boolean isInside()
	{
		return outcode == 0;
	}
	
	public int distanceSquared(int px, int py)
	{
		int dx = x - px;
		int dy = y - py;
		return dx * dx + dy * dy;
	}
	
	public boolean equals(Object other)
	{
		ScreenPoint that = (ScreenPoint) other;
		return that.x == x && that.y == y;
	}
	
	public int hashCode()
	{
		// Uses x and y just as `equals` compares them, so equal points hash alike.
		return x * 31 + y;
	}
	
	public boolean isWithinBounds(int right, int bottom, int margin)
	{
		// Strict on both sides, unlike the margin setters: x == -margin is out here but inside for
		// `setXWithMargin`.
		return x > -margin && y > -margin &&
			x < right + margin && y < bottom + margin;
	}
}
