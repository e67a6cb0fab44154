/*
 * Declares a single method that scores against another object under an int sort mode.
 */
package se.pridatra.lp.util;

public interface ValueScorer {
    public int score(final Object other, final int sortMode);
}
