package se.pridatra.lp;

import static se.pridatra.lp.MidletRunner.await;
import static se.pridatra.lp.MidletRunner.press;

import org.junit.Test;

import se.pridatra.lp.ui.QuestionDialog;

public class StartTest {

    /** J01: a start without a key ends at the licence screen, where Back quits after asking. */
    @Test
    public void aNewUserGetsTheLicenceScreenAndBackQuits() throws Exception {
        MidletRunner.startOnTheLicenceScreen();

        // Back on the licence screen only asks first. The left soft key then confirms, and only
        // that ends the MIDlet.
        press(MidletRunner.SOFT_RIGHT);
        await("the quit question", () -> Lightpilot.activeDialog instanceof QuestionDialog);
        press(MidletRunner.SOFT_LEFT);
        await("the MIDlet to end", () -> Lightpilot.destroyed);
    }
}
