package se.pridatra.lp.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static se.pridatra.lp.MidletRunner.await;
import static se.pridatra.lp.MidletRunner.field;
import static se.pridatra.lp.MidletRunner.options;
import static se.pridatra.lp.MidletRunner.alertText;
import static se.pridatra.lp.MidletRunner.choose;
import static se.pridatra.lp.MidletRunner.opened;
import static se.pridatra.lp.MidletRunner.press;
import static se.pridatra.lp.MidletRunner.question;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.cldc.sms.Connection;

import navserver.Account;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.MidletRunner;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.ServerMessage;
import se.pridatra.lp.util.ScreenUtil;
import se.pridatra.lp.util.StringIo;

/** The account from the main menu's Options: subscription (J04), web portal (J27), server messages and jobs (J05, last: it shuts down). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountTest {

    /**
     * Runs once for the whole class, so each test starts where the one before it, in name order,
     * left off.
     */
    @BeforeClass
    public static void signedInOnTheMainMenu() throws Exception {
        // Recording starts before the MIDlet does, so every page or call it opens shows up in
        // opened.
        MidletRunner.recordOpened();
        MidletRunner.startOnTheMainMenu();
    }

    /** J04 */
    @Test
    public void accountSubscriptionShowsItsStatusAndActionsAndIsNotBoughtHere() throws Exception {
        options(45);
        // The widget count is awaited along with the id, because the id alone does not show that
        // the three actions are there yet.
        await("the subscription", () -> Lightpilot.getCurrentScreenId() == 15 && Lightpilot.currentScreen.getWidgetCount() == 3);
        assertTrue(((String) field(Lightpilot.currentScreen, "status")).startsWith("Abonnement non actif."));
        assertTrue(((String) field(Lightpilot.currentScreen, "message")).startsWith("Votre abonnement n'est pas actif."));

        // A code: an empty one is caught by the client, a typed one refused by the server, in the same words.
        choose(200);
        MidletRunner.type("");
        // An empty code and a code the server refuses must both give message 69.
        assertEquals(ScreenUtil.getMessage(69), alertText());
        choose(200);
        MidletRunner.type("ABCDE12345");
        assertEquals(ScreenUtil.getMessage(69), alertText());

        // Buying online opens the page after a question.
        choose(201);
        assertTrue(question().startsWith("Ouvrir la page d'achat"));
        press(MidletRunner.SOFT_LEFT);
        // The purchase page carries the user number 12345678.
        await("the page", () -> opened.contains("http://www.navserver.example/abonnement?user=12345678"));
        await("the main menu", () -> Lightpilot.getCurrentScreenId() == 0);

        // Buying by SMS sends it and says so.
        options(45);
        await("the actions", () -> Lightpilot.getCurrentScreenId() == 15 && Lightpilot.currentScreen.getWidgetCount() == 3);
        choose(202);
        assertTrue(question().startsWith("Envoyer un SMS pour acheter"));
        press(MidletRunner.SOFT_LEFT);
        assertTrue(alertText().startsWith("Votre demande est envoyée"));
        // Index 0 holds only because this is the first test to send an SMS.
        assertEquals("81000", Connection.sent.get(0)[0]);
        assertEquals("ABO 12345678", Connection.sent.get(0)[1]);
        assertEquals(0, Lightpilot.getCurrentScreenId());
    }

    /** J27 */
    @Test
    public void accountWebPortalShowsItsTextAndNoLoginWithoutSubscription() throws Exception {
        options(154);
        await("the portal", () -> Lightpilot.getCurrentScreenId() == 41 && Lightpilot.currentScreen.isActive());
        // The portal first shows a loading text. Its real text is read only once that has been
        // replaced.
        await("its text", () -> !"Donn\u00e9es en cours...".equals(field(Lightpilot.currentScreen, "dataText")));
        assertTrue(((String) field(Lightpilot.currentScreen, "dataText")).startsWith(
                "Votre portail web : www.navserver.example/portail (utilisateur 12345678)."));
        // Without a subscription the portal shows neither a login nor a password.
        assertNull(field(Lightpilot.currentScreen, "loginText"));
        assertNull(field(Lightpilot.currentScreen, "passwordText"));
        press(MidletRunner.SOFT_RIGHT);
        await("the main menu", () -> Lightpilot.getCurrentScreenId() == 0);
        // The subscription screen is opened and left again, so the next test starts from the main
        // menu.
        options(45);
        await("the subscription", () -> Lightpilot.getCurrentScreenId() == 15);
        press(MidletRunner.SOFT_RIGHT);
        await("the main menu again", () -> Lightpilot.getCurrentScreenId() == 0);
    }

    /** J05 */
    @Test
    public void serverMessagesAreKeptAndShownOnTheMainMenuAndJobsRunTheLastShutsDown() throws Exception {
        // One type 2 message (an update with build 23800 and its page) and three type 3 jobs.
        Account.leaveMessage("12345678", 2, 23800, "Une nouvelle version est disponible.", "Mise à jour",
                "http://www.navserver.example/maj");
        Account.leaveMessage("12345678", 3, "reportPos|60");
        Account.leaveMessage("12345678", 3, "reportOnePos");
        Account.leaveMessage("12345678", 3, "updateExtraPoi");
        // The next account answer says that messages wait (65): the client asks for them.
        options(45);
        // The wait ends once record 7 holds more than 100 bytes, which is taken to mean the
        // messages have been written.
        await("the messages", () -> Lightpilot.getCurrentScreenId() == 15 && Lightpilot.readSetting(7) != null
                && Lightpilot.readSetting(7).length > 100);
        // The job "reportPos|60" gives 60 s, kept as 60000 ms.
        await("the job to report positions every minute", () -> Settings.reportInterval == 60000);
        DataInputStream kept = new DataInputStream(new ByteArrayInputStream(Lightpilot.readSetting(7)));
        // Record 7 starts with an int (here 5) and then a short count of kept messages. The count
        // is 2, the information and the update: the jobs ran and were not kept.
        assertEquals(5, kept.readInt());
        assertEquals(2, kept.readShort());
        // Kept as the program reads them back at its next start: the update with its build and page.
        assertEquals("Information", new ServerMessage(kept, new StringIo(false)).title);
        // These are cleared so that only reading the update back can set them to 23800 and its
        // page.
        Settings.updateBuild = 0;
        Settings.updateUrl = "";
        ServerMessage update = new ServerMessage(kept, new StringIo(false));
        assertEquals("Mise à jour", update.title);
        assertEquals(23800, Settings.updateBuild);
        assertEquals("http://www.navserver.example/maj", Settings.updateUrl);

        // On the main menu: the update question, then the information.
        press(MidletRunner.SOFT_RIGHT);
        assertEquals("Une nouvelle version est disponible.", question());
        press(MidletRunner.SOFT_RIGHT);
        assertTrue(alertText().startsWith("Bienvenue, utilisateur 12345678."));
        await("no dialog", () -> Lightpilot.activeDialog == null);
        // Bytes 4 and 5 of record 7 hold the count, which drops to 0 once both messages have been
        // shown.
        assertEquals(0, new DataInputStream(new ByteArrayInputStream(Lightpilot.readSetting(7), 4, 2)).readShort());
        // The page opened comes from the update URL kept above.
        options(42);
        await("the update page", () -> opened.contains("http://www.navserver.example/maj"));

        // The job to shut down ends the program.
        Account.leaveMessage("12345678", 3, "shutdown");
        options(45);
        await("the end", () -> Lightpilot.destroyed);
    }
}
