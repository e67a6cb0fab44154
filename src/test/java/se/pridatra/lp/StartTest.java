package se.pridatra.lp;

import static se.pridatra.lp.MidletRunner.await;
import static se.pridatra.lp.MidletRunner.press;

import org.junit.Test;

import se.pridatra.lp.ui.LicenseScreen;
import se.pridatra.lp.ui.QuestionDialog;

public class StartTest {

    @Test
    public void aNewUserGetsTheLicenceScreenAndBackQuits() throws Exception {
        MidletRunner.start();
        await("the licence screen", () -> Lightpilot.getCurrentScreenId() == 14);
        await("the internet check", () -> Lightpilot.activeDialog == null
                && ((LicenseScreen) Lightpilot.getScreen(14)).message.startsWith("Veuillez saisir")
                && Lightpilot.getCurrentCanvas().isShown());

        press(MidletRunner.SOFT_RIGHT);
        await("the quit question", () -> Lightpilot.activeDialog instanceof QuestionDialog);
        press(MidletRunner.SOFT_LEFT);
        await("the MIDlet to end", () -> Lightpilot.destroyed);
    }
}
