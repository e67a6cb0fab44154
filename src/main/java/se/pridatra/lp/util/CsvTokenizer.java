package se.pridatra.lp.util;

import java.util.NoSuchElementException;

/// A simple string tokenizer for separated value sets. Note in particular that the nextToken()
/// method can throw a NoSuchElementException if more tokens are requested than actually exist
/// in the text.
public class CsvTokenizer {
  private String text = null;
  private int    pos  = 0;
  private char   sep  = ',';

  public CsvTokenizer() {}

  public CsvTokenizer(char separator) {
    sep = separator;
  }

  public CsvTokenizer(String text, char separator) {
    this(separator);
    setText(text);
  }

  public void setText(String text) {
    this.text = text;
    pos       = 0;
  }

  public String nextToken() {
    String token = null;
    // A pos of -1 means the final token has already been returned. setText() must have been called
    // before the first token is requested.
    int ix = text.indexOf(sep, pos);
    if (ix == -1)
      if (pos < 0)
        throw new NoSuchElementException();
      else {
        token = text.substring(pos);
        // A trailing separator yields a final empty token: "a," gives "a" and then "". Empty text
        // gives one empty token.
        pos   = -1;
      }
    else {
      token = text.substring(pos, ix);
      pos   = ix+1;
    }
    return token;
  }

  public boolean hasMoreTokens() {
    return (pos != -1);
  }

  public int nextInt() {
    return Integer.parseInt(nextToken());
  }

  public int nextIntOrDefault(int defValue) {
    String str = nextToken();
    return (str.length() > 0) ? Integer.parseInt(str) : defValue;
  }

  public int countTokens() {
    // Counts from the start of the text, whatever has already been consumed, and then restores the
    // current position.
    int savePos     = pos;
    pos             = 0;
    int tokenCount  = 0;
    while (hasMoreTokens()) {
      tokenCount++;
      nextToken();
    }
    pos = savePos;
    return tokenCount;
  }

  /// Append all but the first separatorChar-separated token of the second list to the first list. A null
  /// list is interpreted as empty. Returns null if the merged result is empty.
  public static String mergeLists(String first, String second, char separatorChar) {
    String line1 = (first == null) ? "" : first.trim();
    String line2 = (second == null) ? "" : second.trim();
    CsvTokenizer toks = new CsvTokenizer(line2, separatorChar);
    // When the second list is empty, this skipped token is "" and nothing is appended.
    toks.nextToken(); // The first token is skipped.
    StringBuffer labelBuf = new StringBuffer();
    labelBuf.append(line1);
    while (toks.hasMoreTokens()) {
      labelBuf.append(separatorChar).append(toks.nextToken());
    }
    String label = labelBuf.toString();
    return (label.length() == 0) ? null : label;
  }
}
