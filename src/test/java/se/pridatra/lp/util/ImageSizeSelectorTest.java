package se.pridatra.lp.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ImageSizeSelectorTest {

    @Test
    public void picksTheImageNearestTheScreenSize() {
        // Each screen size maps to one of the sized images.
        assertEquals("/splash_240x432.png", ImageSizeSelector.splashFor(240, 400));
        assertEquals("/splash_240x320.png", ImageSizeSelector.splashFor(176, 208));
        assertEquals("/background_240x432.png", ImageSizeSelector.backgroundFor(240, 420, false));
        // The flag picks the "mm" background over the plain one.
        assertEquals("/mmBackground_240x432.png", ImageSizeSelector.backgroundFor(240, 420, true));
    }
}
