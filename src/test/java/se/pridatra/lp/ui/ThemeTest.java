package se.pridatra.lp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import se.pridatra.lp.MidletRunner;
import se.pridatra.lp.util.ScreenUtil;
import se.pridatra.lp.util.TextPanel;

/**
 * The renderers' wrapping and truncation, which every screen's text rests on.
 */
public class ThemeTest {

    @BeforeClass
    public static void start() throws Exception {
        MidletRunner.start();
    }

    @Test
    public void textWrapsToTheWidthAndTruncatesWithDots() {
        TextRenderer plain = Theme.plainFont;
        int width = 100;
        String sentence = "Retro éclairage avec GPS connecté et en cours d'utilisation.";

        TextPanel wrapped = new TextPanel(sentence, plain, width);
        assertTrue("the sentence should take several lines", wrapped.getCount() > 1);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < wrapped.getCount(); i++) {
            String line = (String) wrapped.getItem(i);
            assertTrue("line wider than the width: " + line, plain.textWidth(line) <= width);
            // The lines joined with single spaces give back the sentence, so breaks fall only at
            // spaces and each drops its space.
            joined.append(i > 0 ? " " : "").append(line);
        }
        assertEquals(sentence, joined.toString());
        assertEquals(wrapped.getCount() * plain.lineHeight, wrapped.getTotalHeight());

        // A word wider than the width is cut with hyphens; a line feed forces a break.
        TextPanel word = new TextPanel("Signalisation_défectueuse_sur_la_route\nFin", plain, 60);
        StringBuffer letters = new StringBuffer();
        for (int i = 0; i < word.getCount() - 1; i++) {
            String line = (String) word.getItem(i);
            assertTrue("piece wider than the width: " + line, plain.textWidth(line) <= 60);
            // Every piece but the last ends with a hyphen, which is stripped here; the last line,
            // "Fin", lies outside the loop.
            letters.append(i < word.getCount() - 2 ? line.substring(0, line.length() - 1) : line);
        }
        assertEquals("Signalisation_défectueuse_sur_la_route", letters.toString());
        assertEquals("Fin", word.getItem(word.getCount() - 1));

        String title = "Paramètres de navigation";
        // Text that fits is returned as the same instance.
        assertSame(title, plain.truncateText(title, plain.textWidth(title)));
        String cut = Theme.boldFont.truncateText(title, 90);
        assertTrue(cut, cut.endsWith("...") && Theme.boldFont.textWidth(cut) <= 90);
        String kept = cut.substring(0, cut.length() - 3);
        // The dots follow a non-empty prefix of the title, with no space before them.
        assertTrue(cut, title.startsWith(kept) && !kept.endsWith(" ") && kept.length() > 0);
        assertTrue("a wider space should keep more", Theme.boldFont.truncateText(title, 130).length() > cut.length());
    }

    @Test
    public void aPanelWithASpeedWarningKeepsTheEmptyLineOfItsText() {
        TextPanel panel = new TextPanel(Theme.plainFont, 200);
        panel.addWarning("50");
        panel.addText("Zone scolaire\n\nRalentissez");
        int line = Theme.plainFont.lineHeight;
        // The image, a gap of 5, "Zone scolaire", half a line for the empty line, then
        // "Ralentissez".
        int height = ScreenUtil.getImage("/largeSpeedWarning.png").getHeight() + 5 + line + line / 2 + line;
        assertEquals(height, panel.getTotalHeight());
        // paintItems returns the height it painted, which must match getTotalHeight.
        assertEquals(height, panel.paintItems(javax.microedition.lcdui.Image.createImage(200, 200).getGraphics(), 0, 0));
    }
}
