package se.pridatra.lp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static se.pridatra.lp.MidletRunner.await;
import static se.pridatra.lp.MidletRunner.press;

import org.junit.BeforeClass;
import org.junit.Test;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.MidletRunner;
import se.pridatra.lp.Settings;
import se.pridatra.lp.util.TextPanel;
import se.pridatra.lp.widget.CheckBox;
import se.pridatra.lp.widget.MenuItem;
import se.pridatra.lp.widget.Widget;

/**
 * The rules the screens rest on, through the running MIDlet: focus and scrolling, keys to the
 * focused widget, soft keys to handleCommand, and the renderers' wrapping and truncation.
 */
public class ThemeTest {

    /** Map settings: nine check boxes under two labels, taller than the phone. */
    private static final int MAP_SETTINGS = 32;
    /** Position search: two fields, a button, "Options" and "Retour" soft keys. */
    private static final int POSITION_SEARCH = 35;

    @BeforeClass
    public static void startOnTheLicenceScreen() throws Exception {
        MidletRunner.startOnTheLicenceScreen();
    }

    private static BaseForm open(int id) throws InterruptedException {
        Lightpilot.navigateTo(id, true);
        await("screen " + id, () -> Lightpilot.getCurrentScreenId() == id && Lightpilot.activeDialog == null);
        return Lightpilot.currentScreen;
    }

    private static void assertInView(BaseForm s, Widget w) {
        int top = w.top - s.scrollOffset;
        assertTrue("focused widget above the view", top >= s.contentTop);
        assertTrue("focused widget below the view", top + w.height <= s.height - s.bottomOffset);
    }

    @Test
    public void focusWalksTheWidgetsAndTheTallFormScrollsToKeepItInView() throws Exception {
        BaseForm s = open(MAP_SETTINGS);
        int last = s.getWidgetCount() - 1;
        int maxOffset = s.contentHeight - (s.height - s.bottomOffset);
        assertTrue("the form should be taller than the screen", maxOffset > 0);
        assertSame(s.getWidget(0), s.getFocusedWidget());
        assertEquals(0, s.scrollOffset);

        for (int i = 1; i <= last; i++) {
            Widget next = s.getWidget(i);
            press(MidletRunner.DOWN);
            await("focus on widget " + i, () -> s.getFocusedWidget() == next);
            assertInView(s, next);
        }
        assertTrue("the form should have scrolled", s.scrollOffset > 0);

        // Past the last widget DOWN scrolls to the end of the content, and no further.
        press(MidletRunner.DOWN);
        await("the end of the form", () -> s.scrollOffset == maxOffset);
        press(MidletRunner.DOWN);
        assertEquals(maxOffset, s.scrollOffset);
        assertSame(s.getWidget(last), s.getFocusedWidget());

        for (int i = last - 1; i >= 0; i--) {
            Widget previous = s.getWidget(i);
            press(MidletRunner.UP);
            await("focus on widget " + i, () -> s.getFocusedWidget() == previous);
            assertInView(s, previous);
        }

        // Above the first widget UP scrolls back to the top, where the first label is.
        for (int n = 0; n < 10 && s.scrollOffset > 0; n++) {
            press(MidletRunner.UP);
        }
        assertEquals(0, s.scrollOffset);
        assertSame(s.getWidget(0), s.getFocusedWidget());
    }

    @Test
    public void fireReachesTheFocusedCheckBoxOnly() throws Exception {
        BaseForm s = open(MAP_SETTINGS);
        CheckBox favourites = (CheckBox) s.getWidget(0);
        CheckBox cameras = (CheckBox) s.getWidget(1);
        boolean favouritesBefore = favourites.getChecked();
        boolean camerasBefore = cameras.getChecked();

        press(MidletRunner.FIRE);
        await("the focused box to toggle", () -> favourites.getChecked() != favouritesBefore);
        assertEquals(camerasBefore, cameras.getChecked());

        press(MidletRunner.DOWN);
        press(MidletRunner.FIRE);
        await("the newly focused box to toggle", () -> cameras.getChecked() != camerasBefore);
        assertEquals(!favouritesBefore, favourites.getChecked());
    }

    @Test
    public void softKeysSendTheirCommandsToTheScreenOrDialog() throws Exception {
        BaseForm search = open(POSITION_SEARCH);

        // Left "Options" opens the screen's menu.
        press(MidletRunner.SOFT_LEFT);
        await("the options menu", () -> Lightpilot.activeDialog instanceof PopupMenu);
        PopupMenu menu = (PopupMenu) Lightpilot.activeDialog;
        assertEquals("Chercher", ((MenuItem) menu.getWidget(0)).caption);
        // Right "Fermer" of the menu closes it.
        press(MidletRunner.SOFT_RIGHT);
        await("the menu to close", () -> Lightpilot.activeDialog == null);
        assertSame(search, Lightpilot.currentScreen);

        // Right "Retour" on the map settings: command 0 stores the changed box and goes back.
        BaseForm map = open(MAP_SETTINGS);
        boolean shown = Settings.showNames;
        press(MidletRunner.FIRE);
        await("the box to toggle", () -> ((CheckBox) map.getWidget(0)).getChecked() != shown);
        press(MidletRunner.SOFT_RIGHT);
        await("the previous screen", () -> Lightpilot.getCurrentScreenId() == POSITION_SEARCH);
        assertEquals(!shown, Settings.showNames);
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
            joined.append(i > 0 ? " " : "").append(line);
        }
        assertEquals(sentence, joined.toString());
        assertEquals(wrapped.getCount() * plain.lineHeight, wrapped.getHeight2());

        // A word wider than the width is cut with hyphens; a line feed forces a break.
        TextPanel word = new TextPanel("Signalisation_défectueuse_sur_la_route\nFin", plain, 60);
        StringBuffer letters = new StringBuffer();
        for (int i = 0; i < word.getCount() - 1; i++) {
            String line = (String) word.getItem(i);
            assertTrue("piece wider than the width: " + line, plain.textWidth(line) <= 60);
            letters.append(i < word.getCount() - 2 ? line.substring(0, line.length() - 1) : line);
        }
        assertEquals("Signalisation_défectueuse_sur_la_route", letters.toString());
        assertEquals("Fin", word.getItem(word.getCount() - 1));

        String title = "Paramètres de navigation";
        assertSame(title, plain.truncateText(title, plain.textWidth(title)));
        String cut = Theme.boldFont.truncateText(title, 90);
        assertTrue(cut, cut.endsWith("...") && Theme.boldFont.textWidth(cut) <= 90);
        String kept = cut.substring(0, cut.length() - 3);
        assertTrue(cut, title.startsWith(kept) && !kept.endsWith(" ") && kept.length() > 0);
        assertTrue("a wider space should keep more", Theme.boldFont.truncateText(title, 130).length() > cut.length());
    }
}
