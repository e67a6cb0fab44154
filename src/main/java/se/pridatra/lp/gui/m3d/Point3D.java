/*
 * Mutable 3D float point; normalize scales it in place to unit length.
 */
package se.pridatra.lp.gui.m3d;

import se.pridatra.lp.util.ScreenUtil;

public class Point3D {
  public float x, y, z;
  
  public Point3D() {}
  
  public final void normalize() {
    float dim = ScreenUtil.sqrtNewtonFloat(x*x + y*y + z*z, 12);
    x /= dim;
    y /= dim;
    z /= dim;
  }
}
