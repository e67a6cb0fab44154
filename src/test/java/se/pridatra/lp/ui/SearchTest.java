package se.pridatra.lp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static se.pridatra.lp.MidletRunner.await;
import static se.pridatra.lp.MidletRunner.field;
import static se.pridatra.lp.MidletRunner.press;
import static se.pridatra.lp.MidletRunner.select;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.MidletRunner;
import se.pridatra.lp.util.CountryEntry;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.Place;
import se.pridatra.lp.util.PoiCategory;
import se.pridatra.lp.util.SearchResult;
import se.pridatra.lp.util.TextPanel;
import se.pridatra.lp.widget.ChoiceField;
import se.pridatra.lp.widget.ListWidget;
import se.pridatra.lp.widget.MenuItemField;
import se.pridatra.lp.widget.Widget;

/**
 * The searches of the search hub (screen 36) against the stand-in: address, intersection,
 * coordinates, directory and places nearby, each from its own screen; and the searches that
 * guidance opens from its menu.
 */
public class SearchTest {

    /**
     * A destination for two guidance tests, in E5 degrees: 4886300 is 48.86300° N and 234160 is
     * 2.34160° E.
     */
    private static final Place TRATTORIA = new Place((byte) 0, "Trattoria du Louvre", null, new GeoPoint(4886300, 234160));

    @BeforeClass
    public static void signInAndSync() throws Exception {
        MidletRunner.startBehindTheLicenceGate();
        // Entering the favourites syncs them, with the countries and categories the searches use.
        Lightpilot.navigateTo(2, true);
        // Waiting for the dialog to close as well keeps the first test's key presses from landing
        // in the sync's dialog.
        await("the countries", () -> CountryEntry.visibleEntries != null && Lightpilot.activeDialog == null);
    }

    /** Opens the search hub, picks its entry for the command and waits for the screen it opens. */
    static BaseForm fromHub(int command, int screen) throws Exception {
        // From the main menu, as "Chercher" opens the hub.
        Lightpilot.showScreen(0);
        // The hub is entered from the main menu shown just before, so every call starts from the
        // same screen, whatever the previous test left open.
        Lightpilot.navigateTo(36, true);
        await("the search hub", () -> Lightpilot.getCurrentScreenId() == 36 && Lightpilot.activeDialog == null);
        BaseForm hub = Lightpilot.currentScreen;
        // Every hub widget must be a MenuItemField or the cast throws; an unknown command selects
        // nothing and the wait for the screen below times out.
        for (int i = 0; i < hub.getWidgetCount(); i++) {
            if (((MenuItemField) hub.getWidget(i)).actionId == command) {
                select(hub, hub.getWidget(i));
            }
        }
        // The screen id comes first and the dialog after it, since a screen that loads its data
        // can show a dialog once it is current.
        await("screen " + screen, () -> Lightpilot.getCurrentScreenId() == screen);
        await("the screen to be ready", () -> Lightpilot.activeDialog == null);
        return Lightpilot.currentScreen;
    }

    /** Picks the category in the places nearby (screen 8) and searches. */
    static void searchCategory(BaseForm form, String category) throws InterruptedException {
        ChoiceField categories = (ChoiceField) form.getWidget(0);
        select(form, categories);
        for (int i = 0; i < 10 && !category.equals(categories.list.getSelected().toString()); i++) {
            press(MidletRunner.DOWN);
        }
        for (int i = 0; i < 10 && !category.equals(categories.list.getSelected().toString()); i++) {
            press(MidletRunner.UP);
        }
        press(MidletRunner.FIRE);
        await("the category", () -> form.overlay == null);
        select(form, form.getWidget(3));
    }

