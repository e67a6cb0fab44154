package se.pridatra.lp.util;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.ui.TextRenderer;
import se.pridatra.lp.ui.Theme;

/// A scrolling panel displaying an array of text rows.
public class TextPanel {
  /// Items to display: String lines, Integer spacings, TextEntry lines or headers, Image objects,
  /// places, points and traffic messages.
  protected Vector items = new Vector();

  /// Default renderer for text items.
  public TextRenderer renderer = null;

  /// Panel width in pixels
  private int width = 0;

  /// Set when a header has been added; text is then indented to make room for its icon.
  public boolean indented = false;

  /// True while all items are plain strings of one line height each.
  public boolean autoHeight = true;

  /// When set, all strings starting with '@' will be displayed with big speed warning icons.
  public boolean warningMode = false;

  /// When set, a line will be rendered for "@SEPARATOR" items.
  public boolean hasSeparator = false;

  /// Set to true to render text items centered rather than left-adjusted.
  public boolean centered = false;

  /// Set to true to render Image items centered rather than left-adjusted.
  public boolean centerImages = false;

  /// Construct a TextPanel of the specified width containing no text.
  public TextPanel(TextRenderer renderer, int width) {
    this.renderer = renderer;
    this.width = width;
  }

  /// Construct a TextPanel of the specified width containing the specified text.
  /// Line feed characters ('\n') can be embedded in the text to force line breaks.
  public TextPanel(String text, TextRenderer renderer, int width) {
    this.renderer = renderer;
    this.width = width;
    addText(text);
  }

  public int getWidth() {
    return width;
  }

  // Manually add one line to the panel, truncated to the panel width.
  public void addLine(String text) {
    // Stays a plain String, so autoHeight is left unchanged.
    items.addElement(renderer.truncateText(text, width));
  }

  // Add one line of text to the panel, truncated to fit beside the offset.
  public void addWrappedText(String text, TextRenderer renderer, int offset, boolean advance) {
    autoHeight = false;
    items.addElement(new TextEntry(this, renderer.truncateText(text, width - offset), renderer, offset, advance));
  }

  // Add a place to the panel, shown as its distance.
  public void addComponent(Place comp) {
    autoHeight = false;
    items.addElement(comp);
  }

  // Add a location to the panel as an automatically calculated distance
  public void addPoint(GeoPoint point) {
    autoHeight = false;
    items.addElement(point);
  }

  // Add free-format text to the panel.
  public void addText(String text) {
    wrapText(text, null, -1, 0);
  }

  // Add indented text to the panel.
  public void addIndentedText(String text, int offset) {
    wrapText(text, null, -1, offset);
  }

  // Add automatically wrapped text to the panel and return the box it occupies
  public Box layoutText(String text, TextRenderer renderer) {
    return wrapText(text, renderer, -1, 0);
  }

  // Add automatically wrapped text to the panel and return the box it occupies
  public Box wrapText(String text, TextRenderer renderer, int color, int offset) {
    // The top is measured before anything is added, so the returned box covers only this text.
    int top = getTotalHeight();
    int oldCount = items.size();
    int start = 0, ix = -1;
    boolean isFirst = true;
    // Each '\n'-separated segment is wrapped on its own. Only the first segment has isFirst set,
    // so later "<b>" headings get half a line of spacing before them.
    for (; (ix = text.indexOf('\n', start)) != -1; start = ix+1, isFirst = false)
      addWrappedLine(text.substring(start, ix), width - offset, isFirst, renderer, color, offset);
    // start == 0 means there was no '\n': "a\nb" adds "a" in the loop and "b" here.
    if (start == 0)
      addWrappedLine(text, width - offset, isFirst, renderer, color, offset);
    else
      addWrappedLine(text.substring(start), width - offset, isFirst, renderer, color, offset);
    int newCount = items.size();
    int bot = getTotalHeight(), w2 = width - offset;
    // Exactly one new item means the text fit on a single line. The box then gets that line's
    // width plus the 27-pixel indent instead of the full panel width.
    if ((newCount - 1) == oldCount) {
      String s = (items.lastElement() instanceof TextEntry) ? ((TextEntry) items.lastElement()).text : (String) items.lastElement();
      w2 = 27 + (renderer == null ? this.renderer : renderer).textWidth(s);
    }
    return new Box(0, top, w2, bot-top);
  }

