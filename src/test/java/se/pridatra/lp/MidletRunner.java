package se.pridatra.lp;

import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.BindException;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

import navserver.NavServer;
import se.pridatra.lp.ui.EditTextBox;
import se.pridatra.lp.ui.PaintCanvas;
import se.pridatra.lp.ui.SearchCommand;

/**
 * Test helper: starts the navigation server stand-in and Lightpilot in MicroEmulator without a
 * window, as the start does, with an empty record store in memory; presses the phone's keys, types
 * text and waits for what the program shows.
 * Each test class runs in a JVM of its own (see the surefire settings), so each starts the MIDlet once.
 */
public final class MidletRunner {

    /** Key codes of MicroEmulator's default phone. */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** What a test waits for; it may read the program's private fields. */
    public interface Condition {
        boolean holds() throws Exception;
    }

    private MidletRunner() {
    }

    /** Starts the stand-in server (unless one already listens) and the MIDlet; returns once startApp has run. */
    public static void start() throws IOException {
        try {
            // A BindException means a server from an earlier start already listens on these ports,
            // which is all that is needed.
            NavServer.start(new int[] { 80, 9090 });
        } catch (BindException alreadyRunning) {
        }
        // The system class loader lets the test read and set the same statics the MIDlet uses.
        Headless.main(new String[] { "--appclassloader", "system", Lightpilot.class.getName() });
    }

    /**
     * Begins behind the licence gate: puts in the user number and a made-up key string, so that
     * requests carry them. No valid key is made: the string fails ServerRequest.isValidKey.
     */
    public static void signIn() throws ReflectiveOperationException {
        setUser("0012345678", "testkey");
    }

    private static void setUser(String digits, String key) throws ReflectiveOperationException {
        // These are private statics of ServerRequest, so reflection is needed.
        Field user = se.pridatra.lp.com.ServerRequest.class.getDeclaredField("userDigits");
        user.setAccessible(true);
        user.set(null, digits);
        Field apiKey = se.pridatra.lp.com.ServerRequest.class.getDeclaredField("apiKey");
        apiKey.setAccessible(true);
        apiKey.set(null, key);
    }

    /** Types text into the phone's text box that the focused field opened, approves it and waits for the box to close. */
    public static void type(String text) throws InterruptedException {
        await("the text box", () -> Display.getDisplay(Lightpilot.instance).getCurrent() instanceof EditTextBox);
        EditTextBox box = (EditTextBox) Display.getDisplay(Lightpilot.instance).getCurrent();
        box.setString(text);
        // Acts as the OK command (id 6) of the box, as if the user had approved the text.
        box.commandAction(SearchCommand.createCommand("OK", (short) 6, 1, 4), box);
        await("the text box to close", () -> Display.getDisplay(Lightpilot.instance).getCurrent() != box);
    }

