package se.pridatra.lp.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static se.pridatra.lp.MidletRunner.alertText;
import static se.pridatra.lp.MidletRunner.await;
import static se.pridatra.lp.MidletRunner.choose;
import static se.pridatra.lp.MidletRunner.field;
import static se.pridatra.lp.MidletRunner.options;
import static se.pridatra.lp.MidletRunner.opened;
import static se.pridatra.lp.MidletRunner.press;
import static se.pridatra.lp.MidletRunner.question;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.cldc.sms.Connection;

import navserver.Account;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.MidletRunner;
import se.pridatra.lp.Settings;
import se.pridatra.lp.ui.DestinationStore;
import se.pridatra.lp.ui.FavouritesScreen;
import se.pridatra.lp.ui.PositionReportScreen;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.GpsFix;
import se.pridatra.lp.util.Place;
import se.pridatra.lp.util.StringIo;
import se.pridatra.lp.widget.ChoiceField;

/**
 * The services of "Plus" (J26), position reporting (J41), destinations received (J40) and shared
 * (J39) by SMS through the phone's SMS centre stand-in, and trips (J38). They run in name order,
 * each from where the one before left: "Plus" before any GPS fix (its position service is offered
 * only without one), J39 shares what J40 received.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServicesTest {

    @BeforeClass
    public static void signedInOnTheMainMenu() throws Exception {
        MidletRunner.recordOpened();
        MidletRunner.startOnTheMainMenu();
    }

    /** Opens "Plus" from the main menu and chooses the service. */
    private static void service(String name) throws Exception {
        // Each service starts from the main menu, whatever screen the one before left open.
        Lightpilot.showScreen(0);
        choose(108);
        // Choosing by name needs the list filled and no dialog in front of it.
        await("the services", () -> Lightpilot.getCurrentScreenId() == 19 && Lightpilot.activeDialog == null
                && Lightpilot.currentScreen.getWidgetCount() > 0);
        choose(name);
    }

    /** What the stand-in server kept for the user. */
    @SuppressWarnings("unchecked")
    private static <T> List<T> kept(String what) throws ReflectiveOperationException {
        Field f = Account.class.getDeclaredField(what);
        f.setAccessible(true);
        synchronized (Account.class) {
            List<T> list = ((Map<String, List<T>>) f.get(null)).get("12345678");
            return list == null ? new ArrayList<T>() : new ArrayList<T>(list);
        }
    }

    /** J26 */
    @Test
    public void plusServicesFromTheSyncDoWhatTheirTypeSays() throws Exception {
        // 1, answered by the server from the position
        service("Où suis-je ?");
        assertTrue(alertText().startsWith("Vous êtes près de : "));
        // 1, after a question: a call and an SMS with the position
        service("Assistance routière");
        assertTrue(question().startsWith("Appeler l'assistance routière ?"));
        // Connection.sent is shared with earlier tests, so only what this step adds is checked.
        int before = Connection.sent.size();
        press(MidletRunner.SOFT_LEFT);
        assertTrue(alertText().startsWith("L'assistance routière est appelée"));
        // The call and the SMS are each awaited on their own, since either can come first.
        await("the call", () -> opened.contains("tel:+33800000000"));
        await("the SMS", () -> Connection.sent.size() == before + 1);
        assertEquals("+33800000000", Connection.sent.get(before)[0]);
        assertTrue(Connection.sent.get(before)[1].startsWith("Assistance Wisepilot : l'utilisateur 12345678 est près de "));
        // 1, a page
        service("Favoris sur le web");
        // The question's text is not checked. It is awaited only so it can be answered.
        question();
        press(MidletRunner.SOFT_LEFT);
        await("the page", () -> opened.contains("http://www.navserver.example/favoris?user=12345678"));
        // 2, a call
        service("Taxis parisiens");
        question();
        press(MidletRunner.SOFT_LEFT);
        await("the call", () -> opened.contains("tel:+33145303030"));
        // 3, a page
        service("Trafic en direct");
        // A page of type 3 opens without a question.
        await("the page", () -> opened.contains("http://www.navserver.example/trafic"));
        // 5, the position to save
        service("Mémoriser ma position");
        await("the form", () -> Lightpilot.getCurrentScreenId() == 7);
        assertEquals("Mémoriser ma position", Lightpilot.currentScreen.title);
        // 7, the weather screen
        service("Météo");
        await("the weather", () -> Lightpilot.getCurrentScreenId() == 22);
        assertEquals("Météo", Lightpilot.currentScreen.title);
        // 9, the places nearby
        service("Stations-service proches");
        await("the results", () -> Lightpilot.getCurrentScreenId() == 9);
    }

    /** J41 */
    @Test
    public void positionsAreReportedAtTheIntervalSavedWithThePinAndQueuedWhileOffline() throws Exception {
        // This runs after the Plus test, and its settings screen opens at the interval field.
        service("Report de positions");
        await("the settings", () -> Lightpilot.getCurrentScreenId() == 20);
        PositionReportScreen screen = (PositionReportScreen) Lightpilot.currentScreen;
        assertTrue(screen.message.startsWith("Votre position est envoyée au serveur"));
        ChoiceField interval = (ChoiceField) screen.getWidget(0);
        // FIRE opens the interval choice, DOWN and FIRE pick entry 1, which is saved below as
        // 30000 ms.
        press(MidletRunner.FIRE);
        press(MidletRunner.DOWN);
        press(MidletRunner.FIRE);
        assertEquals(1, interval.getSelectedIndex());
        // The next field is the PIN, typed as 4321.
        press(MidletRunner.DOWN);
        press(MidletRunner.FIRE);
        MidletRunner.type("4321");
        await("the screen again", () -> Lightpilot.getCurrentCanvas().isShown());
        // Leaving without saving is asked about.
        press(MidletRunner.SOFT_RIGHT);
        assertTrue(question().startsWith("Vous n'avez pas sauvegardé vos modifications."));
        press(MidletRunner.SOFT_RIGHT);
        press(MidletRunner.DOWN);
        press(MidletRunner.FIRE);
        await("the services", () -> Lightpilot.getCurrentScreenId() == 19);
        // The values are checked only after leaving through the unsaved-changes question.
        assertEquals(30000, Settings.reportInterval);
        assertEquals("4321", Settings.reportPin);

        // Offline, a position waits in the store (record 10) for the next report.
        org.microemu.cldc.http.Connection.setAllowNetworkConnection(false);
        try {
            MidletRunner.gps(48.8600f, 2.3400f, 0, 300);
            await("the position queued", () -> Lightpilot.readSetting(10) != null);
        } finally {
            org.microemu.cldc.http.Connection.setAllowNetworkConnection(true);
        }
        // Record 10 holds a short count, then per entry a fix followed by an int. 48.8600 is kept
        // in 1e-5 degrees as 4886000.
        DataInputStream queue = new DataInputStream(new ByteArrayInputStream(Lightpilot.readSetting(10)));
        assertEquals(1, queue.readShort());
        GpsFix queued = new GpsFix(queue, true);
        queue.readInt();
        assertEquals(4886000, queued.getLatE5());

        // 30 s later both go to the server.
        Lightpilot.lastDeliveryTime -= 30000;
        MidletRunner.gps(48.8640f, 2.3400f, 0, 300);
        // The queued fix goes first, then the new one: 4886000, then 4886400.
        await("the report", () -> kept("positions").size() == 2);
        List<int[]> positions = kept("positions");
        assertEquals(4886000, positions.get(0)[0]);
        assertEquals(4886400, positions.get(1)[0]);
        // Byte 1 is the low byte of the count, so 0 means the queue is empty.
        await("the queue emptied", () -> Lightpilot.readSetting(10)[1] == 0);
    }

    /**
     * A friend's phone (user 87654321) shares a place with this phone, +33612345678, as its client
     * does (transferDestSend2); returns the SMS text the stand-in gives it to send.
     */
    public static String friendShares(Place place) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        out.writeShort(1);
        place.write(out, 0, false);
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1/wse1/User?cmd=transferDestSend2"
                + "&to=%2B33612345678&lang=fr&mid=1&user=87654321testkey&enc=utf8").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(body.toByteArray());
        DataInputStream in = new DataInputStream(c.getInputStream());
        // The answer is skipped past its 4-byte header, a short string and a byte string. The next
        // short string is the SMS text.
        in.readFully(new byte[4]);
        StringIo io = new StringIo(true, true);
        io.readShortString(in);
        io.readByteString(in);
        return io.readShortString(in);
    }

    /** J40 */
    @Test
    public void receiveADestinationBySmsIntoTheFavourites() throws Exception {
        Lightpilot.showScreen(0);
        // GeoPoint takes 1e-5 degrees: 4885826 is 48.85826.
        String sms = friendShares(new Place((byte) 3, "Tour Eiffel", null, new GeoPoint(4885826, 229450)));
        // The friend's SMS arrives on port 12081 and must be accepted.
        assertTrue(Connection.deliver("+33687654321", 12081, sms));
        assertEquals("Destination reçue de 87654321:\n\nEnvoyée par l'utilisateur 87654321.", alertText());
        await("the destination", () -> Lightpilot.getCurrentScreenId() == 6);
        assertEquals("Tour Eiffel", Lightpilot.currentScreen.title);
        assertEquals("Destination reçue", Lightpilot.currentScreen.footerText);
        DestinationStore favourites = FavouritesScreen.getFavourites();
        // Received places go into the group "@@received".
        await("the place in the received folder", () -> favourites.size() == 1 && "Tour Eiffel".equals(favourites.get(0).getName())
                && "@@received".equals(favourites.get(0).group) && favourites.get(0).position.getLatE5() == 4885826);
    }

    /** J39, from the destination received (J40) */
    @Test
    public void sendTheReceivedDestinationBySms() throws Exception {
        // Relies on J40 having left the received destination (screen 6) open.
        await("the destination", () -> Lightpilot.getCurrentScreenId() == 6 && Lightpilot.activeDialog == null);
        press(MidletRunner.FIRE);
        choose(148);
        assertEquals("Souhaitez-vous partager cette position avec un ami par l'envoi d'un SMS ?", question());
        press(MidletRunner.SOFT_LEFT);
        // "123" is refused as a recipient, and then the share is started again.
        MidletRunner.type("123");
        assertEquals("Entrez un numéro de téléphone ou un numéro d'utilisateur.", alertText());
        int before = Connection.sent.size();
        press(MidletRunner.FIRE);
        choose(148);
        press(MidletRunner.SOFT_LEFT);
        MidletRunner.type("+33698765432");
        await("the SMS", () -> Connection.sent.size() == before + 1);
        // The recipient is sent as number:port, using the same port 12081 that receiving listens
        // on.
        assertEquals("+33698765432:12081", Connection.sent.get(before)[0]);
        assertEquals("Wisepilot : l'utilisateur 12345678 vous envoie la destination Tour Eiffel. Ouvrez Wisepilot pour la recevoir.",
                Connection.sent.get(before)[1]);
    }

    /** J38 */
    @Test
    public void tripIsRecordedPausedResumedEndedAndReported() throws Exception {
        service("Rapport de trajet");
        await("the trip report", () -> Lightpilot.getCurrentScreenId() == 21);
        options(86);
        assertEquals("Un trajet est initié.", alertText());
        // While recording, fixes 48.8600 to 48.8618 cover about 0.0018 degrees of latitude,
        // roughly 200 m.
        MidletRunner.gps(48.8600f, 2.3500f, 0, 300);
        MidletRunner.gps(48.8609f, 2.3500f, 0, 300);
        MidletRunner.gps(48.8618f, 2.3500f, 0, 300);
        options(106);
        assertEquals("Le trajet a été mis en veille.", alertText());
        // This fix arrives during the pause, so the jump to 48.8700 is not counted.
        MidletRunner.gps(48.8700f, 2.3500f, 0, 300);
        options(107);
        assertEquals("Le trajet a été repris.", alertText());
        MidletRunner.gps(48.8700f, 2.3500f, 0, 300);
        // After resuming, 48.8700 to 48.8709 adds about 100 m. That makes about 300 m in all,
        // checked below as 290 to 310.
        MidletRunner.gps(48.8709f, 2.3500f, 0, 300);
        options(87);
        await("the trip ended", () -> !Settings.recording && Lightpilot.activeDialog == null);

        // Quitting warns about the trip not saved.
        Lightpilot.showScreen(0);
        press(MidletRunner.SOFT_RIGHT);
        // Quitting with a trip ended but not saved asks first. The right soft key stays in the
        // program.
        assertTrue(question().startsWith("Un ancien trajet n'a pas été enregistré."));
        press(MidletRunner.SOFT_RIGHT);

        service("Rapport de trajet");
        await("the trip report", () -> Lightpilot.getCurrentScreenId() == 21);
        options(88);
        assertEquals("Le trajet a été sauvegardé.", alertText());
        List<byte[]> reports = kept("tripReports");
        assertEquals(1, reports.size());
        // The distance is the int at bytes 31 to 34 of the report.
        int distance = new DataInputStream(new ByteArrayInputStream(reports.get(0), 31, 4)).readInt();
        assertTrue("distance " + distance, distance > 290 && distance < 310);
        // The tracks, after the header of 56 bytes: the last one, since the trip was resumed, ends where it ended
        DataInputStream tracks = new DataInputStream(new ByteArrayInputStream(reports.get(0), 56, 1000));
        int lat = 0;
        // Each track is a byte, a short point count, a first point as two ints, and then the other
        // points as two short deltas each. Only the latitude is summed.
        for (int t = tracks.readShort(); t > 0; t--) {
            tracks.readByte();
            int points = tracks.readShort();
            lat = tracks.readInt();
            tracks.readInt();
            for (int i = 1; i < points; i++) {
                lat += tracks.readShort();
                tracks.readShort();
            }
        }
        // The last point is 48.8709, or 4887090, give or take 2 for rounding in the deltas.
        assertEquals(4887090, lat, 2);
        Lightpilot.showScreen(0);
        press(MidletRunner.SOFT_RIGHT);
        // With the trip saved, quitting asks only the plain question.
        assertEquals("Souhaitez-vous quitter Wisepilot ?", question());
        press(MidletRunner.SOFT_RIGHT);
    }
}
