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

    public interface Condition {
        boolean holds();
    }

    private MidletRunner() {
    }

    /** Starts the stand-in server (unless one already listens) and the MIDlet; returns once startApp has run. */
    public static void start() throws IOException {
        try {
            NavServer.start(new int[] { 80, 9090 });
        } catch (BindException alreadyRunning) {
        }
        Headless.main(new String[] { "--appclassloader", "system", Lightpilot.class.getName() });
    }

    /**
     * Begins behind the licence gate: puts in the user number that a registration would leave, so
     * that requests carry it. No key is made: the key field stays empty and the check still fails.
     */
    public static void signIn() throws ReflectiveOperationException {
        Field user = se.pridatra.lp.com.ServerRequest.class.getDeclaredField("userDigits");
        user.setAccessible(true);
        user.set(null, "0012345678");
    }

    /** Types text into the phone's text box that the focused field opened, and approves it. */
    public static void type(String text) throws InterruptedException {
        await("the text box", () -> Display.getDisplay(Lightpilot.instance).getCurrent() instanceof EditTextBox);
        EditTextBox box = (EditTextBox) Display.getDisplay(Lightpilot.instance).getCurrent();
        box.setString(text);
        box.commandAction(SearchCommand.createCommand("OK", (short) 6, 1, 4), box);
    }

    /** A private field of the program, such as the text of a dialog. */
    public static Object field(Object owner, String name) throws ReflectiveOperationException {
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
        canvas.keyPressed(keyCode);
        Thread.sleep(100);
        canvas.keyReleased(keyCode);
        Thread.sleep(100);
    }

    /** Waits up to ten seconds for the condition, and fails the test if it never holds. */
    public static void await(String what, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /**
     * Starts the MIDlet again after it ended, in the emulator that ran it (the stand-in server goes
     * on): a new Headless would bring an empty record store, this one keeps what the MIDlet saved.
     * Waits first for the end of destroyApp, which clears the statics the new start sets.
     */
    public static void startAgainInSameEmulator() throws InterruptedException {
        await("the end of destroyApp", () -> Lightpilot.commandQueue == null);
        Thread.sleep(500);
        ((org.microemu.app.Common) org.microemu.MIDletBridge.getMicroEmulator()).initMIDlet(true);
    }

    /**
     * The text the phone shows: paints the current screen as the canvas does (with its title bar,
     * any dialog and the soft keys) into an image of its own, and gives the strings drawn, one a line.
     */
    public static String shownText() throws ReflectiveOperationException {
        PaintCanvas canvas = Lightpilot.getCurrentCanvas();
        org.microemu.device.j2se.J2SEMutableImage image =
                new org.microemu.device.j2se.J2SEMutableImage(canvas.getWidth(), canvas.getHeight());
        java.awt.Graphics2D awt = (java.awt.Graphics2D) image.getImage().getGraphics();
        awt.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
        StringBuffer text = new StringBuffer();
        javax.microedition.lcdui.Graphics g = new org.microemu.device.j2se.J2SEDisplayGraphics(awt, image) {
            @Override
            public void drawString(String s, int x, int y, int anchor) {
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
        paint.invoke(canvas, g, 2, Lightpilot.currentScreen, false);
        return text.toString();
    }
}
