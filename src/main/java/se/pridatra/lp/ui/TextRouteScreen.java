package se.pridatra.lp.ui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Locator;
import se.pridatra.lp.route.Route;

public class TextRouteScreen extends PanelScreen {

    private Locator routeProvider = null;

    public TextRouteScreen(PaintCanvas listener) {
        super(listener, 1, 38);
        headerText = "Itinéraire textuel";
        scrollable = true;
        routeProvider = Lightpilot.navigator;
        selectedIndex = 0;
        setTitleAndIcon("Itinéraire textuel", "textDescription_28x28");
    }

    public boolean updateLayout() {
        return true;
    }

    private Route getRoute() {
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
        int slotHeight = getAvailableHeight();
        int[] ret = getRoute().paint(g, scrollIndex, 0, topOffset,
                slotHeight - Theme.menuHeight, screenHeight - (topOffset + bottomMargin));
        scrollIndex = ret[0];
        contentHeight = ret[1] + topOffset;
        super.paint(g);
    }

    public boolean handleKeyPress(int keyCode, boolean isRepeat) {
        switch (keyCode) {
            case 1:
                scrollIndex = getRoute().previousInstruction(scrollIndex);
                refresh(false);
                return true;
            case 6:
                scrollIndex = getRoute().nextInstruction(scrollIndex);
                refresh(false);
                return true;
            case 8:
                return false;
        }
        return super.handleKeyPress(keyCode, isRepeat);
    }
}
