/*
 * Shows the navigator's current route as scrollable text instructions. The route paints itself
 * from scrollOffset into the content area and returns the offset it settled on along with its text
 * height. The up and down keys move the offset to the previous or next instruction, a different
 * route resets the offset to the top, and command 0 leaves the screen.
 */
package se.pridatra.lp.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Locator;
import se.pridatra.lp.route.Route;

public class TextRouteScreen extends BaseForm {

    private Locator routeProvider = null;
    private Route shownRoute = null;

    public TextRouteScreen(PaintCanvas canvas) {
        super(canvas, 1, 38);
        title = "Itinéraire textuel";
        scrollable = true;
        routeProvider = Lightpilot.navigator;
        selectedIndex = 0;
        setTitleAndIcon("Itinéraire textuel", "textDescription_28x28");
    }

    public boolean updateLayout() {
        return true;
    }

    private Route getRoute() {
        // Asks the navigator on every call, so a newly set route shows up on the next paint.
        return routeProvider.getRoute();
    }

    public void handleCommand(short commandId) {
        switch (commandId) {
            case 0:
                Lightpilot.popScreen();
                break;
        }
    }

    public void paint(Graphics g) {
        if (getRoute() != shownRoute) {
            // another route: from its first instruction
            shownRoute = getRoute();
            scrollOffset = 0;
        }
        int screenWidth = getWidth();
        // The width leaves room for the scrollbar, and the height is the area between contentTop
        // and bottomOffset. ret[0] becomes the new offset and ret[1] plus contentTop becomes the
        // content height.
        int[] ret = getRoute().paint(g, scrollOffset, 0, contentTop,
                screenWidth - Theme.scrollbarWidth, height - (contentTop + bottomOffset));
        scrollOffset = ret[0];
        contentHeight = ret[1] + contentTop;
        super.paint(g);
    }

    public boolean handleKeyPress(int keyCode, boolean isRepeat) {
        switch (keyCode) {
            case Canvas.UP:
                scrollOffset = getRoute().previousInstruction(scrollOffset);
                repaint(false);
                return true;
            case Canvas.DOWN:
                scrollOffset = getRoute().nextInstruction(scrollOffset);
                repaint(false);
                return true;
            // FIRE is reported as unhandled instead of being passed to the base class.
            case Canvas.FIRE:
                return false;
        }
        return super.handleKeyPress(keyCode, isRepeat);
    }
}
