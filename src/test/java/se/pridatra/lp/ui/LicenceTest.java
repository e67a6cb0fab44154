package se.pridatra.lp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static se.pridatra.lp.MidletRunner.alertText;
import static se.pridatra.lp.MidletRunner.await;
import static se.pridatra.lp.MidletRunner.field;
import static se.pridatra.lp.MidletRunner.press;

import org.junit.Test;
import org.microemu.cldc.sms.Connection;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.MidletRunner;
import se.pridatra.lp.Settings;
import se.pridatra.lp.account.ServicesTest;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.Place;
import se.pridatra.lp.util.ScreenUtil;

public class LicenceTest {

    private static LicenseScreen screen;

    private static void select(int widget) throws InterruptedException {
        MidletRunner.select(screen, screen.getWidget(widget));
    }

    /** J03: internet check, key form, trial and activation, each refused by the stand-in. */
    @Test
    public void everyStepRunsAgainstTheStandInAndActivationIsRefused() throws Exception {
        MidletRunner.start();
        // Screen 14 is cast to LicenseScreen, and the static field must be set here before
        // select() reads it.
        screen = (LicenseScreen) Lightpilot.getScreen(14);
        // The internet check answers: the key form, with the trial the server offers.
        await("the key form", () -> screen.message != null && screen.message.startsWith("Veuillez saisir"));
        // The trial length shown is taken from the server's answer, not fixed in the client.
        assertTrue(screen.message.contains("gratuitement pendant 30 jours"));
        // "Essayer encore" (101) after a failed check: the wait closes over the key form
        screen.handleCommand((short) 101);
        await("the key form without the wait", () -> Lightpilot.activeDialog == null);

        // The client's own check catches an empty and a malformed code.
        select(5);
        assertTrue(alertText().startsWith("Entrez une clé de licence valide"));
        // Focus the key field first, so the typed text lands in it and not on the button.
        select(0);
        MidletRunner.type("12345-67890-ABCDE-FGHIJ");
        select(5);
        assertTrue(alertText().startsWith("Entrez une clé de licence valide"));

        // A well-formed code goes to the server, which refuses it: no key is stored.
        select(0);
        MidletRunner.type("73123-45678-ABCDE-FGHIJ");
        select(5);
        // The server's refusal shows message 62. The key check at 57 proves that nothing was
        // stored on the way.
        assertEquals(ScreenUtil.getMessage(62), alertText());
        assertFalse(ServerRequest.hasValidKey());

        // J40 without a key: a friend's destination by SMS makes the client ask for it, which the
        // server refuses (60), so the licence screen stays instead of the place.
        assertTrue(Connection.deliver("+33687654321", 12081,
                ServicesTest.friendShares(new Place((byte) 3, "Tour Eiffel", null, new GeoPoint(4885826, 229450)))));
        await("the request", () -> Lightpilot.isInfoDialogShown());
        // The dialog holds the ServerRequest in its "request" field, and the wait ends when that
        // request is no longer active.
        await("its refusal", () -> !((ServerRequest) field(Lightpilot.activeDialog, "request")).isActive());
        // Gives a late screen change after the refusal time to happen, so the check below would
        // catch it.
        Thread.sleep(500);
        assertEquals(14, Lightpilot.getCurrentScreenId());
        assertTrue(Lightpilot.isInfoDialogShown());
        press(MidletRunner.SOFT_RIGHT);
        await("the wait to close", () -> Lightpilot.activeDialog == null);

        // The trial is asked for after a question, and refused the same way.
        select(4);
        await("the trial question", () -> Lightpilot.activeDialog instanceof QuestionDialog);
        press(MidletRunner.SOFT_LEFT);
        assertEquals(ScreenUtil.getMessage(62), alertText());
        assertFalse(ServerRequest.hasValidKey());

        // Behind the gate, the terms come from the server; accepting them is remembered.
        MidletRunner.signIn();
        ServerRequest.eulaRequest(Lightpilot.getScreen(0));
        await("the terms", () -> Lightpilot.activeDialog instanceof QuestionDialog);
        assertTrue(((String) field(Lightpilot.activeDialog, "text")).startsWith("Conditions d'utilisation"));
        press(MidletRunner.SOFT_LEFT);
        // Acceptance is stored in Settings.reverseMap; the wait ends once it turns true.
        await("the terms accepted", () -> Settings.reverseMap);
    }
}
