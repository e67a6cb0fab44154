/*
 * Parses a packed block of map symbols: a count followed by length-prefixed images, then a count
 * of symbol records whose icon and badge refer to those images by index. loadAll decodes every
 * image first, then calls the private constructor once per record on the same stream.
 */
package se.pridatra.lp.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Map marker symbol.
 */
public class MapSymbol {
	public int order = 0;
	public int backgroundColor = -1;
	public int textColor = -1;
	public String name = null;
	public String description = null;
	public String url = null;
	public String label = null;
	public boolean visible = false;
	public Image icon = null;
	public Image badge = null;

	public static MapSymbol[] loadAll(byte[] data) throws IOException {
		StringIo io = new StringIo(false);
		ByteArrayInputStream bytes = new ByteArrayInputStream(data);
		DataInputStream in = new DataInputStream(bytes);
		
		int imageCount = in.read();
		Image[] images = new Image[imageCount];
		// bufferPos tracks the stream's offset in data so Image.createImage can decode straight
		// from the array; it starts at 1, after the count byte. For example, with a first image
		// length of 100, that image is decoded from offset 3 and the next length is read at offset
		// 103.
		int bufferPos = 1;
		for (int i = 0; i < imageCount; i++) {
			int imgLen = in.readShort();
			bufferPos += 2;
			images[i] = Image.createImage(data, bufferPos, imgLen);
			// Skipping moves the stream past the image bytes so its position matches bufferPos
			// again.
			in.skip(imgLen);
			bufferPos += imgLen;
		}
		
		int symbolCount = in.read();
		MapSymbol[] symbols = new MapSymbol[symbolCount];
		for (int i = 0; i < symbolCount; i++) {
			symbols[i] = new MapSymbol(in, images, io);
		}
		
		return symbols;
	}
	
	private MapSymbol(DataInputStream in, Image[] images, StringIo io)
			throws IOException {
		order = in.readShort();
		backgroundColor = in.readInt();
		textColor = in.readInt();
		name = io.readByteString(in);
		description = io.readByteString(in);
		url = io.readByteString(in);
		label = io.readByteString(in);
		visible = in.readBoolean();
		
		// An index of -1 means no image; since readByte is signed, usable indexes are 0 to 127.
		byte iconIndex = in.readByte();
		byte badgeIndex = in.readByte();
		icon = iconIndex == -1 ? null : images[iconIndex];
		badge = badgeIndex == -1 ? null : images[badgeIndex];
	}
}
