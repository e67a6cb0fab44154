/*
 * Stores a polyline or filled shape as flat float coordinate pairs and turns lines into drawable
 * ribbon polygons. offsetPolyline and drawRoute both walk the points and place one vertex on each
 * side of every joint. The offset width is adjusted for the turn angle and for latitude, and each
 * end gets a pointed cap vertex. The low nibble of type selects the width and symbols, and
 * getLineSymbol also checks the high nibble. drawRoute shares a single static scratch array
 * between calls.
 */
package se.pridatra.lp.map;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.gui.m3d.Map3dView;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.ScreenUtil;

// A map polyline or shape with a type code and its points
public final class RoutePath {
	
	public float[] points;
	public float[] outline;
	public final int type;
	public final boolean shape;
	
	/**
	 * Grown by drawRoute whenever a route needs more room; it never shrinks.
	 */
	private static float[] scratch = null;
	

	public RoutePath(float[] points, int type, boolean shape) {
		this.points = points;
		this.type = type;
		this.shape = shape;
	}

	public void clearPoints() {
		points = null;
	}
	
	/**
	 * Only types 3, 5, 7 and 10 map to an icon id; all others return 0.
	 */
	public int getIconId() {
		
		switch (type) {
		case 3:
			return 138;
		case 5:
			return 137;
		case 7:
			return 139;
		case 10:
			return 135;
		default: 
			return 0;
		}
	}
	
	
	public int getLineSymbol() {
		// Layer code 1 gives 147. Layer code 2 with colour code 0x10 to 0x30 gives 146. Everything
		// else gives 145.
		int colorCode = type & 0xF0;
		int layerCode = type & 0xF;
		if (layerCode == 0x1) {
			return 147;
		} if (layerCode == 0x2) {
			if (colorCode == 0x10 || colorCode == 0x20 || colorCode == 0x30)
				return 146;
			else
				return 145;
		} else {
			return 145;
		}
	}	
	
	
	/**
	 * Layer code 1 gives 150; every other type gives 151.
	 */
	public int getEndSymbol() {
		int colorCode = type & 0xF0;
		int layerCode = type & 0xF;
		if (layerCode == 0x1) {
			return 150;
		} if (layerCode == 0x2) {
			if (colorCode == 0x10 || colorCode == 0x20 || colorCode == 0x30)
				return 151;
			else
				return 151;
		} else {
			return 151;
		}
	}
	
	
	/**
	 * The width multiplier depends on the low nibble: 9 gives 0.7, 1 and 2 give 1.0, 4 gives 0.4,
	 * and anything else gives 0.5.
	 */
	private float scaleFactor(float scale) {
		switch ((type & 0xF)) {
		case 0x9:
			scale *= 0.7f;
			break;
		case 0x2:
		case 0x1:
			scale *= 1.0f;
			break;
		case 0x4:
			scale *= 0.4f;
			break;
		default:
			scale *= 0.5f;
		}
		return scale;
	}
	

