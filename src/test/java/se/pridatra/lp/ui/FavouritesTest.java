package se.pridatra.lp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static se.pridatra.lp.MidletRunner.alertText;
import static se.pridatra.lp.MidletRunner.await;
import static se.pridatra.lp.MidletRunner.choose;
import static se.pridatra.lp.MidletRunner.field;
import static se.pridatra.lp.MidletRunner.options;
import static se.pridatra.lp.MidletRunner.press;
import static se.pridatra.lp.MidletRunner.type;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.MidletRunner;
import se.pridatra.lp.Settings;
import se.pridatra.lp.localsearch.SearchCategory;
import se.pridatra.lp.util.Place;
import se.pridatra.lp.widget.ListWidget;

/**
 * Favourites and destinations (issue 8), each job from its screen against the stand-in: a place
 * found by a position search is saved and edited (J14), a place shared with the user arrives with
 * the sync (J15), then the folders are browsed, renamed, shown, deleted and kept across a restart (J13).
 * The tests build on each other, in the order of their names.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FavouritesTest {

    /**
     * Runs once for the class, so the three tests share one MIDlet session and each starts from
     * the state the one before left.
     */
    @BeforeClass
    public static void startBehindTheLicenceGate() throws Exception {
        MidletRunner.startBehindTheLicenceGate();
    }

    /**
     * Read again on every call, because the last test clears the field FavouritesScreen holds; a
     * reference kept across that would be the store from before the restart.
     */
    private static DestinationStore store() {
        return FavouritesScreen.getFavourites();
    }

    /**
     * Matches name and folder together, since after the share "Bureau" is in two folders. Returns
     * null when nothing matches, which the tests use to see that a place is gone.
     */
    private static Place favourite(String name, String group) {
        for (int i = 0; i < store().size(); i++) {
            if (name.equals(store().get(i).getName()) && group.equals(store().get(i).group)) {
                return store().get(i);
            }
        }
        return null;
    }

    /** Whether a sync the favourites sent is still waiting for its reply. */
    private static boolean syncing() throws ReflectiveOperationException {
        return field(Lightpilot.getScreen(2), "pendingRequest") != null;
    }

    private static Place shownPlace(ItemDetailScreen detail) throws ReflectiveOperationException {
        return (Place) ((Vector) field(detail, "items")).elementAt(0);
    }

    private static void typeInto(BaseForm s, int widget, String text) throws InterruptedException {
        MidletRunner.select(s, s.getWidget(widget));
        type(text);
    }

    private static ListWidget list(int screen) throws Exception {
        return (ListWidget) field(Lightpilot.getScreen(screen), "list");
    }

    /** Moves the selection of the favourites' list to the item shown under this name. */
    private static void select(int screen, String item) throws Exception {
        ListWidget list = list(screen);
        // Tries down first and then up, at most 20 presses each way, so the item is reached on
        // either side of the selection. String.valueOf turns a null selection into "null" instead
        // of throwing.
        for (int i = 0; i < 20 && !item.equals(String.valueOf(list.getSelected())); i++) {
            press(MidletRunner.DOWN);
        }
        for (int i = 0; i < 20 && !item.equals(String.valueOf(list.getSelected())); i++) {
            press(MidletRunner.UP);
        }
        // Fails here when the name is not in the list, so FIRE is never pressed on the wrong item.
        assertEquals(item, String.valueOf(list.getSelected()));
    }

    private static void open(int screen, String item) throws Exception {
        select(screen, item);
        press(MidletRunner.FIRE);
    }

    /** Enters the favourites from outside, as the main menu's "Favoris" does: that syncs. */
    private static void enterFavourites() throws Exception {
        Lightpilot.navigateTo(2, true);
        // Waits for the sync's reply as well, because the callers read the store right after
        // entering.
        await("the favourites synced", () -> Lightpilot.getCurrentScreenId() == 2 && Lightpilot.activeDialog == null
                && !syncing());
    }

    /** Back out of the favourites (their Back marks them for a sync on the next entry). */
    private static void leaveFavourites() throws Exception {
        // Screen 40 is a folder inside the favourites. Back is pressed until neither screen is
        // current, and each press waits for the screen to change so the next press is not lost on
        // a screen still closing.
        while (Lightpilot.getCurrentScreenId() == 40 || Lightpilot.getCurrentScreenId() == 2) {
            int id = Lightpilot.getCurrentScreenId();
            press(MidletRunner.SOFT_RIGHT);
            await("back from " + id, () -> Lightpilot.getCurrentScreenId() != id);
        }
    }

    /** J14 */
    @Test
    public void aPlaceFoundIsSavedInANewFolderThenEdited() throws Exception {
        // A position search (Chercher > Position) shows the place; its menu saves it.
        Lightpilot.navigateTo(35, true);
        await("the position search", () -> Lightpilot.getCurrentScreenId() == 35 && Lightpilot.activeDialog == null);
        BaseForm search = Lightpilot.currentScreen;
        typeInto(search, 0, "E 2 20.160");
        typeInto(search, 1, "N 48 51.750");
        MidletRunner.select(search, search.getWidget(2));
        // The screen is the one the program opened: getScreen here could make a second one while the program makes its own
        await("the place with its address", () -> Lightpilot.getCurrentScreenId() == 6 && Lightpilot.activeDialog == null
                && shownPlace((ItemDetailScreen) Lightpilot.currentScreen).info != null);
        press(MidletRunner.FIRE);
        choose(8);
        await("the save form", () -> Lightpilot.getCurrentScreenId() == 7 && Lightpilot.activeDialog == null);
        BaseForm form = Lightpilot.currentScreen;
        assertEquals("Enregistrer", form.title);
        // Drawn from its first opening: the name has the focus
        assertSame(form.getWidget(0), form.getFocusedWidget());

        // Without a name the form refuses to save.
        typeInto(form, 0, "");
        // Widget 6 is the button that saves, here and below.
        MidletRunner.select(form, form.getWidget(6));
        assertEquals("Entrez un nom.", alertText());

        typeInto(form, 0, "Bureau");
        MidletRunner.select(form, form.getWidget(1));
        await("the folder list", () -> form.overlay != null);
        // Five presses up reach the top of the folder list from any selection; choosing that entry
        // makes the new-folder field, widget 2, visible.
        for (int i = 0; i < 5; i++) {
            press(MidletRunner.UP);
        }
        press(MidletRunner.FIRE);
        await("the new folder field", () -> form.getWidget(2).visible);
        typeInto(form, 2, "Travail");
        typeInto(form, 3, "+33140200000");
        typeInto(form, 4, "www.bureau.example");
        typeInto(form, 5, "Deuxième étage");
        MidletRunner.select(form, form.getWidget(6));
        // Only dismisses the confirmation; its text is not checked.
        alertText();
        Place saved = favourite("Bureau", "Travail");
        assertNotNull(saved);
        assertEquals("+33140200000", saved.phone);
        assertEquals("www.bureau.example", saved.web);
        assertEquals("Deuxième étage", saved.note);

        // Entering the favourites posts it: the server's list comes back with it, no longer pending.
        enterFavourites();
        // Looked up again, because the sync may have replaced the stored object with the server's
        // copy.
        saved = favourite("Bureau", "Travail");
        assertTrue(saved.knownToServer);
        assertEquals(0, saved.savedTime);

        // Its menu edits it; Back with a change asks first, and "Non" stays on the form.
        open(2, "Travail");
        await("the folder", () -> Lightpilot.getCurrentScreenId() == 40 && Lightpilot.activeDialog == null);
        open(40, "Bureau");
        choose(94);
        await("the edit form", () -> Lightpilot.getCurrentScreenId() == 7 && Lightpilot.activeDialog == null);
        assertEquals("Editer l'information", form.title);
        typeInto(form, 5, "Troisième étage");
        press(MidletRunner.SOFT_RIGHT);
        await("the question", () -> Lightpilot.activeDialog instanceof QuestionDialog);
        assertTrue(((String) field(Lightpilot.activeDialog, "text")).startsWith("Vous n'avez pas sauvegardé"));
        // In the question, SOFT_RIGHT is "Non", which keeps the form and its unsaved note.
        press(MidletRunner.SOFT_RIGHT);
        await("the form again", () -> Lightpilot.activeDialog == null);
        assertEquals(7, Lightpilot.getCurrentScreenId());
        // The note typed before the question is still in the form, so this save sends "Troisième
        // étage".
        options(8);
        alertText();
        // Saving syncs: the server sends the edited place back.
        await("the sync", () -> !syncing()
                && favourite("Bureau", "Travail").savedTime == 0);
        // Read only after the wait: savedTime 0 shows that the server's copy has come back, so
        // this is the note the server returned.
        assertEquals("Troisième étage", favourite("Bureau", "Travail").note);
        assertEquals(40, Lightpilot.getCurrentScreenId());
    }

    /** J15 */
    @Test
    public void bTheSyncBringsTheServerDataAndAPlaceSharedWithTheUser() throws Exception {
        // The first sync stored the services, search categories and translations.
        Vector services = (Vector) field(Lightpilot.getScreen(19), "services");
        // Filled by the syncs of the first test, so this test fails when run on its own.
        assertTrue(services.size() > 0);
        assertTrue(SearchCategory.categories.size() > 0);
        assertTrue(Settings.translations.length > 0);

        // The favourite is shared with the user's own number (Partager)...
        leaveFavourites();
        // Leaving first makes this entry sync again, since Back marks the favourites for a sync on
        // the next entry.
        enterFavourites();
        open(2, "Travail");
        await("the folder", () -> Lightpilot.getCurrentScreenId() == 40 && Lightpilot.activeDialog == null);
        open(40, "Bureau");
        choose(148);
        await("the share question", () -> Lightpilot.activeDialog instanceof QuestionDialog);
        // SOFT_LEFT accepts. The number typed is the user's own, so the place comes back to this
        // user in the next sync.
        press(MidletRunner.SOFT_LEFT);
        type("12345678");
        await("the place sent", () -> Lightpilot.activeDialog == null);

        // ...and the next sync delivers it: it is shown, added to the received folder and posted back,
        // so the sync after returns it with the server's list.
        leaveFavourites();
        // enterFavourites is not used here: the alert and the detail screen for the received place
        // come up first, so its wait for screen 2 would not hold.
        Lightpilot.navigateTo(2, true);
        assertTrue(alertText().startsWith("Destination reçue de 12345678"));
        assertEquals(6, Lightpilot.getCurrentScreenId());
        await("the received place synced", () -> favourite("Bureau", "@@received") != null
                && favourite("Bureau", "@@received").knownToServer && !syncing());
        Place received = favourite("Bureau", "@@received");
        assertEquals(0, received.savedTime);
        assertEquals(6, received.kind);
        assertEquals(2, store().size());
    }

    /** J13 */
    @Test
    public void cTheFoldersAreBrowsedRenamedDeletedAndKeptAcrossARestart() throws Exception {
        enterFavourites();
        ListWidget root = list(2);
        // The two fixed folders come before the user's folder.
        assertEquals("Recherches récentes", root.getItem(0).toString());
        assertEquals("Destinations reçues", root.getItem(1).toString());
        assertEquals("Travail", root.getItem(2).toString());

        // A folder opens on screen 40, a place in it opens its menu; the folder is shown on the map.
        open(2, "Travail");
        await("the folder", () -> Lightpilot.getCurrentScreenId() == 40 && Lightpilot.activeDialog == null);
        assertEquals("Travail", Lightpilot.currentScreen.title);
        open(40, "Bureau");
        await("the place menu", () -> Lightpilot.activeDialog instanceof ListScreen);
        assertEquals("Bureau", Lightpilot.activeDialog.title);
        press(MidletRunner.SOFT_RIGHT);
        await("the menu closed", () -> Lightpilot.activeDialog == null);
        options(34);
        await("sorted by distance", () -> "Tri par distance".equals(Lightpilot.currentScreen.footerText));
        options(3);
        await("the map", () -> Lightpilot.getCurrentScreenId() == 3);
        // assertSame: the map shows the stored place object itself, not an equal copy.
        assertSame(favourite("Bureau", "Travail"), ((TiledMapFrame) Lightpilot.getScreen(3)).shownPois.getItem(0));
        press(MidletRunner.SOFT_RIGHT);
        await("the folder again", () -> Lightpilot.getCurrentScreenId() == 40);
        press(MidletRunner.SOFT_RIGHT);
        await("the favourites", () -> Lightpilot.getCurrentScreenId() == 2);
        // The folder is still selected after Back. The rename below relies on this, because
        // options(9) acts on the selected folder.
        assertEquals("Travail", root.getSelected().toString());

        // Renaming: an empty name is refused by the text box, a new one renames the folder's places.
        options(9);
        type("");
        Display display = Display.getDisplay(Lightpilot.instance);
        await("the refusal", () -> display.getCurrent() instanceof Alert);
        Alert refusal = (Alert) display.getCurrent();
        assertEquals("Entrez un nom.", refusal.getTitle());
        ((CommandListener) field(refusal, "defaultListener")).commandAction(Alert.DISMISS_COMMAND, refusal);
        type("Bureaux");
        await("the folder renamed", () -> favourite("Bureau", "Bureaux") != null);
        // root is the widget read before the rename, so this checks that the same list was updated
        // in place.
        assertEquals("Bureaux", root.getItem(2).toString());

        // The places and the recent searches are in the record store: they come back after a restart.
        leaveFavourites();
        MidletRunner.toTheMainMenu();
        press(MidletRunner.SOFT_RIGHT);
        await("the quit question", () -> Lightpilot.activeDialog instanceof QuestionDialog);
        press(MidletRunner.SOFT_LEFT);
        await("the MIDlet to end", () -> Lightpilot.destroyed);
        // A phone starts the MIDlet in a new VM, without the store the class held: forget it too.
        Field held = FavouritesScreen.class.getDeclaredField("favourites");
        held.setAccessible(true);
        // A static field, hence the null target. Clearing it makes the next getFavourites build
        // the store from what was saved.
        held.set(null, null);
        MidletRunner.startAgainInSameEmulator();
        MidletRunner.awaitTheLicenceCheck();
        MidletRunner.signIn();
        enterFavourites();
        root = list(2);
        // Three folders: the recent searches, the received destinations and the renamed folder.
        assertEquals(3, root.getCount());
        assertNotNull(favourite("Bureau", "Bureaux"));
        assertEquals(6, favourite("Bureau", "@@received").kind);
        // The one recent search is the position search of the first test.
        assertEquals(1, store().recentSize());

        // A recent search is cleared from its menu; the empty folder closes.
        open(2, "Recherches récentes");
        await("the recent searches", () -> Lightpilot.getCurrentScreenId() == 40 && Lightpilot.activeDialog == null);
        // The address the position search of the first test found.
        open(40, "116 Rue de Rivoli");
        choose(12);
        await("the question", () -> Lightpilot.activeDialog instanceof QuestionDialog);
        press(MidletRunner.SOFT_LEFT);
        assertEquals("La destination a été effacée", alertText());
        await("the favourites", () -> Lightpilot.getCurrentScreenId() == 2);
        assertEquals(0, store().recentSize());

        // Deleting a folder asks first, removes its places and posts the removal.
        select(2, "Bureaux");
        options(12);
        await("the question", () -> Lightpilot.activeDialog instanceof QuestionDialog);
        press(MidletRunner.SOFT_LEFT);
        assertEquals("Le dossier a été supprimé.", alertText());
        // The store is checked only after the reply, because the server's list is what removes the
        // place.
        await("the sync", () -> !syncing());
        assertNull("the server should have dropped it", favourite("Bureau", "Bureaux"));
        assertEquals(0, store().getAll().size());
        assertEquals(1, list(2).getCount());
        assertEquals(1, store().size());
    }
}
