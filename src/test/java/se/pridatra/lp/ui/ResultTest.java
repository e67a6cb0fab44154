package se.pridatra.lp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static se.pridatra.lp.MidletRunner.await;
import static se.pridatra.lp.MidletRunner.choose;
import static se.pridatra.lp.MidletRunner.field;
import static se.pridatra.lp.MidletRunner.opened;
import static se.pridatra.lp.MidletRunner.press;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.MidletRunner;
import se.pridatra.lp.Settings;
import se.pridatra.lp.util.Place;
import se.pridatra.lp.util.PoiCategory;
import se.pridatra.lp.widget.MenuItem;

/**
 * The result list (screen 9) and the details of a place (screen 6) with its place menu, reached
 * from a search of places nearby against the stand-in.
 */
public class ResultTest {

    @BeforeClass
    public static void signInAndSync() throws Exception {
        // Recording starts before sign-in, so `opened` counts from the start of the class. The
        // checks on entries 0 and 1 in J12 hold only while no earlier test here opens anything.
        MidletRunner.recordOpened();
        SearchTest.signInAndSync();
    }

    /** Searches the places of a category near the position and waits for the list. */
    private static PoiCategory nearby(String category) throws Exception {
        BaseForm form = SearchTest.fromHub(158, 8);
        SearchTest.searchCategory(form, category);
        return SearchTest.resultList();
    }

    /**
     * Joins the names in list order with ", ". An empty list gives "".
     */
    private static String names(PoiCategory list) {
        StringBuffer names = new StringBuffer();
        for (int i = 0; i < list.size(); i++) {
            names.append(i > 0 ? ", " : "").append(list.getItem(i).getName());
        }
        return names.toString();
    }

    /** J11 */
    @Test
    public void theListSortsShowsAllOnTheMapAndOpensThePlaceMenu() throws Exception {
        PoiCategory museums = nearby("Musées");
        // Distance order is the default, and the footer names it.
        assertEquals("Musée du Louvre, Musée des Arts décoratifs", names(museums));
        assertEquals("Tri par distance", Lightpilot.currentScreen.footerText);

        press(MidletRunner.SOFT_LEFT);
        choose("Trier par nom");
        await("the sort by name", () -> "Tri par nom".equals(Lightpilot.currentScreen.footerText));
        // Sorting by name reverses the two rows. The same object is re-sorted in place.
        assertEquals("Musée des Arts décoratifs, Musée du Louvre", names(museums));
        assertEquals(0, Settings.resultSortMode);

        press(MidletRunner.SOFT_LEFT);
        choose("Afficher tout sur la carte");
        await("the map", () -> Lightpilot.getCurrentScreenId() == 3);
        // The map must show this very list object, not a copy, so the sort order carries over.
        assertSame(museums, field(Lightpilot.currentScreen, "shownPois"));

        Lightpilot.popScreen();
        await("the list", () -> Lightpilot.getCurrentScreenId() == 9);
        // FIRE acts on the top row. After the sort by name that row is Arts décoratifs, which the
        // menu title confirms.
        press(MidletRunner.FIRE);
        await("the place menu", () -> Lightpilot.activeDialog instanceof ListScreen);
        assertEquals("Musée des Arts décoratifs", Lightpilot.activeDialog.title);
        assertEquals("Détails", ((MenuItem) Lightpilot.activeDialog.getWidget(0)).caption);
    }

    /** J11: an address search that finds nothing shows the empty list, where select does nothing. */
    @Test
    public void selectOnAnEmptyListDoesNothing() throws Exception {
        ((AddressSearchScreen) Lightpilot.getScreen(1)).sendPacket(null, 0, new Object[] { new PoiCategory(3, new Vector()) });
        // The packet carries a category with an empty Vector, as a search that found nothing. The
        // list screen must still open, with no dialog over it.
        await("the empty list", () -> Lightpilot.getCurrentScreenId() == 9 && Lightpilot.activeDialog == null);
        // Per the test's doc, this select must neither leave screen 9 nor open the place menu.
        Lightpilot.currentScreen.handleCommand((short) 1);
        assertEquals(9, Lightpilot.getCurrentScreenId());
        assertEquals(null, Lightpilot.activeDialog);
    }