    /** A private field of the program, such as the text of a dialog. */
    public static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField sees only its own class, so the superclasses are searched, starting
        // from the subclass.
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException inSuperclass) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Presses and releases a key of the phone. */
    public static void press(int keyCode) throws InterruptedException {
        // The key thread drops keys while the canvas is not shown (a text box or the splash is).
        await("the canvas", () -> Lightpilot.getCurrentCanvas().isShown());
        PaintCanvas canvas = Lightpilot.getCurrentCanvas();
        // Each key is held 100 ms and followed by 100 ms, giving the key thread time to take it.
        canvas.keyPressed(keyCode);
        Thread.sleep(100);
        canvas.keyReleased(keyCode);
        Thread.sleep(100);
    }

    /** Waits up to ten seconds for the condition, and fails the test if it never holds. */
    public static void await(String what, Condition condition) throws InterruptedException {
        // Polls every 50 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!holds(condition)) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    private static boolean holds(Condition condition) {
        try {
            // Runtime failures pass as they are, and checked ones become test failures.
            return condition.holds();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Starts the MIDlet again after it ended, in the emulator that ran it (the stand-in server goes
     * on): a new Headless would bring an empty record store, this one keeps what the MIDlet saved.
     * Waits first for the end of destroyApp, which clears the statics the new start sets; the user
     * that signIn put in goes too, as in the new VM of a phone's start.
     */
    public static void startAgainInSameEmulator() throws InterruptedException, ReflectiveOperationException {
        // A null command queue marks the end of destroyApp.
        await("the end of destroyApp", () -> Lightpilot.commandQueue == null);
        setUser(null, null);
        Thread.sleep(500);
        ((org.microemu.app.Common) org.microemu.MIDletBridge.getMicroEmulator()).initMIDlet(true);
    }

    /** The URLs and numbers the program asks the phone to open, once {@link #recordOpened()} has run. */
    public static final java.util.List<String> opened = new java.util.Vector<String>();

    /** From now on, records what the program asks the phone to open (MicroEmulator logs it). */
    public static void recordOpened() {
        // Records the last word of each message. Each call adds another listener, and the list is
        // never cleared.
        org.microemu.app.ui.Message.addListener((level, title, text, t) -> opened.add(text.substring(text.lastIndexOf(' ') + 1)));
    }

    /** Starts behind the licence gate and goes on to the main menu. */
    public static void startOnTheMainMenu() throws Exception {
        startBehindTheLicenceGate();
        Lightpilot.showScreen(0);
        await("the main menu", () -> Lightpilot.getCurrentScreenId() == 0);
    }

    /** Opens the main menu (screen 0) over any screen and waits for it, with no dialog over it. */
    public static void toTheMainMenu() throws InterruptedException {
        // True removes any open dialog as well.
        Lightpilot.navigateTo(0, true);
        await("the main menu", () -> Lightpilot.getCurrentScreenId() == 0 && Lightpilot.activeDialog == null);
    }

    /** The GPS receiver takes the fix and delivers it to the program, as it does with each position. */
    public static void deliver(se.pridatra.lp.util.GpsFix fix) throws ReflectiveOperationException {
        java.lang.reflect.Method update = se.pridatra.lp.gps.PositionTracker.class.getDeclaredMethod("update",
                se.pridatra.lp.util.GpsFix.class, String.class, String.class, boolean.class);
        update.setAccessible(true);
        update.invoke(Lightpilot.gpsReceiver, fix, null, null, false);
    }

    /** A position from the GPS: heading is 90 - compass course, speed in tenths of km/h. */
    public static void gps(float lat, float lon, int heading, int speed) throws ReflectiveOperationException {
        se.pridatra.lp.util.GpsFix fix = new se.pridatra.lp.util.GpsFix(lat, lon, heading);
        fix.speed = speed;
        fix.state = 0;
        fix.count = 10;
        deliver(fix);
    }

    /** Reads the text of an alert and closes it. */
    public static String alertText() throws Exception {
        await("an alert", () -> Lightpilot.activeDialog instanceof se.pridatra.lp.ui.InfoPopup);
        String text = (String) field(Lightpilot.activeDialog, "message");
        // The left soft key closes the alert.
        press(SOFT_LEFT);
        await("the alert to close", () -> Lightpilot.activeDialog == null);
        return text;
    }

    /** The text of the question shown, left open. */
    public static String question() throws Exception {
        await("a question", () -> Lightpilot.activeDialog instanceof se.pridatra.lp.ui.QuestionDialog);
        return (String) field(Lightpilot.activeDialog, "text");
    }

    /**
     * Picks an entry of the open menu (a place's or the guidance's menu, a popup menu or its open
     * submenu), or of a menu screen (the main menu, the services) when no dialog is open over it, by moving the focus to it: the
     * entry with this caption, or with this action id when given a number.
     */
    public static void choose(Object entry) throws Exception {
        await("a menu", () -> Lightpilot.activeDialog instanceof se.pridatra.lp.ui.ListScreen
                || Lightpilot.activeDialog instanceof se.pridatra.lp.ui.PopupMenu
                || Lightpilot.activeDialog == null && (Lightpilot.currentScreen instanceof se.pridatra.lp.ui.MainMenuForm
                        || Lightpilot.currentScreen.getWidgetCount() > 0 && Lightpilot.currentScreen.getWidget(
                                Lightpilot.currentScreen.getWidgetCount() - 1) instanceof se.pridatra.lp.widget.MenuItem));
        // An open dialog takes the keys, otherwise the screen does.
        se.pridatra.lp.ui.Theme menu = Lightpilot.activeDialog != null ? Lightpilot.activeDialog : Lightpilot.currentScreen;
        // An open submenu takes the keys instead of its menu.
        if (menu instanceof se.pridatra.lp.ui.PopupMenu && field(menu, "subMenu") != null) {
            menu = (se.pridatra.lp.ui.Theme) field(menu, "subMenu");
        }
        // Up to 20 presses down, then up to 20 up, so entries above the focus are reached too.
        for (int key : new int[] { DOWN, UP }) {
            for (int i = 0; i < 20 && !isEntry(menu.getFocusedWidget(), entry); i++) {
                press(key);
            }
        }
        assertTrue("no menu entry " + entry, isEntry(menu.getFocusedWidget(), entry));
        press(FIRE);
    }

    /** Opens the Options menu of the screen (the left soft key) and picks an entry, as {@link #choose(Object)}. */
    public static void options(Object entry) throws Exception {
        press(SOFT_LEFT);
        await("the options", () -> Lightpilot.activeDialog instanceof se.pridatra.lp.ui.PopupMenu);
        choose(entry);
    }

    private static boolean isEntry(se.pridatra.lp.widget.Widget w, Object entry) {
        // A String entry matches the caption. An Integer matches the action id, which is boxed as
        // an Integer here, so a Short entry would never match.
        return w instanceof se.pridatra.lp.widget.MenuItem && (entry.equals(((se.pridatra.lp.widget.MenuItem) w).caption)
                || entry.equals((int) ((se.pridatra.lp.widget.MenuItem) w).actionId));
    }

    /** Moves the focus of the screen or dialog to the widget with the arrow keys. */
    public static void focus(se.pridatra.lp.ui.Theme screen, se.pridatra.lp.widget.Widget target) throws InterruptedException {
        // Same search as choose: down, then up, at most 20 presses each.
        for (int i = 0; i < 20 && screen.getFocusedWidget() != target; i++) {
            press(DOWN);
        }
        for (int i = 0; i < 20 && screen.getFocusedWidget() != target; i++) {
            press(UP);
        }
        org.junit.Assert.assertSame(target, screen.getFocusedWidget());
    }

    /** Moves the focus to the widget and presses select. */
    public static void select(se.pridatra.lp.ui.Theme screen, se.pridatra.lp.widget.Widget target) throws InterruptedException {
        focus(screen, target);
        press(FIRE);
    }

    /** Opens the menu of a place, as a result list does, and picks an entry. */
    public static void placeMenu(se.pridatra.lp.util.Place p, String entry) throws Exception {
        // Opens the menu as a result list does.
        p.showDetails(0, false);
        choose(entry);
    }

    /** Starts a route to a place from its menu, from the last known position, and waits for guidance. */
    public static se.pridatra.lp.route.Route startRoute(se.pridatra.lp.util.Place destination) throws Exception {
        placeMenu(destination, "Rouler ici");
        acceptTheLastKnownPosition();
        // Screen 4 with navigator state 2 and no dialog open means guidance has begun.
        await("guidance", () -> Lightpilot.getCurrentScreenId() == 4 && Lightpilot.navigator.getState() == 2
                && Lightpilot.activeDialog == null);
        return Lightpilot.navigator.getRoute();
    }

    /** Without a GPS fix the code asks whether to start from the last known position: "OK". */
    public static void acceptTheLastKnownPosition() throws Exception {
        await("the question", () -> Lightpilot.activeDialog instanceof se.pridatra.lp.ui.QuestionDialog);
        assertTrue(((String) field(Lightpilot.activeDialog, "text")).startsWith("Aucune position GPS disponible."));
        // The left soft key answers "OK".
        press(SOFT_LEFT);
    }

    /** The lines of a text panel. */
    public static String panelText(Object panel) throws Exception {
        StringBuffer text = new StringBuffer();
        for (Object line : (java.util.Vector<?>) field(panel, "items")) {
            // Text lines are Strings or objects with a text field.
            if (!(line instanceof Integer)) { // a spacing
                text.append(text.length() > 0 ? " / " : "").append(line instanceof String ? line : field(line, "text"));
            }
        }
        return text.toString();
    }

    /** Waits until the phone shows all of the texts. */
    public static void awaitShown(String what, String... texts) throws Exception {
        // Polls every 200 ms, for up to 15 seconds.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            String shown = shownText();
            boolean all = true;
            for (String text : texts) {
                all &= shown.contains(text);
            }
            if (all) {
                return;
            }
            assertTrue("timed out waiting for " + what + "; the phone shows:\n" + shown, System.currentTimeMillis() < end);
            Thread.sleep(200);
        }
    }

    /**
     * The text the phone shows: paints the current screen as the canvas does (with its title bar,
     * any dialog and the soft keys) into an image of its own, and gives the strings drawn, one a line.
     */
    public static String shownText() throws ReflectiveOperationException {
        return shownText(2);
    }

    /** The text a paint of the canvas draws for a repaint request's state: 2 or 3 (a forced one) full, 4 partial. */
    public static String shownText(int state) throws ReflectiveOperationException {
        PaintCanvas canvas = Lightpilot.getCurrentCanvas();
        // A separate image of the canvas size, so the phone's display is not touched.
        org.microemu.device.j2se.J2SEMutableImage image =
                new org.microemu.device.j2se.J2SEMutableImage(canvas.getWidth(), canvas.getHeight());
        java.awt.Graphics2D awt = (java.awt.Graphics2D) image.getImage().getGraphics();
        awt.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
        StringBuffer text = new StringBuffer();
        javax.microedition.lcdui.Graphics g = new org.microemu.device.j2se.J2SEDisplayGraphics(awt, image) {
            @Override
            public void drawString(String s, int x, int y, int anchor) {
                // Each string drawn becomes one line of the result.
                text.append(s).append('\n');
                super.drawString(s, x, y, anchor);
            }

            @Override
            public void drawSubstring(String s, int offset, int length, int x, int y, int anchor) {
                text.append(s, offset, offset + length).append('\n');
                super.drawSubstring(s, offset, length, x, y, anchor);
            }
        };
        java.lang.reflect.Method paint = PaintCanvas.class.getDeclaredMethod("paintLayer",
                javax.microedition.lcdui.Graphics.class, int.class, se.pridatra.lp.ui.BaseForm.class, boolean.class);
        paint.setAccessible(true);
        // Paints the current screen with the requested repaint state, as the canvas would.
        paint.invoke(canvas, g, state, Lightpilot.currentScreen, false);
        return text.toString();
    }

    /** Starts the MIDlet, as a new user does, and waits for the licence screen's internet check. */
    public static void startOnTheLicenceScreen() throws Exception {
        start();
        awaitTheLicenceCheck();
    }

    /** Waits for the licence screen, the gate of a start without a key, once its internet check has answered. */
    public static void awaitTheLicenceCheck() throws InterruptedException {
        await("the licence screen", () -> Lightpilot.getCurrentScreenId() == 14);
        // The message changes to this prefix once the internet check has answered, and no dialog
        // remains over the screen.
        await("the internet check", () -> Lightpilot.activeDialog == null
                && ((se.pridatra.lp.ui.LicenseScreen) Lightpilot.getScreen(14)).message.startsWith("Veuillez saisir"));
    }

    /** Starts the MIDlet, waits for the licence screen's internet check, and begins behind the gate (signIn). */
    public static void startBehindTheLicenceGate() throws Exception {
        startOnTheLicenceScreen();
        signIn();
    }

    /** Moves the focus down the current screen to the check box with this text, and returns it. */
    public static se.pridatra.lp.widget.CheckBox focusCheckBox(String text) throws Exception {
        se.pridatra.lp.ui.BaseForm screen = Lightpilot.currentScreen;
        // Stops at the check box with this text, or after 20 presses. The focused widget is
        // returned either way.
        for (int i = 0; i < 20 && !(screen.getFocusedWidget() instanceof se.pridatra.lp.widget.CheckBox
                && text.equals(field(screen.getFocusedWidget(), "text"))); i++) {
            press(DOWN);
        }
        return (se.pridatra.lp.widget.CheckBox) screen.getFocusedWidget();
    }
}
