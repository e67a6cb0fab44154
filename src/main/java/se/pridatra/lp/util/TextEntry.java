package se.pridatra.lp.util;

import se.pridatra.lp.ui.TextRenderer;

// An individual entry in a TextPanel: either a header icon or a line of styled text.
class TextEntry {
  /**
   * Header entries have a null renderer. paintItems() relies on this to draw them as icons.
   */
  String headerText; // text is null in these
  String text;       // headerText is null in these
  TextRenderer renderer;
  /**
   * A color of -1 leaves the current Graphics colour in use.
   */
  int color = -1, offset;
  boolean advance;
  private final TextPanel owner;

  TextEntry(TextPanel owner, String text, TextRenderer renderer, int offset, boolean advance) {
    this.owner = owner;
    this.text = text;
    this.renderer = renderer;
    this.offset = offset;
    this.advance = advance;
  }

  TextEntry(TextPanel owner, String text, TextRenderer renderer, int color, int offset, boolean advance) {
    this.owner = owner;
    this.text = text;
    this.renderer = renderer;
    this.color = color;
    this.offset = offset;
    this.advance = advance;
  }

  TextEntry(TextPanel owner, String headerText, int offset) {
    this.owner = owner;
    this.headerText = headerText;
    this.offset = offset;
    // Headers take no vertical space, so the next line is drawn on the same row as the icon.
    this.advance = false;
  }

  /**
   * Leaves headerText in place. Only text entries are cleared.
   */
  public void release() {
    text = null;
    renderer = null;
  }
}
