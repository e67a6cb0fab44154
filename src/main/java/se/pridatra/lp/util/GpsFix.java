/*
 * Holds one GPS fix (position plus heading, speed, status and signal counters) and converts it to
 * and from a fixed binary record. Latitude and longitude travel as ints in units of 1e-5 degrees,
 * heading and speed as shorts, and state with a seconds timestamp only when `withState` is set.
 * Angle helpers compare a bearing with the heading. `drawCamBar` draws a status bar: the letters
 * GPS, an optional marker, then a label or camera image, then either signal bars or a cross,
 * chosen by `state`.
 */
package se.pridatra.lp.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.ui.BaseForm;
import se.pridatra.lp.ui.TextRenderer;
import se.pridatra.lp.ui.Theme;

public class GpsFix extends GeoPoint
{
	public int heading = 0;  // Degrees.
	public int flags = 0;
	public int speed = 0;

	/**
	 * `isActive` is false for 1, and for 0 once `count` exceeds 100; 0, 3 and 4 count as
	 * navigating, 3 and 4 as stopped, and `drawCamBar` draws a cross for any other value.
	 */
	public byte state = 0;
	/**
	 * With state 0 this turns the fix inactive above 100, and `drawCamBar` uses 100 / count as the
	 * bar count when `level` is 0.
	 */
	public int count = 0;
	/**
	 * Bar count for state 0, clamped to 1..6 when drawn.
	 */
	public int level = 0;
	/**
	 * Milliseconds, but serialized as whole seconds, so the sub-second part is lost on a round
	 * trip.
	 */
	public long timestamp = 0L;
	
	public int index = 0;
	
	public GpsFix()
	{
		super();
		updateTimestamp();
	}
	
	/**
	 * Reads the 12-byte record from `toBytes`, then stamps it with the current time, sets state 2
	 * and zeroes speed, so `getTitle` shows the last-known-position title and `isNavigating` is
	 * false.
	 */
	public GpsFix(byte[] normalCoded) throws IOException
	{
		this(new DataInputStream(new ByteArrayInputStream(normalCoded)), false);
		updateTimestamp();
		state = 2;
		speed = 0;
	}
	
	/**
	 * Field order must match `write`; e.g. a stored latitude of 5933000 becomes 59.33. Without
	 * `withState`, state and timestamp keep their defaults.
	 */
	public GpsFix(DataInputStream in, boolean withState) throws IOException
	{
		this.lat = in.readInt() / 100000.0f;
		this.lon = in.readInt() / 100000.0f;
		this.heading = in.readShort();
		this.speed = in.readShort();

		if (withState)
		{
			this.state = in.readByte();
			this.timestamp = in.readInt() * 1000L;
		}
	}
	