  // Add fixed number of pixels of vertical spacing.
  public void addSpacing(int pixels) {
    items.addElement(new Integer(pixels));
    autoHeight = false;
  }

  // Add a static image to the panel.
  public void addImage(Image image) {
    // A null image adds nothing, but autoHeight is still cleared.
    if (image != null)
      items.addElement(image);
    autoHeight = false;
  }

  // Add a traffic text message to the panel.
  public void addTextItem(TrafficMessage item) {
    items.addElement(item);
    autoHeight = false;
  }

  // Add a header with the specified X offset to the panel.
  public void addHeader(String header, int offset) {
    indented = true;
    autoHeight = false;
    items.addElement(new TextEntry(this, header, offset));
  }

  public void addWarning(String text) {
    addText("@"+text);
    autoHeight = false;
    // Once set, every String starting with '@' in the panel is drawn as a warning, including
    // strings added earlier.
    warningMode = true;
  }

  public void addSeparator() {
    addText("@SEPARATOR");
    autoHeight = false;
    hasSeparator = true;
  }

  private void addStyledLine(String text, TextRenderer renderer, int color, int offset) {
    // Only lines with no renderer, offset or colour stay plain Strings. Anything else is stored as
    // a TextEntry, which ends the autoHeight fast path.
    if (renderer == null && offset == 0 && color == -1)
      items.addElement(text);
    else {
      autoHeight = false;
      items.addElement(new TextEntry(this, text, (renderer == null) ? this.renderer : renderer, color, offset, true));
    }
  }

  private void addWrappedLine(String line, int width, boolean isFirst, TextRenderer renderer, int color, int offset) {
    TextRenderer theRenderer = (renderer == null) ? this.renderer : renderer;
    // The heading is expected to close with a 4-character tag: "<b>Title</b>" becomes "Title".
    if (line.startsWith("<b>")) {
      if (!isFirst)
        addSpacing(theRenderer.lineHeight/2);
      theRenderer = Theme.boldFont;
      // Setting renderer as well makes every wrapped piece a TextEntry in the bold font.
      renderer = theRenderer;
      line = line.substring(3, line.length()-4);
      color = Palette.palette[4];
    }
    if (theRenderer.textWidth(line) <= width)
      addStyledLine(line, renderer, color, offset);
    else {
      String out = null;
      int lineLen = line.length(), lineStart = 0;
      // Inside a URL, '/' is not a break point, so paths are not split at every segment.
      boolean urlHelp = line.indexOf("http://") > -1, last;
      for (int i = 0; i < lineLen; i++) {
        char c = line.charAt(i);
        last = (i == lineLen-1);
        // Break characters stay at the end of the current piece. A space ends the piece before
        // itself and is dropped.
        boolean sugg = ((c == '/') && !urlHelp) || (c == '-') || (c == '\\') || (c == ';');
        boolean isSpace = (c == ' ');
        String s;
        if (isSpace || last || sugg) {
          s = line.substring(lineStart, isSpace ? i : i+1);
          // s runs from lineStart to the candidate break. While it fits, it is remembered as out
          // and the scan goes on.
          if (theRenderer.textWidth(s) > width) {
            // No earlier break fitted, so a single word is wider than the line and has to be
            // hyphenated.
            if (out == null) {
              // We have to wrap in the middle of a word. Append '-'
              // after each character until the line doesn't fit.
              StringBuffer buf = new StringBuffer(s.length());
              int j = 0, m = s.length();
              for (; j < m; j++) {
                buf.append(s.charAt(j));
                String hyphenated = buf.toString() + '-';
                if (theRenderer.textWidth(hyphenated) > width)
                  break;
                out = hyphenated;
              }
              if (j < m) {
                addStyledLine(out, renderer, color, offset);
                lineStart += j; // The hyphen is not part of the source text.
                // Steps back so the current character is examined again against the new lineStart.
                i -= 1;
              }
              out = null;
            }
            else {
              addStyledLine(out, renderer, color, offset);
              lineStart += out.length();
              // Skips one leading space so the next line does not start with it.
              if (line.charAt(lineStart) == ' ')
                lineStart++;
              out = null;
              i -= 1;
            }
          }
          else
            out = s;
        }
      }
      // Whatever is left after the last break becomes the final line.
      addStyledLine(line.substring(lineStart), renderer, color, offset);
    }
  }