    /** J12 */
    @Test
    public void theDetailsComeFromTheServerAndEachActionLeadsWhereItSays() throws Exception {
        nearby("Hôtels");
        press(MidletRunner.FIRE);
        choose("Détails");
        String shown = SearchTest.details("Face au musée du Louvre.");
        assertEquals("Hôtel du Louvre", Lightpilot.currentScreen.title);
        assertTrue(shown, shown.contains("+33144581000") && shown.contains("168 Rue de Rivoli"));
        // Kept so the weather step can check this screen's image after dialogs come and go.
        BaseForm details = Lightpilot.currentScreen;

        press(MidletRunner.FIRE);
        choose("Autres coordonnées");
        String other = MidletRunner.alertText();
        assertTrue(other, other.startsWith("DMS : N 48° 51' 45.0\" E 2° 20' 9.6\""));

        press(MidletRunner.FIRE);
        choose("Météo");
        await("the weather", () -> ((ItemDetailScreen) details).hasImage() && Lightpilot.activeDialog == null);

        press(MidletRunner.FIRE);
        // The call entry's caption includes the number, so choose() must match it in full.
        choose("Appel +33144581000");
        press(MidletRunner.FIRE);
        choose("Ouvrir page web");
        await("the call and the page", () -> opened.size() == 2);
        // The call comes before the page because it was chosen first.
        assertEquals("tel:+33144581000", opened.get(0));
        assertEquals("http://www.hoteldulouvre.example", opened.get(1));

        press(MidletRunner.FIRE);
        choose("Partager");
        await("the share question", () -> Lightpilot.activeDialog instanceof QuestionDialog);
        // SOFT_RIGHT declines the share question and leaves the details open.
        press(MidletRunner.SOFT_RIGHT);

        String[] actions = { "Carte", "Enregistrer" };
        int[] screens = { 3, 7 };
        for (int i = 0; i < actions.length; i++) {
            // Copied to a local because the lambda needs an effectively final value, and i
            // changes.
            int screen = screens[i];
            press(MidletRunner.FIRE);
            choose(actions[i]);
            await(actions[i], () -> Lightpilot.getCurrentScreenId() == screen);
            Lightpilot.popScreen();
            // Each action must come back to the details with no dialog before the next one is
            // chosen.
            await("the details", () -> Lightpilot.getCurrentScreenId() == 6 && Lightpilot.activeDialog == null);
        }

        press(MidletRunner.FIRE);
        choose("Rouler ici");
        await("the route start", () -> Lightpilot.activeDialog instanceof QuestionDialog
                || Lightpilot.activeDialog instanceof RouteStartScreen);
        // SOFT_RIGHT backs out of the position question or the route start alike.
        press(MidletRunner.SOFT_RIGHT);
        await("the details", () -> Lightpilot.activeDialog == null);

        press(MidletRunner.FIRE);
        choose("Trouver à proximité");
        await("the search near the hotel", () -> Lightpilot.getCurrentScreenId() == 8);
        assertEquals("Hôtel du Louvre", Lightpilot.currentScreen.footerText);

        // The hotel is now a recent search, which its menu can delete.
        Lightpilot.showScreen(0);
        Lightpilot.navigateTo(2, true);
        await("the favourites", () -> Lightpilot.getCurrentScreenId() == 2 && Lightpilot.activeDialog == null);
        press(MidletRunner.FIRE);
        await("the recent searches", () -> Lightpilot.getCurrentScreenId() == 40);
        // FIRE opens the menu of the top recent search. The question text below proves it is the
        // hotel.
        press(MidletRunner.FIRE);
        choose("Effacer");
        await("the question", () -> Lightpilot.activeDialog instanceof QuestionDialog);
        assertEquals("Voulez-vous effacer la destination Hôtel du Louvre?", field(Lightpilot.activeDialog, "text"));
        press(MidletRunner.SOFT_LEFT);
        assertEquals("La destination a été effacée", MidletRunner.alertText());
        Vector recent = FavouritesScreen.getFavourites().recent;
        // An empty recent list passes trivially. Only the hotel's absence is checked.
        for (int i = 0; i < recent.size(); i++) {
            assertTrue(!"Hôtel du Louvre".equals(((Place) recent.elementAt(i)).getName()));
        }
    }
}
