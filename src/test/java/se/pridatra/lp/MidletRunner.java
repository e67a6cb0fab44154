package se.pridatra.lp;

import static org.junit.Assert.assertTrue;

import org.microemu.app.Headless;

import se.pridatra.lp.ui.PaintCanvas;

/**
 * Test helper: starts Lightpilot in MicroEmulator without a window, as the start does, with an
 * empty record store in memory; presses the phone's keys and waits for what the program shows.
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

    /** Starts the MIDlet; returns once its startApp has run. */
    public static void start() {
        Headless.main(new String[] { "--appclassloader", "system", Lightpilot.class.getName() });
    }

    /** Presses and releases a key of the phone. */
    public static void press(int keyCode) throws InterruptedException {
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
}