    /** The pixels of a text field as it paints itself with this text. */
    static int[] painted(Widget field, String text) {
        ChoiceField choice = (ChoiceField) field;
        // The field's own text is put back after painting, so a field the test has already filled
        // keeps its value.
        String own = choice.getText();
        choice.setValue(text);
        // The image reaches to the field's far corner, because the field paints at its own left
        // and top offsets.
        Image image = Image.createImage(field.left + field.width, field.top + field.height);
        field.paint(image.getGraphics(), field.left, field.top);
        choice.setValue(own);
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    /** Types the text into the field. */
    static void fill(BaseForm s, int field, String text) throws InterruptedException {
        select(s, s.getWidget(field));
        MidletRunner.type(text);
    }

    /** The lines the details screen shows, once they hold the expected text. */
    static String details(String expected) throws Exception {
        await("the details", () -> Lightpilot.getCurrentScreenId() == 6);
        // Polls for up to 100 × 100 ms = 10 s and returns the lines even when the text never
        // shows, so the caller's assertion prints what was there.
        for (int i = 0; i < 100 && !detailLines().contains(expected); i++) {
            Thread.sleep(100);
        }
        return detailLines();
    }

    static String detailLines() throws Exception {
        TextPanel text = (TextPanel) field(field(Lightpilot.getScreen(6), "scrollPanel"), "content");
        StringBuffer lines = new StringBuffer();
        for (int i = 0; i < text.getCount(); i++) {
            Object line = text.getItem(i);
            if (line instanceof String) {
                lines.append(line).append('\n');
            } else if (line.getClass().getSimpleName().equals("TextEntry") && field(line, "text") != null) {
                lines.append(field(line, "text")).append('\n');
            }
        }
        return lines.toString();
    }

    static PoiCategory resultList() throws Exception {
        await("the result list", () -> Lightpilot.getCurrentScreenId() == 9 && Lightpilot.activeDialog == null);
        return (PoiCategory) field(Lightpilot.currentScreen, "data");
    }

    /** J06 */
    @Test
    public void addressSearchOpensOneHitInTheDetailsAndSeveralInTheList() throws Exception {
        BaseForm form = fromHub(49, 1);
        // Widget 3 searches; with town and street still empty it only alerts.
        select(form, form.getWidget(3));
        assertEquals("Entrez une adresse valide.", MidletRunner.alertText());
        // A town the server does not know: its answer, in the client's words
        fill(form, 1, "Lyon");
        fill(form, 2, "Rue de Rivoli 168");
        select(form, form.getWidget(3));
        assertTrue(MidletRunner.alertText().startsWith("Aucune adresse trouvée."));

        // The street typed for Lyon is still in field 2, so only the town changes.
        fill(form, 1, "Paris");
        select(form, form.getWidget(3));
        String shown = details("France");
        assertEquals("168 Rue de Rivoli", Lightpilot.currentScreen.title);
        assertTrue(shown, shown.contains("168 Rue de Rivoli\n") && shown.contains("(75001)") && shown.contains("France"));

        press(MidletRunner.SOFT_RIGHT);
        await("the address form", () -> Lightpilot.getCurrentScreenId() == 1);
        // The right soft key goes back to the same form object, which still holds "Paris", so only
        // the street is retyped.
        fill(form, 2, "Louvre");
        select(form, form.getWidget(3));
        // Two hits open the list instead of the details.
        PoiCategory hits = resultList();
        assertEquals(2, hits.size());
        assertEquals("Quai du Louvre", hits.getItem(0).getName());
        assertEquals("Rue du Louvre", hits.getItem(1).getName());
    }

    /** J07 */
    @Test
    public void intersectionSearchFindsWhereTheStreetsCross() throws Exception {
        BaseForm form = fromHub(139, 37);
        fill(form, 1, "Paris");
        // With only the town filled the search alerts; it needs both streets.
        select(form, form.getWidget(4));
        assertEquals("Entrez une adresse valide.", MidletRunner.alertText());

        fill(form, 2, "Rue de Rivoli");
        fill(form, 3, "Rue du Louvre");
        select(form, form.getWidget(4));
        details("France");
        assertEquals("Rue de Rivoli / Rue du Louvre", Lightpilot.currentScreen.title);
        Place crossing = (Place) ((java.util.Vector) field(Lightpilot.currentScreen, "items")).elementAt(0);
        // The tolerance of 2 is in E5 units, 0.00002°.
        assertEquals(4886130, crossing.position.getLatE5(), 2);
        assertEquals(234129, crossing.position.getLonE5(), 2);
    }

    /** J08 */
    @Test
    public void coordinatesAreLookedUpAndShownInTheDetails() throws Exception {
        BaseForm form = fromHub(48, 35);
        // The longitude goes into field 0 and the latitude into field 1; without the latitude the
        // search alerts.
        fill(form, 0, "E 2 20.256");
        select(form, form.getWidget(2));
        assertEquals("Format de position non reconnu.", MidletRunner.alertText());

        fill(form, 1, "N 48 51.75");
        select(form, form.getWidget(2));
        String shown = details("Rue de Rivoli");
        Place point = (Place) ((java.util.Vector) field(Lightpilot.currentScreen, "items")).elementAt(0);
        // N 48° 51.75' is 48 + 51.75 / 60 = 48.8625°, and E 2° 20.256' is 2 + 20.256 / 60 =
        // 2.3376°.
        assertEquals(4886250, point.position.getLatE5());
        assertEquals(233760, point.position.getLonE5());
        // The point gets the address of the nearest street.
        assertTrue(shown, shown.contains("Rue de Rivoli"));
    }

    /** J09 */
    @Test
    public void directorySearchListsPagesAndDetailsItsHits() throws Exception {
        BaseForm form = fromHub(51, 11);
        select(form, form.getWidget(4));
        assertEquals("Veuillez saisir un nom valide.", MidletRunner.alertText());

        fill(form, 1, "Martin");
        fill(form, 2, "Paris");
        // Equal pixels would mean the field masks its text.
        assertFalse("the name shows as typed, not hidden as a PIN is",
                Arrays.equals(painted(form.getWidget(1), "Martin"), painted(form.getWidget(1), "******")));
        select(form, form.getWidget(4));
        PoiCategory people = resultList();
        assertEquals(2, people.size());
        assertEquals("Jean Martin", people.getItem(0).getName());
        assertEquals("+33142330202", people.getItem(0).phone);
        assertEquals("Sophie Martin", people.getItem(1).getName());

        // A phone number, typed after "Entrez le numéro de téléphone", finds its person.
        form = fromHub(51, 11);
        // This option switches the form to a phone number, which the next type goes into.
        MidletRunner.options("Entrez le numéro de téléphone");
        MidletRunner.type("+33 1 42 33 01 01");
        fill(form, 2, "Paris");
        select(form, form.getWidget(4));
        details("Rue du Louvre");
        assertEquals("Marie Dupont", Lightpilot.currentScreen.title);

        // Every company, two a page: key 3 asks for the next page, key 1 for the previous one.
        form = fromHub(52, 11);
        // "*" matches every company.
        fill(form, 1, "*");
        select(form, form.getWidget(4));
        SearchResult companies = (SearchResult) resultList();
        assertEquals(2, companies.size());
        // size counts the page shown, count every hit.
        assertEquals(3, companies.count);
        press('3');
        // Paging refills the same result object, so the wait reads the reference taken from the
        // first page.
        await("the second page", () -> companies.size() == 1 && Lightpilot.activeDialog == null);
        assertEquals("Pharmacie Rivoli", companies.getItem(0).getName());
        press('1');
        await("the first page", () -> companies.size() == 2 && Lightpilot.activeDialog == null);

        // One hit opens its details.
        form = fromHub(52, 11);
        fill(form, 1, "Pharmacie");
        select(form, form.getWidget(4));
        String shown = details("Rivoli");
        assertEquals("Pharmacie Rivoli", Lightpilot.currentScreen.title);
        assertTrue(shown, shown.contains("+33142330505"));
    }

    /** J09: before a country is chosen (its list not loaded yet), the directory's Options offer the search. */
    @Test
    public void directoryOptionsBeforeACountryIsChosen() {
        // Built directly, without the hub, so the country list is not loaded.
        Vector options = new SearchForm(Lightpilot.getCurrentCanvas()).getMenuItems();
        assertEquals("Chercher", ((SearchCommand) options.elementAt(0)).getLabel());
        assertEquals(2, options.size());
    }

    /** J09: the refinement list (screen 12). */
    @Test
    public void aNameInSeveralTownsAsksForTheTownAndTheChosenOneNarrowsTheList() throws Exception {
        BaseForm form = fromHub(51, 11);
        fill(form, 1, "Dupont");
        fill(form, 2, "Paris");
        select(form, form.getWidget(4));
        await("the towns", () -> Lightpilot.getCurrentScreenId() == 12 && Lightpilot.activeDialog == null);
        ListWidget towns = (ListWidget) Lightpilot.currentScreen.getWidget(0);
        assertEquals("75001 Paris", towns.getItem(0).toString());
        assertEquals("75002 Paris", towns.getItem(1).toString());
        // DOWN moves to the second town, 75002 Paris.
        press(MidletRunner.DOWN);
        press(MidletRunner.FIRE);
        PoiCategory people = resultList();
        assertEquals(2, people.size());
        assertEquals("Claire Dupont", people.getItem(0).getName());
        assertEquals("Louis Dupont", people.getItem(1).getName());
    }

    /** J10 from the guidance: the nearest fuel station (137), on the quai that the route takes west. */
    @Test
    public void guidanceFindsTheFuelStationAlongTheRouteAtOnce() throws Exception {
        MidletRunner.startRoute(new Place((byte) 0, "Quai du Louvre", null, new GeoPoint(4885945, 233260)));
        press('1'); // "Chercher"
        MidletRunner.choose("Station de gaz la plus proche");
        PoiCategory stations = resultList();
        // Guidance is stopped before the assertions, so a failing assertion does not leave it
        // running for the next test.
        Lightpilot.navigator.setActive(false);
        assertEquals(1, stations.size());
        assertEquals("Station Quai du Louvre", stations.getItem(0).getName());

        // The route to the trattoria takes the east end of the quai and the rue du Louvre: no station on it.
        MidletRunner.startRoute(TRATTORIA);
        press('1');
        MidletRunner.choose("Station de gaz la plus proche");
        assertEquals("Aucun résultat à proximité.", MidletRunner.alertText());
        Lightpilot.navigator.setActive(false);
    }

    /** J10 from the guidance: near the destination (152). */
    @Test
    public void guidanceFindsPlacesNearTheDestination() throws Exception {
        MidletRunner.startRoute(TRATTORIA);
        press('1'); // "Chercher"
        MidletRunner.choose("À proximité de la destination");
        await("the search", () -> Lightpilot.getCurrentScreenId() == 8 && Lightpilot.activeDialog == null);
        // The first category, the hotels
        select(Lightpilot.currentScreen, Lightpilot.currentScreen.getWidget(3));
        PoiCategory hotels = resultList();
        Lightpilot.navigator.setActive(false);
        assertEquals("Hôtel du Louvre", hotels.getItem(0).getName());
        // About 410 m from the trattoria; 734 m from the last known position, where the route starts
        assertTrue(hotels.getItem(0).distance() + " m", hotels.getItem(0).distance() < 500);
    }

    /** J10 */
    @Test
    public void placesNearbyAreListedByDistance() throws Exception {
        BaseForm form = fromHub(158, 8);
        // The categories come from the sync; the first is the hotels.
        select(form, form.getWidget(2));
        // Field 2 filters the hotels by name; no hotel nearby matches "Ritz".
        MidletRunner.type("Ritz");
        select(form, form.getWidget(3));
        assertEquals("Aucun résultat à proximité.", MidletRunner.alertText());
        // No empty list: the search stays open
        assertEquals(8, Lightpilot.getCurrentScreenId());

        select(form, form.getWidget(2));
        // An empty name widens the search back to every hotel nearby.
        MidletRunner.type("");
        select(form, form.getWidget(3));
        PoiCategory hotels = resultList();
        assertEquals(2, hotels.size());
        // The list is ordered from nearest to farthest.
        assertTrue(hotels.getItem(0).distance() <= hotels.getItem(1).distance());
    }
}
