package se.pridatra.lp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScreenPointTest {

    private static ScreenPoint at(int x, int y) {
        ScreenPoint p = new ScreenPoint();
        p.clearOutcode();
        p.setX(x, 240);
        p.setY(y, 320);
        return p;
    }

    @Test
    public void outcodeMarksTheSidesOutsideTheScreen() {
        assertTrue(at(10, 10).isInside());
        // Each side outside has its own bit, so a corner point carries two.
        assertEquals(2 + 8, at(-1, -1).outcode);
        // x = 240 and y = 320 equal the width and height and so lie outside.
        assertEquals(1 + 4, at(240, 320).outcode);
    }

    @Test
    public void aLineCrossesTheScreenUnlessBothEndsAreOnOneSide() {
        // Both ends are left of the screen, so the line never crosses it.
        assertFalse(at(-5, 10).crossesEdge(at(-9, 300)));
        assertTrue(at(-5, 10).crossesEdge(at(300, 10)));
        assertFalse(at(20, 20).crossesEdge(at(20, 20)));
    }

    @Test
    public void marginWidensTheVisibleArea() {
        ScreenPoint p = at(-40, 100);
        assertFalse(p.isInside());
        // -40 is within a margin of 50 but not of 30.
        assertTrue(p.isWithinBounds(240, 320, 50));
        assertFalse(p.isWithinBounds(240, 320, 30));
    }
}
