package se.pridatra.lp.util;

/// A rectangle on the screen: the area that a piece of drawing or text takes.
public class Box {
  public int x;
  public int y;
  public int width;
  public int height;

  public Box(int x, int y, int width, int height) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  /// Move the box by dx, dy, as from a panel's coordinates to the screen's.
  public void setPosition(int dx, int dy) {
    x += dx;
    y += dy;
  }
}
