/*
 * Parses one traffic message from a server stream: a code, an optional title and description, a
 * type, text, expiry, an optional delay range, and a location that is a point, an area or a list
 * of points. The type selects the display name, the icon resource key and the category bit.
 * minDelay and maxDelay are compared with the navigator's route progress to give distance text.
 * The static drawCard paints a panel whose bottom edge is at the given top and which holds the
 * message distance, a time loss, or both.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Locator;
import se.pridatra.lp.Palette;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.widget.ListItem;

public class TrafficMessage implements ListItem {
	public int code = 0;
	
	public String text = null;
	public String title = null;
	public String description = null;
	
	public byte type = 0;
	public char locationType = 'P';
	public long expiryTime = 0;
	public int minDelay = -1;
	public int maxDelay = -1;
	public int delayStep = 0;
	public int delayLimit = 0;
	
	public TaggedPoint[] locations = null;
	public BoundingBox area = null;
	
	/**
	 * now is the reference instant for the expiry time. hasTitle and hasDelay must match how the
	 * stream was written, since each adds fields, and a mismatch misreads everything after it.
	 */
	public TrafficMessage(DataInputStream in, StringIo io, long now, boolean hasTitle, boolean hasDelay)
			throws IOException {
		code = in.readInt();
		if (hasTitle) {
			title = io.readShortString(in);
			description = io.readShortString(in);
		}
		type = (byte) in.read();
		// This byte is read and discarded so the following fields stay aligned.
		in.read();
		text = io.readByteString(in);
		
		// Expiry arrives as seconds relative to now, with 0 meaning none. For example, 3600
		// becomes now plus 3,600,000 ms, computed in long arithmetic because expiryTime is a long.
		expiryTime = in.readInt();
		if (expiryTime != 0) {
			expiryTime = now + expiryTime * 1000;
		}
		
		// Another byte read and discarded to keep alignment.
		in.read();
		
		// Effects are skipped
		int effectCount = in.read();
		// Each effect is five bytes, one byte and one int, read and thrown away.
		for (int i = 0; i < effectCount; i++) {
			in.read();
			in.readInt();
			ServerRequest.bytesRead += 5;
		}
		
		if (hasDelay) {
			minDelay = in.readInt();
			
			// The short holds the span above minDelay in units of 100. For example, minDelay 2000
			// and a short of 15 give maxDelay 3500. delayStep and delayLimit use the same scaling.
			maxDelay = minDelay + (in.readShort() * 100);
			
			delayStep = in.readShort() * 100;
			delayLimit = in.readShort() * 100;
		}
		
		// locationType decides which fields follow. For 'A' only area is set and locations stays
		// null, and for an unknown letter an error is logged and neither is set.
		locationType = (char) in.readByte();
		ServerRequest.bytesRead += 3 + 9;
		switch (locationType) {
		case 'P':
			locations = new TaggedPoint[1];
			int x = in.readInt();
			int y = in.readInt();
			byte kind = in.readByte();
			locations[0] = new TaggedPoint(x, y, kind);
			ServerRequest.bytesRead += 9;
			break;
			
		case 'A':
			int minX = in.readInt();
			int minY = in.readInt();
			int maxX = in.readInt();
			int maxY = in.readInt();
			area = new BoundingBox(minX, minY, maxX, maxY);
			ServerRequest.bytesRead += 16;
			break;
			
		case 'L':
			// The point count is one unsigned byte, so a list holds at most 255 points of 9 bytes
			// each: two ints and a kind byte.
			int locationCount = in.read();
			locations = new TaggedPoint[locationCount];
			for (int i = 0; i < locationCount; i++) {
				x = in.readInt();
				y = in.readInt();
				kind = in.readByte();
				locations[i] = new TaggedPoint(x, y, kind);
			}
			ServerRequest.bytesRead += 1 + locationCount * 9;
			break;
			
		default:
			Lightpilot.logError("Wrong location type in TrafficMessage " +
					"contructor:" + locationType, null);
		}
	}

	/**
	 * Types 1 to 7 map to French display names; any other value gets a generic label.
	 */
	public String getTypeName() {
		switch (type) {
		case 1:		return "Travaux";
		case 2:		return "Accident";
		case 3:		return "Bouchon";
		case 4:		return "État de la route";
		case 5:		return "Attention au gibier";
		case 6:		return "Signalisation défectueuse";
		case 7:		return "Vérification vitesse";
		default:	return "Message de trafic";
		}
	}

	/**
	 * Retrieves resource identifier for indicated traffic message type.
	 * @param type Traffic message type (1-7).
	 * @return Resource identifier.
	 */
	public static String getTypeKey(final int type) {
		// Uses the same numbering as getTypeName; paintItem and drawCard pass these keys to
		// ScreenUtil.drawIcon.
		switch (type) {
		case 1:		return "trafficRoadWork";
		case 2:		return "trafficAccident";
		case 3:		return "trafficQueue";
		case 4:		return "trafficRoadCondition";
		case 5:		return "trafficAnimal";
		case 6:		return "trafficLight";
		case 7:		return "trafficSpeedControl";
		default:	return "trafficOther";
		}
	}
	
	public void paintItem(final Graphics g, final int left, final int top,
			final int anchor) {
		ScreenUtil.drawIcon(g, left, top, getTypeKey(type), anchor);
	}
	
	/**
	 * Returns null when there is no expiry. Under two whole days away, it compares weekdays to
	 * show only the time, adding "demain" for the next day. DAY_OF_WEEK runs from 1 (Sunday) to 7
	 * (Saturday), so Saturday to Sunday is checked on its own. Otherwise formatDate is told
	 * whether fewer than five days remain.
	 */
	public String getValidityText() {
		if (expiryTime == 0) {
			return null;
		}
		
		Date expiryDate = new Date(expiryTime);
		Calendar calendar = Calendar.getInstance();
		if (calendar == null) {
			return "";
		}
		calendar.setTime(expiryDate);
		
		int msPerDay = 86400000;
		// Integer division truncates, so an expiry 47 hours away counts as 1 day and still gets
		// the short form.
		int daysFromNow = (int) ((expiryTime - System.currentTimeMillis()) / msPerDay);
		// Day 1 is Sunday
		if (daysFromNow < 2) {
			Calendar current = Calendar.getInstance();
			int expiryWeekDay = calendar.get(Calendar.DAY_OF_WEEK);
			int currentWeekDay = current.get(Calendar.DAY_OF_WEEK);
			if (currentWeekDay == expiryWeekDay) {
				return ScreenUtil.fillPlaceholder("Valable jusqu'à %1.",
						ScreenUtil.formatTime(calendar));
			} else if (currentWeekDay + 1 == expiryWeekDay
					|| (currentWeekDay == 7 && expiryWeekDay == 1)) {
				return ScreenUtil.fillPlaceholder("Valable jusqu'à demain %1.",
						ScreenUtil.formatTime(calendar));
			}
		}
		
		return ScreenUtil.fillPlaceholder("Valable jusqu'à %1.",
				ScreenUtil.formatDate(calendar, daysFromNow < 5));
	}
	
	public boolean isAccident() {
		return locationType == 'A';
	}
	
	/**
	 * Indicates whether this traffic message would fit inside a category
	 * defined by a bit mask.
	 * @param mask Bitwise mask of categories.
	 * @return Whether message fits in one of the categories.
	 */
	public boolean isInMask(int mask) {
		// Tests bit number type of mask. For example, type 3 with mask 8 (binary 1000) matches.
		return (mask & (1 << type)) > 0;
	}
	
	/**
	 * For point and list locations, a new box is built from locations on each call.
	 */
	public BoundingBox getArea() {
		if (area != null) {
			return area;
		}
		BoundingBox bounds = new BoundingBox();
		for (int i = 0; i < locations.length; i++) {
			bounds.include(locations[i]);
		}
		return bounds;
	}
	
	/**
	 * Gives "-" without an active route or once maxDelay is behind the route progress. Otherwise
	 * it shows minDelay and maxDelay minus progress, clamping the near end at 0 and appending the
	 * far end only when it formats differently. For example, progress 1000, minDelay 2000 and
	 * maxDelay 3500 give the texts for 1000 and 2500.
	 */
	public String getDelayText() {
		String delayText = "-";
		Locator locator = Lightpilot.navigator;
		if (locator.hasRoute()) {
			int inProgress = locator.getRouteProgress();
			
			int delayLeft = minDelay - inProgress;
			if (maxDelay - inProgress > 0) {
				delayText = ScreenUtil.formatDistanceShort(
						delayLeft < 0 ? 0 : delayLeft, false);
				if (minDelay != maxDelay) {
					String maxText = ScreenUtil.formatDistanceShort(
							maxDelay - inProgress, false);
					if (!maxText.equals(delayText)) {
						delayText += " - " + maxText;
					}
				}
			}
		}
		return delayText;
	}
	
	/**
	 * Two messages are equal when their codes match, whatever their other fields.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof TrafficMessage) {
			return ((TrafficMessage) obj).code == code;
		}
		return false;
	}

	/**
	 * Starts at one row and adds a second only when both a message distance and a time loss are
	 * shown. The returned Box gives the panel's real bounds, with width widened to fit the text if
	 * needed.
	 */
	public static Box drawCard(Graphics g, int left, int top, int width,
			TrafficMessage message, int timeLoss) {
		int rows = 1;

		/*
		 * Distance to the traffic message, if any.
		 */
		Locator locator = Lightpilot.navigator;
		int delayLimit = message != null ? message.minDelay
				- locator.getRouteProgress() : 0;
		// A distance already passed is shown as 0.
		String delayLabel = message != null ? ScreenUtil.formatDistanceShort(
				delayLimit <= 0 ? 0 : delayLimit, false) : null;
		int delayWidth = message != null ? ScreenUtil.measureBitmapText(
				delayLabel, 1) : 0;
		/*
		 * Time loss, if any.
		 */
		String lossLabel = timeLoss != 0 ? Integer.toString(timeLoss)
				+ " " + (timeLoss == 1 ? "mn" : "mn") : null;
		int lossWidth = timeLoss != 0 ? ScreenUtil.measureBitmapText(
				lossLabel, 1) : 0;

		if (delayLabel != null && lossLabel != null) {
			rows++;
		}

		/*
		 * card arrangement
		 */
		int rowHeight = ScreenUtil.fontHeight(1);
		// Rows are at least 22 pixels tall, the icon height assumed by the (iconSize - 22) / 2
		// centering.
		int iconSize = Math.max(22, rowHeight);

		int textWidth = Math.max(delayWidth, lossWidth);
		// The minimum width is the text plus 24 for the icon, three 5-pixel gaps and 1. For
		// example, 40-pixel text gives 80 when the given width is smaller.
		int panelWidth = Math.max(width, textWidth + 24 + 3 * 5
				+ 1);
		// Two 1-pixel borders plus 5 of padding, then icon size plus 5 per row; one row with
		// iconSize 22 gives 34.
		int panelHeight = 2 * 1 + 5 + (iconSize + 5)
				* rows;
		width = panelWidth;
		int panelTop = top - panelHeight;

		int paintTop = panelTop + 5 + 1;
		String trafficCornerImageResource = Palette.nightMode ? "/trafficCorner_n.png"
				: "/trafficCorner.png";
		ScreenUtil.drawCornerPanel(g, left, panelTop, panelWidth, panelHeight,
				panelHeight / 2, 1, 127, 129, 129, trafficCornerImageResource);

		/*
		 * paint traffic data if available
		 */
		if (message != null) {
			int iconTop = paintTop + (iconSize - 22) / 2;
			message.paintItem(g, left + 5, iconTop, 0);
			int labelTop = paintTop + (iconSize - rowHeight) / 2
					+ 2;
			int labelLeft = left + 24 + 5 * 2;
			ScreenUtil.drawBitmapText
					(g, delayLabel, labelLeft, labelTop, 1, false);
			// Moves down one row so a time loss, if any, is drawn beneath the message.
			paintTop += iconSize + 5;
		}
		/*
		 * paint time loss if defined
		 */
		if (timeLoss != 0) {
			// The time loss row borrows the queue icon of type 3.
			ScreenUtil.drawIcon(g, left + 5, paintTop
					+ (iconSize - 22) / 2, TrafficMessage.getTypeKey(3),
					0);
			//paint text
			int labelTop = paintTop + (iconSize - rowHeight) / 2;
			int labelLeft = left + 24 + 5 * 2;
			ScreenUtil.drawBitmapText
					(g, lossLabel, labelLeft, labelTop + 2, 1, false);
		}
		return new Box(left, panelTop, width, panelHeight);
	}
	
	public boolean isSelectable() {
		return false;
	}
	
	/**
	 * Prefers text, then a non-empty description, then the type name, while getTitle supplies the
	 * distance text.
	 */
	public String toString() {
		if (text != null) {
			return text;
		} else if (description != null && description.length() > 0) {
			return description;
		}
		return getTypeName();
	}
	
	public String getTitle() {
		return getDelayText();
	}
	
	public String getLabel() {
		return null;
	}
	
	public int getMenuIconType() {
		return 2;
	}
	
	public int getTextStyle() {
		return 0;
	}
	
	public short getRightCommand() {
		return 1;
	}
}
