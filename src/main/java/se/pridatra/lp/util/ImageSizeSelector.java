/*
 * Picks the bundled image whose size is closest to a screen size, scoring each candidate by the
 * sum of absolute width and height differences. The lowest score wins, and ties keep the earlier
 * candidate. Each lookup caches its answer for the last size asked, so a repeat call with the same
 * size skips the scan. The splash and background caches are separate, and one background scan
 * fills both the plain and the mm choice.
 */
package se.pridatra.lp.util;

public class ImageSizeSelector {
    public String path;
    public int width;
    public int height;

    /**
     * Candidates listed in scan order; on equal scores the earlier one is kept.
     */
    static ImageSizeSelector[] splashImages =
            {
                    new ImageSizeSelector("/splash_240x320.png", 240, 320),
                    new ImageSizeSelector("/splash_240x432.png", 240, 432),
            };

    static ImageSizeSelector[] backgroundImages =
            {
                    new ImageSizeSelector("/background_240x320.png", 240, 320),
                    new ImageSizeSelector("/background_240x432.png", 240, 432),
            };

    static ImageSizeSelector[] mmBackgroundImages =
            {
                    new ImageSizeSelector("/mmBackground_240x320.png", 240, 320),
                    new ImageSizeSelector("/mmBackground_240x432.png", 240, 432)
            };

    /**
     * The cache starts keyed to 0x0, so a first call with 0 and 0 skips the scan and returns null.
     */
    private static int lastSplashWidth = 0, lastSplashHeight = 0;
    private static String cachedSplash = null;

    private static int lastBackgroundWidth = 0, lastBackgroundHeight = 0;
    private static String cachedBackground = null;
    private static String cachedMmBackground = null;

    /**
     * Example: 240x400 scores 80 against 240x320 and 32 against 240x432, so the 432 image is
     * chosen.
     */
    public static String splashFor(int w, int h) {
        if (lastSplashWidth != w || lastSplashHeight != h) {
            lastSplashWidth = w;
            lastSplashHeight = h;
            int bestScore = 1000000;
            for (int i = 0; i < splashImages.length; i++) {
                ImageSizeSelector candidate = splashImages[i];
                int score = Math.abs(candidate.width - w) + Math.abs(candidate.height - h);
                if (score < bestScore) {
                    bestScore = score;
                    cachedSplash = candidate.path;
                }
            }
        }
        return cachedSplash;
    }

    /**
     * Both variants are recomputed together whenever the size changes; preferMm only selects which
     * cached path comes back.
     */
    public static String backgroundFor(int w, int h, boolean preferMm) {
        if (lastBackgroundWidth != w || lastBackgroundHeight != h) {
            lastBackgroundWidth = w;
            lastBackgroundHeight = h;
            int bestScore = 1000000;
            for (int i = 0; i < backgroundImages.length; i++) {
                ImageSizeSelector candidate = backgroundImages[i];
                int score = Math.abs(candidate.width - w) + Math.abs(candidate.height - h);
                if (score < bestScore) {
                    bestScore = score;
                    cachedBackground = candidate.path;
                }
            }
            bestScore = 1000000;
            for (int i = 0; i < mmBackgroundImages.length; i++) {
                ImageSizeSelector candidate = mmBackgroundImages[i];
                int score = Math.abs(candidate.width - w) + Math.abs(candidate.height - h);
                if (score < bestScore) {
                    bestScore = score;
                    cachedMmBackground = candidate.path;
                }
            }
        }
        // The mm path is returned only when it was requested and one was found.
        return preferMm && cachedMmBackground != null ? cachedMmBackground : cachedBackground;
    }

    public ImageSizeSelector(String path, int width, int height) {
        this.path = path;
        this.width = width;
        this.height = height;
    }
}
