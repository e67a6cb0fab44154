/*
 * Builds a map place from one search hit read off a binary stream, with optional fields gated by a
 * format version byte. It then supplies the hit's titles, a distance label, icon drawing and sort
 * scoring to the place machinery it extends. The constructor must read fields in exactly the
 * stream order. It adds the fixed-width parts it reads to ServerRequest.bytesRead. Hits with kind2
 * equal to 1 have their title parsed into readable detail text.
 */
package se.pridatra.lp.localsearch;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.CsvTokenizer;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.Place;
import se.pridatra.lp.util.PoiCategory;
import se.pridatra.lp.util.PostalAddress;
import se.pridatra.lp.util.ScreenPoint;
import se.pridatra.lp.util.ScreenUtil;
import se.pridatra.lp.util.SpriteLayer;
import se.pridatra.lp.util.StringIo;

// Search result entry
public class SearchResult extends Place {

	private String label = null;
	public byte kind2 = 0;	
	private PoiCategory category = null;
	private SpriteLayer icon = null;
	/**
	 * A value of -1 means no server distance was read; hasDistance tests for it.
	 */
	public short distance = -1;

	
	public SearchResult(PoiCategory owner, DataInputStream din, StringIo stringIo, boolean hasDistance, byte ver, SpriteLayer[] categoryIcons) throws IOException {
		setName(stringIo.readByteString(din));
		// The signed byte indexes categoryIcons directly, so only values 0 to 127 can select an
		// icon.
		icon = categoryIcons[din.readByte()];
		kind2 = din.readByte();
		// A true flag maps to level 0, and false maps to level 1.
		level = din.readBoolean() ? (byte) 0 : (byte) 1;
		title = stringIo.readShortString(din);
		category = owner;
		kind = 7;
		
		// Version 1 skips label, phone, web, order and address. Version 0 reads all of these plus
		// a note. Any other version reads everything except the note.
		if (ver != 1) {
			label = stringIo.readByteString(din);
			phone = stringIo.readByteString(din);
			web = stringIo.readByteString(din);
			order = din.readInt();
			ServerRequest.bytesRead += 4;
		}
		if (ver == 0)
			note = stringIo.readShortString(din);
		if (ver != 1) {
			if (din.readBoolean())
				info = new PostalAddress(din, stringIo);
		}
		// The note, if one was read, is kept after the parsed title text, separated by a blank
		// line.
		if (kind2 == 1 && title != null) {
			if (note != null) {
				note = buildDetailText(title) + "\n\n" + note;
			} else {
				note = buildDetailText(title);
			}
		}
		
		int posy = din.readInt();
		int posx = din.readInt();
		selectedFlag = (din.readByte() == 1);
		position = new GeoPoint(posy, posx);
		if (hasDistance) {
			distance = din.readShort();
			// One byte after the distance is read and discarded; the 3 added covers it together
			// with the 2-byte short.
			din.readByte();
			ServerRequest.bytesRead += 3;
		}
		ServerRequest.bytesRead += 12;
	}
	
	
	public String getTitle() {
		// Special case for hits displayed in a distance list; show distance in title.
		if (hasDistance()) {
			// Shows the distance from the current GPS position first, and the server-sent distance
			// in parentheses.
			String pref = ScreenUtil.formatDistanceShort(Lightpilot.gpsReceiver.position.distanceTo(position), false);
			String server = ScreenUtil.formatDistanceShort(distance, false);
			return "Distance: " + pref + " (" + server + ")";
		} else {
			return super.getTitle();
		}
	}
			

	public String getLabel() {
		// A label appears only when the hit has a position and either the receiver has a fix or
		// the category has an owner place.
		if (position != null && (Lightpilot.gpsReceiver.hasFix() || category.owner != null)) {
			// Return distance as label
			return ScreenUtil.formatDistanceShort(distance(), false);
		}
		return null;
	}
	
	
	public boolean hasDistance() {
		return (distance != -1);
	}
	
	
	public GeoPoint getLocation() {
		// Position of the category owner, if any
		Place op = category.owner;
		// Returns null when the category has no owner place.
		return op != null ? op.position : null; 
	}
	
	
	public String getLabel2() {
		return label;
	}
	
	
	public String getCategoryName() {
		return category.getTypeLabel();
	}
	
	
	public void paintItem(Graphics g, int x, int y, int anchor) {
		g.drawImage(icon.image, x, y, anchor);
	}
	
	
	public void draw(Graphics g, ScreenPoint p) {
		icon.drawSelf(g, p);
	}

	
	public void drawLabel(Graphics g, ScreenPoint p) {
		icon.drawWithParent(g, p);
	}
	


	/**
	 * Sort key 0 defers to the superclass. Any other key orders by ascending distance(), so the
	 * result is negative when this hit is nearer. o must be a SearchResult, or the cast throws.
	 */
	public int score(Object o, int sortKey) {
		SearchResult b = (SearchResult)o;
		if (sortKey == 0)
			return super.score(o, sortKey);
		else
			return distance() - b.distance();
	}

	
	public void showDetails(int sortKey, boolean pubTrans) {
		super.showDetails(sortKey, pubTrans);
	}
	
	
	/**
	 * Expects '#'-separated fields: version, speed limit, an ignored value, and comma-separated
	 * camera/road bearing pairs. For example, "1#50#500#90,0" gives a speed line and then one
	 * Direction line for bearing 90. A pair whose road bearing is 180 adds nothing, and
	 * "2#0#500#45,180" yields an empty string. Any other version, or any parse exception, returns
	 * src unchanged.
	 */
	private String buildDetailText(String src) {
		String result = src;
		try {
			CsvTokenizer toks = new CsvTokenizer(src, '#');
			int version = toks.nextInt();
			if (version == 1 || version == 2) {
				int speedLimit = toks.nextIntOrDefault(0);
				int dummy = toks.nextIntOrDefault(500);
				String bearingsString = toks.nextToken();
				StringBuffer buff = new StringBuffer();
				if (speedLimit != 0) {
					buff.append("Vitesse Limite");
					buff.append(": ");
					buff.append(ScreenUtil.formatSpeedRounded(speedLimit, true));
				}
				CsvTokenizer stoks = new CsvTokenizer(bearingsString, ',');
				while (stoks.hasMoreTokens()) {
					int cameraBearing = stoks.nextInt();
					int roadBearing = stoks.nextInt();
					if (roadBearing != 180) {
						buff.append("\n");
						buff.append("Direction");
						buff.append(": ");
						buff.append(ScreenUtil.compassPoint(cameraBearing));
					}
				}
				result = buff.toString();
			}
		} catch (Exception e) {
			// Ignore parsing errors
		}
		return result;
	}


	public int getOrder() {
		// The sort order is the icon's top Y, or 0 when there is no icon.
		return icon != null ? icon.getTopY() : 0;
	}
	
}