	/**
	 * The outline must be computed first, because the next line overwrites points. The outline is
	 * 0.00001 wider than the body; for layer 4, the body is 0.000024 and the outline 0.000034.
	 */
	public void computeOutline() {
		float size = scaleFactor(0.00006f);
		outline = offsetPolyline(points, 0.00001f + size);
		points = offsetPolyline(points, size);
	}

	
	// Draw route using scratch array as vertex storage
	public static void drawRoute(GeoPoint[] pts, int fromIndex, int toIndex, float size, Map3dView view, Graphics g) {
		int index = fromIndex;
		if (fromIndex == toIndex)
			return;

		// Scale for latitude
		float latCos = ScreenUtil.cosAbsDegrees(pts[fromIndex].lat);
		// Longitude offsets are divided by cos(latitude) so the ribbon has even width; at 60
		// degrees the longitude offset doubles.
		float scale = size / latCos;
		
		GeoPoint p, q;
		float x, y, angle1, angle2;
		p = pts[index];
		q = pts[index + 1];
		x = p.lat;
		y = p.lon;
		angle1 = p.bearingTo(q);
		
		float cos, sin;
		cos = size * ScreenUtil.sinDegrees(angle1 - 90);
		sin = scale * ScreenUtil.cosDegrees(angle1 - 90);
		
		boolean roundCorner = false;

		int k = 0;
		// countPoints returns a vertex count and scratch holds two floats per vertex. For points 0
		// to 3 that is 10 vertices: one cap, two per point, and one cap.
		int pointCount = countPoints(fromIndex, toIndex);
		if (scratch == null || pointCount * 2 > scratch.length) {
			scratch = null;
			scratch = new float[pointCount * 2];
		}
		
		// The start cap vertex lies 0.7 widths behind the first point, opposite the first bearing.
		scratch[k++] = x - size * ScreenUtil.sinDegrees(angle1) * 0.7f;
		scratch[k++] = y - scale * ScreenUtil.cosDegrees(angle1) * 0.7f;
		scratch[k++] = x + cos;
		scratch[k++] = y + sin;
		scratch[k++] = x - cos;
		scratch[k++] = y - sin;

		for (int i=index+1; i<toIndex; index=i++) {
			p = pts[i];
			q = pts[i + 1];
			x = p.lat;
			y = p.lon;
			angle2 = p.bearingTo(q);

			float angle = averageAngle(angle1, angle2);
			float deltaAngle = normalizeAngle(angle1, angle2);  
			// The mitre offset size / cos(delta / 2) grows without bound as a turn nears 180
			// degrees. Turns beyond 100 degrees therefore close the current polygon at this joint
			// and draw the rest as a new one.
			if (deltaAngle < -100 || deltaAngle > 100) {
				// Sharp turn: finish this polygon and start a new one from here
				roundCorner = true;
				angle = angle1 + 90;
				cos = size;
			} else {
				// Mitre width example: a 60-degree turn gives size / cos 30, about 1.155 times
				// size.
				cos = size / ScreenUtil.cosDegrees(deltaAngle / 2.0f);
			}
			float cosX = cos * ScreenUtil.sinDegrees(angle - 180); 
			float cosY = cos * ScreenUtil.cosDegrees(angle - 180) / latCos; 
			scratch[k++] = x + cosX;
			scratch[k++] = y + cosY;			
			scratch[k++] = x - cosX;
			scratch[k++] = y - cosY;
			angle1 = angle2;

			if (roundCorner) {
				view.fillPolygon(g, scratch, k / 2);
				// index still holds the previous joint here, so index + 1 is the current joint i,
				// and the new polygon starts where this one ended.
				RoutePath.drawRoute(pts, index + 1, toIndex, size, view, g);
				return;
			}
		}  // end: for
		
		// q is the last point, pts[toIndex], even when the loop body never ran.
		x = q.lat;
		y = q.lon;

		cos = size * ScreenUtil.sinDegrees(angle1 + 90);
		sin = scale * ScreenUtil.cosDegrees(angle1 + 90);

		scratch[k++] = x - cos;
		scratch[k++] = y - sin;
		scratch[k++] = x + cos;
		scratch[k++] = y + sin;
		scratch[k++] = x + size * ScreenUtil.sinDegrees(angle1)  * 0.7f;
		scratch[k++] = y + scale * ScreenUtil.cosDegrees(angle1) * 0.7f;

		view.fillPolygon(g, scratch, k / 2);
	}
	


