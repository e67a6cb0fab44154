/*
 * Reads a map label from a stream and shows it as a non-selectable list item whose painted content
 * is only its image, with text as toString and hint as the title.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.widget.ListItem;

public class MapLabel implements ListItem {
	public String text;
	public SpriteLayer image;
	public String hint;
	public String detail;
	
	public MapLabel(DataInputStream in, StringIo io, SpriteLayer[] images)
			throws IOException {
		text = io.readByteString(in);
		// in.read() gives 0–255, or -1 at end of stream, and is used directly as an index into
		// images. The byte is consumed even when images is null, so hint and detail stay aligned.
		int imageIndex = in.read();
		if (images != null) {
			image = images[imageIndex];
		}
		hint = io.readByteString(in);
		detail = io.readByteString(in);
		ServerRequest.bytesRead++;
	}
	
	/**
	 * Draws nothing when the label has no image, which is the case when the constructor was given
	 * a null image array.
	 */
	public void paintItem(final Graphics g, final int left, final int top, final int anchor) {
		if (image != null) {
			g.drawImage(image.image, left, top, anchor);
		}
	}
	
	public boolean isSelectable() {
		return false;
	}
	
	public String toString() {
		return text;
	}
	
	public String getTitle() {
		return hint;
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
