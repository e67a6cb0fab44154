/*
 * Holds a page of search hits received from the server as a POI category whose items are IconPlace
 * objects. readFrom fills every field from a binary stream in one fixed order, and the nested
 * styles, steps and items are built from the same stream. getSortLabel and getBounds then read
 * that state, and getBounds caches its box in cachedArea until the next readFrom clears it.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;

import se.pridatra.lp.com.ServerRequest;

/// A search result containing one or more places.
public class SearchResult extends PoiCategory {
  public String     searchCountry = null;
  public String     searchActivity = null;
  public String     typeName    = null;
  public String     category    = null;
  public String     address     = null;
  public String     phoneNumber = null;
  public String     email       = null;
  public String     city        = null;
  public GeoPoint   location    = null;
  public String     label       = null;
  public String     url         = null;
  public String     note        = null;
  public MapLabel[] steps       = null;
  public String     summary     = null;
  public boolean    expanded    = true;
  private int       createdAt   = 0;

  public int count      = 0;
  public int page       = 0;
  public int pageCount  = 0;

  public SearchResult(String country, String typeName, String address, int type, int iconIndex) {
    this.searchCountry = country;
    this.typeName  = typeName;
    this.address   = address;
    this.type      = type;
    this.selected  = iconIndex;
  }

  public SearchResult(SearchResult s, String label) {
    this.searchCountry = s.searchCountry;
    this.searchActivity = s.searchActivity;
    this.typeName    = s.typeName;
    this.category    = s.category;
    this.address     = s.address;
    this.phoneNumber = s.phoneNumber;
    this.email       = s.email;
    this.city        = s.city;
    this.location    = s.location;
    this.type        = s.type;
    this.selected    = s.selected;
    this.url         = s.url;
    this.label       = label;
  }

  public void readFrom(DataInputStream dis, StringIo strHelp) throws IOException {
    // The low 16 bits of the clock at read time become this object's hashCode value.
    createdAt    = (int) (System.currentTimeMillis() & 0xFFFF);
    // Cleared so that getBounds recomputes the box from the newly read items.
    cachedArea   = null;
    int numStyle = dis.read();
    SpriteLayer[] styles = new SpriteLayer[numStyle];
    // Each layer receives the styles array while it is still being filled.
    for (int i = 0; i < numStyle; i++)
      styles[i] = new SpriteLayer(dis, styles);
    // readByte is signed, so -1 means no style, and any other value indexes styles.
    int styleIndex = dis.readByte();
    this.style   = (styleIndex == -1) ? null : styles[styleIndex];
    this.url     = strHelp.readShortString(dis);
    int numNotes = dis.readShort();
    // When numNotes is zero or negative, note and steps keep their earlier values.
    if (numNotes > 0) {
      this.note  = strHelp.readByteString(dis);
      this.steps = new MapLabel[numNotes];
      for (int i = 0; i < numNotes; i++)
        steps[i] = new MapLabel(dis, strHelp, styles);
    }
    this.expanded = dis.readBoolean();
    // Mode 2 makes getSortLabel show the hit count, and setSortMode(0) below replaces it when the
    // result is expanded.
    this.sortMode = 2;
    this.count    = dis.readShort();
    this.page     = dis.readShort();
    this.pageCount = dis.readShort();
    int nItems    = dis.readShort();
    items         = new IconPlace[nItems];
    for (int i = 0; i < nItems; i++)
      items[i]  = new IconPlace(this, dis, strHelp, styles);
    this.summary = strHelp.readShortString(dis);
    if (expanded)
      setSortMode(0);
    // Counts the fixed-size fields read here: 1 + 1 + 2 + 1 + 4 × 2 = 13 bytes.
    ServerRequest.bytesRead += 13;
  }

  public int hashCode() {
    return createdAt;
  }

  private String describeCount() {
    String style = null;
    String countStr = Integer.toString(count);
    // Type 1 and 0 map to fixed words, and type 7 uses typeName. Any other type gives a count-only
    // text.
    if (type == 1)
      style = "entreprises";
    else if (type == 0)
      style = "personnes";
    else if (type == 7)
      style = typeName;
    if (style == null)
      return ScreenUtil.fillPlaceholder("%1 trouv\u00e9es", countStr);
    else
      return ScreenUtil.fillPlaceholders("%1 %2 trouv\u00e9es", countStr, style);
  }

  public String getSortLabel() {
    if (sortMode == 2)
      return describeCount();
    else
      return super.getSortLabel();
  }

  public BoundingBox getBounds() {
    if (cachedArea == null) {
      BoundingBox b    = new BoundingBox();
      int numHidden    = 0;
      int numVisible   = 0;
      for (int i = 0, numItems = items.length; i < numItems; i++) {
        IconPlace ip = (IconPlace) items[i];
        if (ip.position != null) {
          b.include(ip.position);
          numVisible++;
        }
        else if (ip.selected && ++numHidden > numItems/2)
          return null;
      }
      // Caching happens only when at least one item has a position. Otherwise null is returned and
      // the loop runs again on the next call.
      if (numVisible > 0)
        cachedArea = b;
    }
    return cachedArea;
  }
}
