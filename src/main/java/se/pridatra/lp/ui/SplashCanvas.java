/*
 * Draws a splash image centred on the canvas. The image is loaded on the first paint from a
 * resource picked for the screen size, and it is kept in a static field shared by all instances
 * until clearSplash drops it.
 */
package se.pridatra.lp.ui;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.util.ImageSizeSelector;

public class SplashCanvas extends Canvas {

    private static Image splashImage = null;

    public void paint(Graphics g) {
        try {
            int screenHeight = getHeight();
            int screenWidth = getWidth();

            // Loading happens under the timer lock. A missing resource leaves the image null, so
            // nothing is drawn and loading is tried again on the next paint.
            if (splashImage == null) {
                synchronized (Lightpilot.timerLock) {
                    String splashName = ImageSizeSelector.splashFor(screenWidth, screenHeight);
                    Lightpilot.logMessage("splash " + screenWidth + "x" + screenHeight);
                    try {
                        splashImage = Image.createImage(splashName);
                    } catch (IOException ex) {
                    }
                }
            }

            if (splashImage != null) {
                int x = (screenWidth - splashImage.getWidth()) / 2;
                int y = (screenHeight - splashImage.getHeight()) / 2;
                // When the image is taller than the screen, for example by 20 pixels, centring
                // gives -10 but the min picks -20. The image's bottom then lines up with the
                // screen's and its top is cut off.
                y = Math.min(y, screenHeight - splashImage.getHeight());
                g.drawImage(splashImage, x, y, 0);
            }
        } catch (Exception ex) {
            Lightpilot.logError("splash", ex);
        }
    }

    public void clearSplash() {
        splashImage = null;
    }
}
