/*
 * Decodes one image layer from a stream: two drawing offsets, an optional parent index into layers
 * decoded earlier, and length-prefixed image bytes. Layers are drawn shifted back by their
 * offsets, and drawWithParent draws only the parent. The bytes consumed are added to
 * ServerRequest.bytesRead.
 */
package se.pridatra.lp.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.com.ServerRequest;

public class SpriteLayer {
    public Image image;
    private byte height, offsetX, offsetY;
    private SpriteLayer parent;

    public SpriteLayer(DataInputStream ds, SpriteLayer[] layers) throws IOException {
        offsetX = ds.readByte();
        offsetY = ds.readByte();
        byte parentIndex = ds.readByte();
        // -1 means no parent; any other index must point into the layers array passed in, so a
        // parent must be decoded before its children.
        if (parentIndex != -1) {
            if (layers == null || parentIndex < 0 || parentIndex >= layers.length) {
                throw new IOException("Invalid parent index: " + parentIndex);
            }
            parent = layers[parentIndex];
        }
        final int dataLength = ds.readShort();
        if (dataLength < 0) {
            throw new IOException("Invalid data length: " + dataLength);
        }
        byte[] data = new byte[dataLength];
        ds.readFully(data);
        image = Image.createImage(new ByteArrayInputStream(data));
        height = (byte) image.getHeight();
        // 5 covers the three header bytes and the two-byte length.
        ServerRequest.bytesRead += 5 + data.length;
    }

    public void drawSelf(Graphics g, ScreenPoint layerStart) {
        g.drawImage(image, layerStart.x - offsetX, layerStart.y - offsetY, 0);
    }

    /**
     * Draws only the parent at the given point, not this layer.
     */
    public void drawWithParent(Graphics g, ScreenPoint parentStart) {
        if (parent != null) {
            parent.drawSelf(g, parentStart);
        }
    }

    /**
     * Vertical offset minus half the image height.
     */
    public int getTopY() {
        return offsetY - height / 2;
    }
}
