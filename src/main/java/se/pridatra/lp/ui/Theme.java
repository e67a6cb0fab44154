package se.pridatra.lp.ui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.com.CommandSink;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.widget.ListWidget;
import se.pridatra.lp.widget.Widget;

/**
 * Base of all screens and dialogs: a container of widgets with position, size,
 * focus, scrolling and soft keys. Also holds the shared text renderers and
 * metrics that Lightpilot.initLayoutStyles sets up for the screen size.
 */
public abstract class Theme implements CommandSink {

    // Text renderers
    public static TextRenderer smallFont = null;
    public static TextRenderer plainFont = null;
    public static TextRenderer boldFont = null;
    public static TextRenderer largeBoldFont = null;
    public static TextRenderer underlinedFont = null;
    public static TextRenderer defaultFont = null;

    // Metrics
    public static int listItemHeight = 0;
    public static int menuItemHeight = 0;
    public static int lineHeight = 0;
    public static int labelHeight = 0;
    public static int iconSize = 0;
    public static int margin = 0;
    public static int padding = 0;
    public static int scrollbarWidth = 0;

    // Style flags
    public static boolean showFrames = false;
    public static boolean showShadows = false;
    /** 0 = plain soft key labels, 1/2/3 = outlined left/right/center label */
    public static int softKeyStyle = 0;
    public static boolean touchMode = false;
    public static boolean hideKeyHints = false;
    public static boolean hideSecondary = false;
    public static boolean dimDisabled = false;
    public static boolean selectionOnly = false;

    // Position and size
    public int x = 0;
    public int y = 0;
    public int width = 0;
    public int height = 0;

    public String title = null;
    public boolean showTitle = true;
    /** Y where the content starts, below the title or header */
    public int contentTop = 0;
    /** Height of the soft key bar along the bottom edge */
    public int bottomOffset = 0;

    // Scrolling
    public int scrollOffset = 0;
    public int contentHeight = 0;
    public boolean scrollable = false;

    /** Widget painted above everything else, such as an open list */
    public Widget overlay = null;

    // Soft keys
    public String leftLabel = null;
    public String rightLabel = null;
    public String centerLabel = null;
    public short leftCommand = -1;
    private short rightCommand = -1;
    /** 0 = no menu icon, 1 = menu icon, otherwise select icon */
    public int menuIconType = 0;
    public boolean showSoftKeys = true;

    /** Commands added to the canvas by updateCommands */
    public SearchCommand[] commands = null;
    private SearchCommand[] shownCommands = null;

    private Vector widgets = null;
    private Widget focused = null;
    private boolean autoFocus = false;
    private boolean wrapping = false;

    public Theme(int capacity) {
        widgets = new Vector(capacity);
    }

    public void addWidget(Widget w) {
        widgets.addElement(w);
        if (autoFocus && focused == null && w.getVisible()) {
            focusWidget(w);
        }
    }

    public Widget getWidget(int index) {
        return (Widget) widgets.elementAt(index);
    }

    public int getWidgetCount() {
        return widgets.size();
    }

    public void clearWidgets() {
        widgets.removeAllElements();
        focused = null;
    }

    public Widget getFocusedWidget() {
        return focused;
    }

    public void focusWidget(Widget w) {
        moveFocus(w, 0);
    }

    public void setFocusIndex(int index) {
        moveFocus(getWidget(index), 0);
    }

    public void setAutoFocus(boolean autoFocus) {
        this.autoFocus = autoFocus;
    }

    public void setWrapping(boolean wrapping) {
        this.wrapping = wrapping;
    }

    public boolean canNavigate() {
        return widgets.size() > 1;
    }

    private void moveFocus(Widget w, int fromKey) {
        if (focused != null) {
            focused.blur();
        }
        focused = w;
        if (w != null) {
            w.focus(fromKey);
            if (scrollable) {
                int viewHeight = height - bottomOffset - contentTop;
                if (w.top - scrollOffset < contentTop) {
                    scrollOffset = w.top - contentTop;
                } else if (w.top + w.height - scrollOffset > contentTop + viewHeight) {
                    scrollOffset = w.top + w.height - contentTop - viewHeight;
                }
            }
        }
    }

    public int getWidth() {
        return width;
    }

