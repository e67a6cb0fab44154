/*
 * Abstract holder of a single text constant, which is null.
 */
package se.pridatra.lp;

public abstract class Labels {
  public static final String text = null;
}
