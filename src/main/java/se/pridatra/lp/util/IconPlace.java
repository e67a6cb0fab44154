/*
 * Extends Place with an optional sprite-layer icon and two extra strings, all filled from a server
 * record by read. Drawing, labelling and ordering go to the icon's layer when read resolved one
 * and fall back to Place otherwise. The owning SearchResult supplies the parent index.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.com.ServerRequest;

public class IconPlace extends Place {
    private SearchResult parent = null;
    public String note2 = null;
    public String url = null;
    private SpriteLayer icon = null;
    public boolean selected = false;

    public IconPlace() {
        this.level = 0;
    }

    public IconPlace(SearchResult owningResult, DataInputStream in, StringIo io, SpriteLayer[] layers) throws IOException {
        this.parent = owningResult;
        read(in, io, layers);
    }

    public void read(DataInputStream in, StringIo io, SpriteLayer[] layers) throws IOException {
        // A true flag gives level 0 and a false flag gives level 1.
        this.level = in.readBoolean() ? (byte) 0 : (byte) 1;
        this.title = io.readShortString(in);
        // A byte string that comes back null keeps the field's previous value, so reading into an
        // existing object only replaces what the record sends. Title and note are replaced
        // outright, even with null.
        String newName = io.readByteString(in);
        this.name = newName != null ? newName : this.name;
        // One unsigned byte picks the layer. A value outside layers, including -1 at end of
        // stream, leaves the current icon as it was.
        int layer = in.read();
        if (layers != null && layer >= 0 && layer < layers.length) {
            this.icon = layers[layer];
        }
        String newNote2 = io.readByteString(in);
        this.note2 = newNote2 != null ? newNote2 : this.note2;
        String newUrl = io.readByteString(in);
        this.url = newUrl != null ? newUrl : this.url;
        String newWeb = io.readByteString(in);
        this.web = newWeb != null ? newWeb : this.web;
        this.kind = (byte) in.readShort();
        String newPhone = io.readByteString(in);
        this.phone = newPhone != null ? newPhone : this.phone;
        this.note = io.readShortString(in);
        if (in.readBoolean()) {
            this.info = new PostalAddress(in, io);
        }
        if (in.readBoolean()) {
            this.position = new GeoPoint(in.readInt(), in.readInt());
            // The two coordinate ints bypass StringIo, so they are counted here.
            ServerRequest.bytesRead += 8;
        }
        this.selected = in.readBoolean();
        // Counts seven fixed bytes: level, layer, info flag, position flag and selected at one
        // byte each, plus the two-byte kind.
        ServerRequest.bytesRead += 7;
    }

    public void paintItem(Graphics g, int x, int y, int anchor) {
        if (this.icon != null) {
            g.drawImage(this.icon.image, x, y, anchor);
        } else {
            super.paintItem(g, x, y, anchor);
        }
    }

    public void draw(Graphics g, ScreenPoint pt) {
        if (this.icon != null) {
            this.icon.drawSelf(g, pt);
        } else {
            super.draw(g, pt);
        }
    }

    public void drawLabel(Graphics g, ScreenPoint pt) {
        if (this.icon != null) {
            this.icon.drawWithParent(g, pt);
        } else {
            super.drawLabel(g, pt);
        }
    }

    public int getParentIndex() {
        // Returns 0 when there is no owning result.
        return this.parent == null ? 0 : this.parent.selected;
    }

    public int getOrder() {
        if (this.icon != null) {
            return this.icon.getTopY();
        }
        return 0;
    }
}