	// Returns polyline offset at right hand side.
	public static float[] offsetPolyline(float[] source, float size) {
		// A single two-float point is returned as is, without any offset.
		if (source.length == 2) // Assume point
			return source;
		
		int length = source.length;

		// Scale for latitude
		float latCos = ScreenUtil.cosAbsDegrees(source[0]);
		float scale = size / latCos;
		
		float x, y, angle, angle1, angle2;
		x = source[0];
		y = source[1];
		angle1 = computeAngle(source[0], source[1], source[2], source[3]);
		
		float cos, sin;
		cos = size * ScreenUtil.sinDegrees(angle1 - 90);
		sin = scale * ScreenUtil.cosDegrees(angle1 - 90);
		
		int k = 0;
		// Each interior point adds two vertices and each end adds three, so n points need 4n + 4
		// floats, which equals length * 2 + 4.
		float[] result = new float[length * 2 + 4];

		result[k++] = x - size * ScreenUtil.sinDegrees(angle1) * 0.7f;
		result[k++] = y - scale * ScreenUtil.cosDegrees(angle1) * 0.7f;
		result[k++] = x + cos;
		result[k++] = y + sin;
		result[k++] = x - cos;
		result[k++] = y - sin;

		for (int i=2; i<length-2; i+=2) {
			x = source[i];
			y = source[i+1];
			float x2 = source[i+2];
			float y2 = source[i+3];
			angle2 = computeAngle(x, y, x2, y2);
			angle = averageAngle(angle1, angle2);
			// Unlike drawRoute, sharp turns are not split here, so the mitre widens freely.
			cos = size / ScreenUtil.cosDegrees(normalizeAngle(angle1, angle2) / 2.0f);
			
			float cosX = cos * ScreenUtil.sinDegrees(angle - 180); 
			float cosY = cos * ScreenUtil.cosDegrees(angle - 180) / latCos; // Compensate for latitude
			result[k++] = x + cosX;
			result[k++] = y + cosY;
			result[k++] = x - cosX;
			result[k++] = y - cosY;
			angle1 = angle2;
		}

		x = source[length-2];
		y = source[length-1];
		cos = size * ScreenUtil.sinDegrees(angle1 + 90);
		sin = scale * ScreenUtil.cosDegrees(angle1 + 90);
		result[k++] = x - cos;
		result[k++] = y - sin;
		result[k++] = x + cos;
		result[k++] = y + sin;
		result[k++] = x + size * ScreenUtil.sinDegrees(angle1) * 0.7f;
		result[k++] = y + scale * ScreenUtil.cosDegrees(angle1) * 0.7f;
		
		return result;
	}
	

	/**
	 * The y difference is scaled by the cosine of the mean x so the heading reflects true
	 * proportions; identical points give angle 0.
	 */
	private static int computeAngle(float x1, float y1, float x2, float y2) {
		// Scale y difference by cos of the mean x
		float x = (x2 - x1);
		float y = (y2 - y1) * ScreenUtil.cosAbsDegrees((x1 + x2) / 2.0f);		
		int angle;
		if (x == 0f && y == 0f)
			angle = 0;
		else
			angle = ScreenUtil.headingDegrees(x, y);
		return angle;
	}
	
	
	/**
	 * Sums unit vectors, so wrap-around pairs such as 350 and 10 do not average to 180, and then
	 * adds 90 to the resulting heading.
	 */
	private static float averageAngle(float a1, float a2) {
		float cos1 = ScreenUtil.cosDegrees(a1);
		float cos2 = ScreenUtil.cosDegrees(a2);
		float sin1 = ScreenUtil.sinDegrees(a1);
		float sin2 = ScreenUtil.sinDegrees(a2);
		float cosX = cos1 + cos2;
		float sinX = sin1 + sin2;
		return ScreenUtil.headingDegrees(sinX, cosX) + 90f;
	}
	
	
	/**
	 * Wraps the difference into -180 to 180; for example, 350 - 10 = 340 becomes -20.
	 */
	private static float normalizeAngle(float a1, float a2) {
		float diff = (a1 - a2);
		if (diff < -180)
			diff += 360;
		else if (diff > 180)
			diff -= 360;
		return diff;
	}
	
	/**
	 * Vertex count for a span: two per point plus one cap vertex at each end.
	 */
	public static int countPoints(int fromIndex, int toIndex) {
		return (toIndex - fromIndex + 1) * 2 + 2;  
	}
}