    public void paint(Graphics g) {
        for (int i = 0; i < widgets.size(); i++) {
            Widget w = getWidget(i);
            if (w.visible) {
                w.paint(g, x + w.left, y + w.top - scrollOffset);
            }
        }
    }

    public void paintExtras(Graphics g) {
    }

    /**
     * Restores the clip of the container.
     */
    public void setClipArea(Graphics g) {
        g.setClip(x, y, width, height);
    }

    public void repaint(boolean full) {
        Lightpilot.getCurrentCanvas().requestRepaint(full, false);
    }

    public boolean isActive() {
        return Lightpilot.activeDialog == this;
    }

    /**
     * Passes a key to the open overlay or the focused widget, then to handleKeyPress.
     */
    public boolean handleKey(int keyCode, boolean repeat) {
        Widget target = overlay != null ? overlay : getFocusedWidget();
        int row = target instanceof ListWidget ? ((ListWidget) target).getSelectedIndex() : -1;
        if (target != null && target.handleKey(keyCode, repeat)) {
            // A full-screen list keeps UP and DOWN at its ends: from there the focus moves on
            if (target == overlay || !(target instanceof ListWidget) || keyCode != Canvas.UP && keyCode != Canvas.DOWN
                    || ((ListWidget) target).getSelectedIndex() != row) {
                return true;
            }
        }
        return handleKeyPress(keyCode, repeat);
    }

    /**
     * Default key handling: focus traversal or scrolling, and soft keys.
     */
    public boolean handleKeyPress(int keyCode, boolean repeat) {
        switch (keyCode) {
        case Canvas.UP:
        case Canvas.DOWN:
            int step = keyCode == Canvas.UP ? -1 : 1;
            int count = widgets.size();
            int current = widgets.indexOf(focused);
            int i = current;
            for (int n = 0; n < count; n++) {
                i += step;
                if (i < 0 || i >= count) {
                    if (!wrapping) {
                        break;
                    }
                    i = i < 0 ? count - 1 : 0;
                }
                if (getWidget(i).getVisible()) {
                    if (i == current) {
                        break;
                    }
                    moveFocus(getWidget(i), keyCode);
                    repaint(this instanceof FormScreen);
                    return true;
                }
            }
            if (scrollable) {
                int maxOffset = Math.max(0, contentHeight - (height - bottomOffset));
                int offset = Math.max(0, Math.min(maxOffset, scrollOffset + step * plainFont.lineHeight));
                if (offset != scrollOffset) {
                    scrollOffset = offset;
                    repaint(this instanceof FormScreen);
                    return true;
                }
            }
            return false;
        case 268435203:
            if (leftCommand != -1) {
                handleCommand(leftCommand);
            }
            return false;
        case 268435204:
        case 268435205:
            if (rightCommand != -1) {
                handleCommand(rightCommand);
            }
            return false;
        }
        return false;
    }

    public void keyUp(int keyCode) {
    }

    public void handleCommand(short command) {
    }

    /**
     * Sets the soft keys: the first one on the right, the second one on the left.
     */
    public void setSoftKeys(String rightLabel, short rightCommand, String leftLabel, short leftCommand) {
        this.rightLabel = rightLabel;
        this.rightCommand = rightCommand;
        this.leftLabel = leftLabel;
        this.leftCommand = leftCommand;
    }

    /**
     * Replaces the commands shown on the canvas with the current commands.
     */
    public void updateCommands() {
        PaintCanvas canvas = Lightpilot.getCurrentCanvas();
        if (shownCommands != null) {
            for (int i = 0; i < shownCommands.length; i++) {
                if (shownCommands[i] != null) {
                    canvas.removeCommand(shownCommands[i]);
                }
            }
            shownCommands = null;
        }
        if (commands != null) {
            shownCommands = new SearchCommand[commands.length];
            for (int i = 0; i < commands.length; i++) {
                shownCommands[i] = commands[i];
                if (commands[i] != null) {
                    canvas.addCommand(commands[i]);
                }
            }
        }
    }

    /** A request failed: the error code and its data go to the program's handler (60, an ended session, to the licence check). */
    public void send(ServerRequest parent, int kind, int queryId, Object parameter) {
        Lightpilot.handleEvent(queryId, parameter);
    }

    public void sendPacket(ServerRequest parent, int requestCode, Object payload) {
    }

    public void sendCode(short code) {
        handleCommand(code);
    }
}
