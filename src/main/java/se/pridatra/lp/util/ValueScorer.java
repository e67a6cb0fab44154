package se.pridatra.lp.util;

public interface ValueScorer {
    public int score(final Object argument, final int currentBest);
}