	/**
	 * 4 + 4 + 2 + 2 = 12 bytes, with no state or timestamp.
	 */
	public byte[] toBytes() throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		write(new DataOutputStream(out), false);
		return out.toByteArray();
	}
	
	/**
	 * `writeShort` keeps only the low 16 bits of heading and speed, and the timestamp is cut to an
	 * int of seconds.
	 */
	public void write(DataOutputStream out, boolean withState) throws IOException
	{
		out.writeInt(getLatE5());
		out.writeInt(getLonE5());
		out.writeShort(heading);
		out.writeShort(speed);
		if (withState)
		{
			out.writeByte(state);
			out.writeInt((int) (timestamp / 1000));
		}
	}
	
	public GpsFix(float lat, float lon, int heading)
	{
		super(lat, lon);
		this.heading = heading;
	}
	
	/**
	 * E.g. state 0 with count 101 gives false, and state 2 gives true.
	 */
	public boolean isActive()
	{
		return state != 1 &&
			(state != 0 || count <= 100);
	}
	
	public final boolean isNavigating()
	{
		return state == 0 ||
			state == 3 ||
			state == 4;
	}
	
	public final boolean isStopped()
	{
		return state == 3 ||
			state == 4;
	}
	
	public void updateTimestamp()
	{
		timestamp = System.currentTimeMillis();
	}

	/** Return smallest possible angle (pos or neg) to bearing. */
	public int angleDelta(int b)
	{
		// One wrap suffices only while both angles lie within 0..360; e.g. heading 350 and bearing
		// 10 gives -340, which becomes +20, and heading 10 with bearing 350 gives -20.
		int h = b - heading;
		if (h < -180) h += 360;
		else if (h > 180) h -= 360;
		return h;
	}
	
	/** The delta wrapped on the interval 0-360 and then turned around.
	 * But since the biggest angle is halfturn that means biggest is 180.
	 */
	public int angularDistance(int b)
	{
		return Math.abs(angleDelta(b));
	}
	
	public int getNorthOffset()
	{
		// E.g. heading 120 gives -30, which wraps to 330, and heading 0 gives 90.
		int delta = 90 - heading;
		if (delta < 0) delta += 360;
		return delta;
	}
	
	public boolean isHighSpeed()
	{
		// Compared in the raw units of `speed` as received.
		return speed > 70;
	}
	
	/** Whether the receiver gave a speed: it leaves -1 when it has none. */
	public boolean hasSpeed()
	{
		return speed >= 0;
	}
	
	/** Whether the receiver gave a course: it leaves -1 when it has none. */
	public boolean hasHeading()
	{
		return heading >= 0;
	}
	
	/**
	 * E.g. a right offset of 200 gives 200 - 18 - 7 = 175, and one row further left when debug
	 * mode is on and `sneakyLine` is set.
	 */
	private static int leftOffset(int rightOffset, boolean sneakyLine)
	{
		int left = rightOffset - 18;
		if (Lightpilot.debugMode && sneakyLine)
			left -= ScreenUtil.getRowHeight();
		left -= 7;
		return left;
	}
	
	private void drawLabel(Graphics g, int right, String label)
	{
		TextRenderer textRenderer = Theme.plainFont;
		int textWidth = textRenderer.textWidth(label);
		Image cam = ScreenUtil.getImage("/barCam.png");
		int camWidth = cam.getWidth();
		int camHeight = cam.getHeight();
		
		// E.g. text 40 wide and image 16 wide gives width 68, so `left` = right - 69.
		int width = 5 + 1 + textWidth + camWidth + 2 + 2;
		int height = 5 + Math.max(camHeight, textRenderer.lineHeight) + 3;
		
		int left = right - (width + 1);
		
		// Three nested rectangles make a 3-pixel border, two lines add a shadow below and right,
		// and the fill covers the inside; the box sits at fixed top rows, not at a caller's y.
		g.setColor(Palette.palette[229]);
		g.drawRect(left, 1, width, height);
		g.drawRect(left + 1, 2, width - 2, height - 2);
		g.drawRect(left + 2, 3, width - 4, height - 4);
		g.setColor(Palette.palette[230]);
		g.drawLine(left + 1, height + 2, left + width, height + 2);
		g.drawLine(left + width + 1, 2, left + width + 1, height + 2);
		g.setColor(Palette.palette[220]);
		g.fillRect(left + 3, 4, width - 5, height - 5);
		
		g.drawImage(cam, left + 3 + 1, 1 + (height - camHeight) / 2, 0);
		
		g.setColor(Palette.palette[225]);
		textRenderer.drawText(g, label, left + 3 + 1 + camWidth + 2, 4 + (height - textRenderer.lineHeight) / 2);
	}
	
	public Box drawCamBar(Graphics g, boolean warn, int xRight, int yTop, boolean flash, String label, boolean autodrive, boolean sneakyLine)
	{
		int xLeft = leftOffset(xRight, sneakyLine);
		int height = 26;
		g.setColor(Palette.palette[225]);

		final int width = 8;
		final int top = 5;
		final int markerHeight = 16;
		int yCar = yTop + (height + BaseForm.defaultLevel - 11) / 2 - 5;
		
		drawCode(g, xLeft - 9, yCar);
		// Returned to the caller: it spans from the GPS letters to `xRight`, 26 pixels high from
		// `yTop`.
		Box clip = new Box(xLeft - 9, yTop, xRight - xLeft + 9, height);

		if (autodrive)
			drawMarker(g, xLeft - (width + 1 + width + 1), yTop + top + BaseForm.defaultLevel, markerHeight);

		// A label wins over the flashing image, and `warn` picks the alternate image, anchored by
		// its top-right corner and pushed further left when the marker is shown.
		if (label != null)
			drawLabel(g, xLeft - 12, label);
		else if (flash)
		{
			int xCar = xLeft - (autodrive ? 19 : 11);
			g.drawImage(ScreenUtil.getImage(warn ? "/barCam_n.png" : "/barCam.png"), xCar, yTop + BaseForm.defaultLevel, Graphics.TOP | Graphics.RIGHT);
		}
		
		// Covers state 2 and any unknown value; each diagonal of the 12x12 cross is three adjacent
		// lines for thickness.
		if (state != 1 &&
			state != 0 &&
			state != 3 &&
			state != 4)
		{
			// Cross for a state without signal bars.
			int crossLeft = xLeft + 7;
			int crossTop = yTop + height - 14;
			int size = 11;
			g.setColor(Palette.palette[228]);
			g.drawLine(crossLeft, crossTop, crossLeft + size, crossTop + size);
			g.drawLine(crossLeft + 1, crossTop, crossLeft + size, crossTop + size - 1);
			g.drawLine(crossLeft, crossTop + 1, crossLeft + size - 1, crossTop + size);
			g.drawLine(crossLeft + size, crossTop, crossLeft, crossTop + size);
			g.drawLine(crossLeft + size - 1, crossTop, crossLeft, crossTop + size - 1);
			g.drawLine(crossLeft + size, crossTop + 1, crossLeft + 1, crossTop + size);
		}
		else
		{
			// Signal bars.
			int bars = 5;
			int marks = 6;
			int spikeWidth = 3;
			int spaceBetweenSpikes = 2;
			int baseHeight = 3;
			int stepHeight = 2;
			int stepSize = spikeWidth + spaceBetweenSpikes;
			int l = xLeft - 5;
			// E.g. level 0 with count 25 gives 4 bars, and count 200 gives 0, which is clamped to
			// 1; other states keep 5 bars, flat at 2 pixels and all in colour 227.
			if (state == 0)
			{
				g.setColor(Palette.palette[226]);
				bars = (level == 0 && count > 0) ? 100 / count : level;
			}
			else
			{
				g.setColor(Palette.palette[227]);
				stepHeight = 0;
				baseHeight = 2;
			}
			if (bars < 1) bars = 1;
			else if (bars > marks) bars = marks;
			
			int bottom = yTop + height - 3;
			// Six bars, 3 pixels wide on a 5-pixel pitch; from index `bars` on the colour
			// switches, so with 4 bars the last two look unlit.
			for (int i = 0; i < marks; i++)
			{
				if (i == bars)
					g.setColor(Palette.palette[227]);
				int left = l + i * stepSize;
				// In state 0 heights grow 2, 4, ... 12 pixels.
				int h2 = baseHeight + i * stepHeight - 1;
				for (int j = 0; j < spikeWidth; j++)
				{
					g.drawLine(left + j, bottom, left + j, bottom - h2);
				}
			}
		}
		return clip;
	}
	
	/**
	 * A 7-pixel-wide symbol whose shaft runs from y to y + h - 5, with crossbar and base near y +
	 * h.
	 */
	private void drawMarker(Graphics g, int x, int y, int h)
	{
		// Marker width 7.
		g.setColor(Palette.palette[226]);
		int cy = y + h;
		g.fillRect(x + 1, cy - 3, 5, 3);
		g.drawLine(x + 0, cy - 2, x + 6, cy - 2);
		g.fillRect(x + 2, y + 0, 3, h - 5);
		g.drawLine(x + 0, cy - 8, x + 6, cy - 8);
		g.drawLine(x + 1, cy - 7, x + 5, cy - 7);
		g.drawLine(x + 3, cy - 5, x + 3, cy - 5);
	}
	
	// Draws the letters GPS.
	private void drawCode(Graphics g, int x, int y)
	{
		x += 2;
		g.fillRect(x + 1, y + 0, 8, 2);
		g.fillRect(x + 0, y + 1, 2, 6);
		g.fillRect(x + 1, y + 6, 8, 2);
		g.fillRect(x + 7, y + 4 + 1, 2, 1);
		g.fillRect(x + 4, y + 3, 5, 2);
		x += 11;
		g.fillRect(x + 0, y + 0, 8, 2);
		g.fillRect(x + 0, y + 0, 2, 8);
		g.fillRect(x + 2, y + 4, 6, 2);
		g.fillRect(x + 7, y + 0 + 1, 2, 4);
		x += 11;
		g.fillRect(x + 1, y + 0, 7, 2);
		g.fillRect(x + 0, y + 1, 2, 3);
		g.fillRect(x + 1, y + 3, 6, 2);
		g.fillRect(x + 6, y + 3 + 1, 2, 3);
		g.fillRect(x + 0, y + 6, 7, 2);
	}

	public String getTitle()
	{
		// The receiver's own state 2 takes precedence over this fix's state.
		if (Lightpilot.gpsReceiver.state == 2)
			return "Position approximative actuelle";
		else if (state == 2)
			return "Dernière position connue";
		else
			return "Position actuelle";
	}
	
	public boolean isLocationValid()
	{
		// Latitude must be strictly inside ±85 (85.0 fails), while longitude accepts ±180 itself.
		return lat > -85.0F && lat < 85.0F &&
			lon >= -180.0F && lon <= 180.0F;
	}
}
