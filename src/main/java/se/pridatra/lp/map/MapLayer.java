/*
 * Holds one map layer as read from a stream, namely its bounds and a raw byte block, and decodes
 * that block into polylines, shapes and callouts only when decode is called. decode consumes
 * rawData, so repeated calls do nothing, and release drops the decoded objects. Any exception
 * during decoding leaves the layer empty rather than half-filled.
 */
package se.pridatra.lp.map;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.BoundingBox;
import se.pridatra.lp.util.StringIo;

// Map layer

public class MapLayer {

	public Object[] objects = null;
	public short count = 0;
	public BoundingBox bounds = null;
	
	private byte[] rawData = null;

	
	public MapLayer(DataInputStream din) throws IOException {
		int west = din.readInt();
		int north = din.readInt();
		int east = din.readInt();
		int south = din.readInt();
		bounds = new BoundingBox(west, north, east, south);

		// A short length of -1 escapes to a following int; readLength counts those 4 extra bytes
		// itself.
		int n = readLength(din);
		rawData = new byte[n];
		din.readFully(rawData);
		
		// The count is 16 bytes of bounds, 2 bytes for the length short, and the payload.
		ServerRequest.bytesRead += 18 + n;
	}

	
	/**
	 * If the low bit is set, the value takes two bytes: the first byte without its flag, shifted
	 * left 7, ORed with the next unsigned byte. Otherwise the byte is halved with its sign kept.
	 * Examples: 0x06 gives 3, 0xFC gives -2, and 0x03 followed by 0x10 gives (2 << 7) | 16 = 272.
	 */
	private int readVarInt(DataInputStream in) throws IOException {
		int result;
		byte b = in.readByte();
		if ((b & 1) == 1) {
			result = ((b & (~1)) << 7) | in.read();
		} else {
			result = b >> 1;
		}
		return result;
	}

	private int readLength(DataInputStream in) throws IOException {
		int n = in.readShort();
		if (n == -1) {
			n = in.readInt();
			ServerRequest.bytesRead += 4;
		}
		return n;
	}
	
	
	public void decode() {
		DataInputStream din = null;
		StringIo stringIo = null;
		if (rawData != null) {
			try {
				din = new DataInputStream(new ByteArrayInputStream(rawData));
				// Cleared before parsing, so a failed decode is not retried.
				rawData = null;
				
				count = din.readShort();
				objects = new Object[count];
				// Coordinates are in units of 1e-5 degree relative to the bounds' min corner. For
				// example, minX 12.5 gives originx 1250000, and a stored short of 300 yields
				// 12.503.
				int originx = (int)(bounds.minX * 100000.0f);
				int originy = (int)(bounds.minY * 100000.0f);
				for (int i=0; i<count; i++) {
					byte type = din.readByte();
					// An unrecognised type byte reads nothing further and leaves objects[i] null.
					switch (type) {
					case 1: // Polyline
					case 2: // Shape
						byte levels = din.readByte();
						int n = readVarInt(din);
						int k = 0;
						float[] pts = new float[n * 2];
						// The first point is an offset from the origin; each later point is a
						// varint delta from the previous one.
						int x = din.readShort() + originx;
						int y = din.readShort() + originy;
						pts[k++] = x / 100000.0f;
						pts[k++] = y / 100000.0f;
						for (int j=1; j<n; j++) {
							x += readVarInt(din);
							y += readVarInt(din);
							pts[k++] = x / 100000.0f;
							pts[k++] = y / 100000.0f;
						}
						objects[i] = new RoutePath(pts, levels, type == 2);
						// Only polylines get computeOutline, which replaces their points with an
						// offset polygon; shapes keep their raw points.
						if (type == 1)
							((RoutePath)objects[i]).computeOutline();
						break;
					case 3: // Callout
						// The string reader is created lazily, on the first callout only.
						if (stringIo == null)
							stringIo = new StringIo(false);
						x = din.readShort() + originx;
						y = din.readShort() + originy;
						byte side = din.readByte();
						String text = stringIo.readByteString(din);
						objects[i] = new MapCallout(x, y, side, text);
						break;
					}
				}						
			} catch (Exception e) {
			    objects = new Object[0];
			    count = 0;
				Lightpilot.logError("hatch", e);
			} finally {
				if (din != null)
					try {
						din.close();
					} catch (Exception e) {
						Lightpilot.logError("hatch2", e);						
					}
			}
			rawData = null;
		}
	}
	
	
	/**
	 * Clears the points of each RoutePath and drops the array; callouts are released together with
	 * the array.
	 */
	public void release() {
		rawData = null;
		bounds = null;
		if (objects != null) {
			for (int i=0; i<objects.length; i++) {
				Object go = objects[i];
				if (go != null && go instanceof RoutePath) { 
					((RoutePath)go).clearPoints();
					objects[i] = null;
				}
			}
			objects = null;
		}
	}

}