  // Paint all items and return the total height of drawn content.
  public int paintItems(Graphics g, int x, int y1) {
    int lineHeight = renderer.lineHeight;
    int numItems = items.size(), y = y1;
    // 27 pixels is the indent reserved for header icons. centerX is the middle of the indented
    // text area.
    int textX = x, centerX = x + (width + (indented ? 27 : 0))/2;
    if (indented)
      textX += 27;
    // Centres a 22-pixel icon vertically within the line, then raises it by 2 pixels.
    int iconYOffset = (lineHeight-22)/2-2;
    for (int i = 0; i < numItems; i++) {
      Object item = items.elementAt(i);
      if (item instanceof String) {
        String itemStr = (String) item;
        // Same tests in the same order as getTotalHeight(). Both must agree, or the scroll height
        // and the painted height differ.
        if (hasSeparator && itemStr.equals("@SEPARATOR")) {
          if (indented)
            g.drawLine(x+27, y+2, x+width, y+2);
          else
            g.drawLine(x+20, y+2, x+width-20, y+2);
          y += 7;
        }
        else if (warningMode && itemStr.startsWith("@")) {
          Image img = ScreenUtil.getImage("/largeSpeedWarning.png");
          int h = img.getHeight(), yOff = ScreenUtil.fontHeight(3)-13;
          g.drawImage(img, centerX, y, Graphics.TOP|Graphics.HCENTER);
          ScreenUtil.drawBitmapText(g, itemStr.substring(1), centerX, y+(h-yOff)/2, 3, true);
          y += h+5;
        }
        else if (itemStr.length() == 0) {
          // An empty string gives half a line of blank space.
          y += lineHeight/2;
        }
        else {
          if (centered)
            renderer.drawAnchoredText(g, itemStr, centerX, y);
          else
            renderer.drawText(g, itemStr, textX, y);
          y += lineHeight;
        }
      }
      else if ((item instanceof Integer)) {
        y += ((Integer) item).intValue();
      }
      else if ((item instanceof TextEntry)) {
        int oldColor = 0;
        TextEntry entry = (TextEntry) item;
        // Headers draw an icon without advancing y, so the next text shares their row.
        if (entry.renderer == null && entry.headerText != null) {
          // This is a header item, put an icon before it.
          ScreenUtil.drawIcon(g, x + entry.offset, y + iconYOffset, entry.headerText, 0);
        }
        else if (entry.renderer != null && entry.text != null) {
          if (entry.color != -1) {
            oldColor = g.getColor();
            // The previous colour is restored after drawing so the colour does not carry over to
            // later items.
            g.setColor(entry.color);
          }
          if (centered)
            entry.renderer.drawAnchoredText(g, entry.text, centerX, y);
          else
            entry.renderer.drawText(g, entry.text, textX + entry.offset, y);
          if (entry.color != -1)
            g.setColor(oldColor);
          if (entry.advance)
            y += entry.renderer.lineHeight;
        }
      }
      else if (item instanceof Image) {
        // Images do not advance y here or add height in getTotalHeight(). Room for them comes from
        // spacing added separately.
        if (centerImages)
          g.drawImage((Image) item, centerX, y, Graphics.TOP|Graphics.HCENTER);
        else
          g.drawImage((Image) item, x, y, 0);
      }
      else if (item instanceof Place) {
        String dist = ScreenUtil.formatDistanceShort(((Place) item).distance(), false);
        Theme.plainFont.drawText(g, dist, x + 27 + 10 + 5, y);
        y += Theme.plainFont.lineHeight;
      }
      else if (item instanceof GeoPoint) {
        GeoPoint pt = (GeoPoint) item;
        // The distance is recomputed on every paint. It requires the receiver position to be
        // non-null.
        int dist = Lightpilot.gpsReceiver.position.distanceTo(pt);
        String distStr = ScreenUtil.formatDistanceShort(dist, false);
        Theme.plainFont.drawText(g, distStr, x + 27 + 10 + 5, y);
        y += Theme.plainFont.lineHeight;
      }
      else if (item instanceof TrafficMessage) {
        Theme.plainFont.drawText(g, ((TrafficMessage) item).getDelayText(), x + 27 + 10, y);
        y += Theme.plainFont.lineHeight;
      }
    }
    return y - y1;
  }

  // Paint the panel on the specified graphics context at the specified location and with the
  // specified scrolled offset. When all items are plain lines, only the items that appear in the
  // specified clipHeight region are painted.
  public void paint(Graphics g, int x, int y, int scrollY, int clipHeight) {
    if (autoHeight) {
      int lineHeight = renderer.lineHeight, numItems = items.size();
      // Valid only because autoHeight guarantees every item is a String exactly one lineHeight
      // tall. Example: scrollY 45, lineHeight 15, clipHeight 60 gives items 3 up to 9 (exclusive).
      // The extra 2 cover partly visible rows.
      int startItem = scrollY / lineHeight, maxItem = Math.min(numItems, startItem + (clipHeight / lineHeight) + 2);
      int itemY = y - scrollY + (startItem * lineHeight);
      for (int i = startItem; i < maxItem; i++) {
        String text = (String) items.elementAt(i);
        renderer.drawText(g, text, x, itemY);
        itemY += lineHeight;
      }
    }
    else
      paintItems(g, x, y - scrollY);
  }

  public int getCount() {
    return items.size();
  }

  public Object getItem(int index) {
    return items.elementAt(index);
  }

  // Calculate the total pixel height of the panel.
  public int getTotalHeight() {
    int height = 0, lineHeight = renderer.lineHeight, numItems = items.size();
    // The same invariant lets the height be computed without walking the items.
    if (autoHeight)
      height = numItems * lineHeight;
    else {
      for (int i = 0; i < numItems; i++) {
        Object item = items.elementAt(i);
        if (item instanceof String) {
          String text = (String) item;
          if (hasSeparator && text.equals("@SEPARATOR"))
            height += 7;
          else if (warningMode && text.startsWith("@"))
            height += ScreenUtil.getImage("/largeSpeedWarning.png").getHeight()+5;
          else if (text.length() == 0)
            height += lineHeight/2;
          else
            height += lineHeight;
        }
        else if ((item instanceof Integer))
          height += ((Integer) item).intValue();
        else if ((item instanceof TextEntry)) {
          TextEntry entry = (TextEntry) item;
          // Header entries do not advance and add no height.
          if (entry.advance)
            height += entry.renderer.lineHeight;
        }
        else if ((item instanceof GeoPoint))
          height += Theme.plainFont.lineHeight;
        else if (item instanceof Place)
          height += Theme.plainFont.lineHeight;
        else if (item instanceof TrafficMessage)
          height += Theme.plainFont.lineHeight;
      }
    }
    return height;
  }

  // Return the pixel width of the longest String item in this panel.
  public int getMaxLabelWidth() {
    int maxWidth = 0;
    for (int i = 0; i < items.size(); i++) {
      Object item = items.elementAt(i);
      // Only plain String items are measured. TextEntry lines are ignored.
      if (item instanceof String) {
        String text = (String) item;
        int textWidth = renderer.textWidth(text);
        if (textWidth > maxWidth)
          maxWidth = textWidth;
      }
    }
    return maxWidth;
  }

  public void dispose() {
    if (items != null) {
      for (int i = 0; i < items.size(); i++) {
        Object item = items.elementAt(i);
        if (item != null && (item instanceof TextEntry))
          ((TextEntry) item).release();
        items.setElementAt(null, i);
      }
      // After this the panel must not be used again: every method that reads items will throw.
      items = null;
    }
  }
}
