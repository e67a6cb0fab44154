package se.pridatra.lp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static se.pridatra.lp.MidletRunner.await;
import static se.pridatra.lp.MidletRunner.choose;
import static se.pridatra.lp.MidletRunner.field;
import static se.pridatra.lp.MidletRunner.opened;
import static se.pridatra.lp.MidletRunner.options;
import static se.pridatra.lp.MidletRunner.press;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.MidletRunner;
import se.pridatra.lp.Palette;
import se.pridatra.lp.Settings;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.GpsFix;
import se.pridatra.lp.util.Place;
import se.pridatra.lp.util.TextPanel;
import se.pridatra.lp.widget.CheckBox;
import se.pridatra.lp.widget.ChoiceField;
import se.pridatra.lp.widget.MenuItem;
import se.pridatra.lp.widget.Widget;

/**
 * Main menu, settings hub, general, navigation and language settings, day/night colours and the
 * about, help and call entries of the Options menu, through the running MIDlet behind the licence gate.
 */
public class MenuSettingsTest {

    @BeforeClass
    public static void startOnTheLicenceScreen() throws Exception {
        // Recording starts before the MIDlet, so every address the MIDlet opens ends up in
        // "opened".
        MidletRunner.recordOpened();
        MidletRunner.startOnTheLicenceScreen();
    }

    /** Every test begins on the main menu; one that ended the MIDlet has it started again first. */
    @Before
    public void openTheMainMenu() throws Exception {
        // A test that answered Quitter leaves the MIDlet destroyed. It is started again and waits
        // for the licence check before signIn.
        if (Lightpilot.destroyed) {
            MidletRunner.startAgainInSameEmulator();
            MidletRunner.awaitTheLicenceCheck();
        }
        MidletRunner.signIn();
        MidletRunner.toTheMainMenu();
    }

    /** Moves the focus to the widget with the arrow keys and presses select. */
    private static void select(Theme s, int index) throws InterruptedException {
        MidletRunner.select(s, s.getWidget(index));
    }

    private static BaseForm awaitScreen(int id) throws InterruptedException {
        await("screen " + id, () -> Lightpilot.getCurrentScreenId() == id);
        return Lightpilot.currentScreen;
    }

    private static String dialogText(String field) throws Exception {
        // Questions and info popups keep their text in different fields, so the caller names which
        // field to read.
        await("a dialog", () -> Lightpilot.activeDialog instanceof QuestionDialog || Lightpilot.activeDialog instanceof InfoPopup);
        return (String) field(Lightpilot.activeDialog, field);
    }

    private static BaseForm openSettings(int entry) throws InterruptedException {
        // Main-menu entry 4 opens the settings hub, screen 29; entry then picks a line of the hub.
        select(Lightpilot.currentScreen, 4);
        select(awaitScreen(29), entry);
        return Lightpilot.currentScreen;
    }

    /** Starts a route as from a search hit: "Partir d'ici" at one place, then "Rouler ici" to another. */
    private static GuidanceScreen driveAcrossTown() throws Exception {
        MidletRunner.placeMenu(new Place((byte) 0, "Station Quai du Louvre", null, new GeoPoint(4885980, 233500)), "Partir d'ici");
        // "Partir d'ici" confirms with a popup, and SOFT_LEFT closes it before the destination is
        // chosen.
        await("the start position", () -> Lightpilot.activeDialog instanceof InfoPopup);
        press(MidletRunner.SOFT_LEFT);
        MidletRunner.placeMenu(new Place((byte) 0, "Trattoria du Louvre", null, new GeoPoint(4886300, 234160)), "Rouler ici");
        // Guidance is ready only once screen 4 shows, a route exists and no dialog is open.
        await("the guidance", () -> Lightpilot.getCurrentScreenId() == 4 && Lightpilot.navigator.hasRoute()
                && Lightpilot.activeDialog == null);
        return (GuidanceScreen) Lightpilot.currentScreen;
    }

    private static void stopDriving() throws Exception {
        press(MidletRunner.SOFT_RIGHT);
        await("the stop question", () -> Lightpilot.activeDialog instanceof QuestionDialog);
        press(MidletRunner.SOFT_LEFT);
        await("the route to end", () -> !Lightpilot.navigator.hasRoute());
    }

    /** J02: each entry opens its screen, Options offers the menu's own entries, and Quitter asks first. */
    @Test
    public void mainMenuOpensEachEntryAndQuitsAfterAsking() throws Exception {
        BaseForm menu = Lightpilot.currentScreen;
        // A forced repaint, as an opening submenu asks for, paints the menu and its soft keys too
        String forced = MidletRunner.shownText(3);
        assertTrue(forced, forced.contains("Options") && forced.contains("Quitter"));
        // Entries 0 to 4 of the main menu open these screens in order; SOFT_RIGHT goes back to
        // screen 0.
        int[] screens = { 36, 2, 3, 19, 29 };
        for (int i = 0; i < screens.length; i++) {
            select(menu, i);
            awaitScreen(screens[i]);
            press(MidletRunner.SOFT_RIGHT);
            awaitScreen(0);
        }

        options("Mon abonnement");
        awaitScreen(15);
        Lightpilot.navigateTo(0, true);
        awaitScreen(0);

        // Quitter by mistake: the question, and "Non" keeps the MIDlet running.
        press(MidletRunner.SOFT_RIGHT);
        assertEquals("Souhaitez-vous quitter Wisepilot ?", dialogText("text"));
        press(MidletRunner.SOFT_RIGHT);
        await("the question to close", () -> Lightpilot.activeDialog == null);
        assertFalse(Lightpilot.destroyed);

        press(MidletRunner.SOFT_RIGHT);
        await("the question", () -> Lightpilot.activeDialog instanceof QuestionDialog);
        press(MidletRunner.SOFT_LEFT);
        await("the MIDlet to end", () -> Lightpilot.destroyed);
    }

    /** J02: a menu of the Options or a list menu may have three separators, as the menus allow. */
    @Test
    public void menusTakeThreeSeparators() {
        // Seven items, three of them separators: the menus count 3 "Aide" entries plus "A propos"
        // = 4 widgets, so separators are not widgets.
        Vector<Object> items = new Vector<Object>();
        for (int i = 0; i < 3; i++) {
            items.addElement(new SearchCommand("Aide", (short) 65));
            items.addElement("sep");
        }
        items.addElement(new SearchCommand("A propos", (short) 78));
        assertEquals(4, new PopupMenu(Lightpilot.currentScreen, items, -1, -1, true).getWidgetCount());
        assertEquals(4, new ListScreen(Lightpilot.currentScreen, "Menu", null, items, 0, false).getWidgetCount());
    }

    /** J32: each entry of the settings hub opens its settings screen, and back returns to the hub. */
    @Test
    public void settingsHubOpensEachSettingsScreen() throws Exception {
        select(Lightpilot.currentScreen, 4);
        BaseForm hub = awaitScreen(29);
        int[] screens = { 30, 33, 31, 32, 5, 34 };
        // The hub must have exactly one line per expected screen, no more.
        assertEquals(screens.length, hub.getWidgetCount());
        for (int i = 0; i < screens.length; i++) {
            select(hub, i);
            awaitScreen(screens[i]);
            press(MidletRunner.SOFT_RIGHT);
            await("the hub", () -> Lightpilot.getCurrentScreenId() == 29);
            // Leaving some settings screens leaves a dialog over the hub; SOFT_LEFT closes it
            // before the next entry is selected.
            if (Lightpilot.activeDialog != null) {
                press(MidletRunner.SOFT_LEFT);
            }
        }
        press(MidletRunner.SOFT_RIGHT);
        awaitScreen(0);
    }

    /** J32: the GPS screen of the hub and its search, opened again and again without going back (the phone's "Information GPS"). */
    @Test
    public void gpsScreensOpenAgainAndAgainWithoutGoingBack() throws Exception {
        select(Lightpilot.currentScreen, 4);
        select(awaitScreen(29), 4);
        // Seven rounds of reopening screen 5 through the command, without going back, must each
        // still reach screen 5 with a working search.
        for (int i = 0; i < 7; i++) {
            select(awaitScreen(5), 1);
            await("the search question", () -> Lightpilot.getCurrentScreenId() == 16 && Lightpilot.activeDialog instanceof QuestionDialog);
            press(MidletRunner.SOFT_LEFT);
            await("the search to end", () -> Lightpilot.activeDialog == null);
            // Sends command 30 straight to the canvas, as the phone's own menu entry would.
            Lightpilot.mainCanvas.commandAction(SearchCommand.createCommand("Information GPS", (short) 30, 1, Command.SCREEN), Lightpilot.mainCanvas);
        }
        awaitScreen(5);
    }

    /** Over the map a GPS position keeps the backlight on (DeviceControl) or not; whether it does. */
    private static Object lightsKeptOnOverTheMap() throws Exception {
        select(Lightpilot.currentScreen, 2);
        awaitScreen(3);
        GpsFix fix = new GpsFix(48.85974f, 2.33502f, 5);
        fix.count = 10;
        Lightpilot.deliverPosition(fix);
        press(MidletRunner.SOFT_RIGHT);
        awaitScreen(0);
        // Read after leaving the map, so the value is what the GPS position set while the map
        // showed.
        return field(Lightpilot.instance, "keepLightsOn");
    }

    /** J33: transitions and the backlight are stored, and the backlight is then no longer kept on over the map. */
    @Test
    public void generalSettingsTurnOffTransitionsAndTheAlwaysOnBacklight() throws Exception {
        // By default the backlight is always on, so the position keeps it on over the map.
        assertEquals(Boolean.TRUE, lightsKeptOnOverTheMap());
        BaseForm general = openSettings(0);
        assertEquals(30, general.screenNumber);
        CheckBox transitions = (CheckBox) general.getWidget(0);
        ChoiceField backlight = (ChoiceField) general.getWidget(1);
        assertTrue(transitions.getChecked());
        assertEquals("Toujours activé", backlight.getText());

        select(general, 0);
        select(general, 1);
        await("the backlight list", () -> general.overlay != null);
        // One step down from "Toujours activé" is "Automatique".
        press(MidletRunner.DOWN);
        press(MidletRunner.FIRE);
        await("Automatique", () -> "Automatique".equals(backlight.getText()));
        press(MidletRunner.SOFT_RIGHT);
        assertEquals("Vos modifications ont été enregistrées.", dialogText("message"));
        assertFalse(Settings.animateTransitions);
        assertFalse(Settings.backlightAlwaysOn);
        press(MidletRunner.SOFT_LEFT);
        press(MidletRunner.SOFT_RIGHT);
        awaitScreen(0);
        assertEquals(Boolean.FALSE, lightsKeptOnOverTheMap());
    }

    /** Settings persist (record 4): options changed on the navigation screen come back after Quitter and a new start. */
    @Test
    public void navigationSettingsComeBackAfterQuitAndRestart() throws Exception {
        BaseForm navigation = openSettings(2);
        assertEquals(31, navigation.screenNumber);
        ChoiceField sound = (ChoiceField) navigation.getWidget(1);
        CheckBox recalc = (CheckBox) navigation.getWidget(2);
        // Street names is the last widget of the form, whatever the count.
        CheckBox streetNames = (CheckBox) navigation.getWidget(navigation.getWidgetCount() - 1);
        assertTrue(recalc.getChecked());
        assertTrue(streetNames.getChecked());

        select(navigation, 1);
        press(MidletRunner.DOWN);
        press(MidletRunner.FIRE);
        await("Bip", () -> "Bip".equals(sound.getText()));
        select(navigation, 2);
        // The last option lies below the screen: the form scrolls to it.
        select(navigation, navigation.getWidgetCount() - 1);
        // Focusing the last option scrolled the form.
        assertTrue(navigation.scrollOffset > 0);
        assertFalse(streetNames.getChecked());
        press(MidletRunner.SOFT_RIGHT);
        assertEquals("Vos modifications ont été enregistrées.", dialogText("message"));
        press(MidletRunner.SOFT_LEFT);

        // Quitter also stores the centre of the map that "Carte" showed.
        press(MidletRunner.SOFT_RIGHT);
        select(awaitScreen(0), 2);
        awaitScreen(3);
        press(MidletRunner.SOFT_RIGHT);
        awaitScreen(0);
        press(MidletRunner.SOFT_RIGHT);
        await("the quit question", () -> Lightpilot.activeDialog instanceof QuestionDialog);
        press(MidletRunner.SOFT_LEFT);
        await("the MIDlet to end", () -> Lightpilot.destroyed);
        // The MIDlet has ended. The in-memory values are reset so that, after the restart, they
        // can only come back from record 4.
        int lat = Settings.mapLat;
        // A non-zero latitude is needed, or resetting it to 0 would prove nothing.
        assertTrue(lat != 0);
        Settings.mapLat = 0;
        Settings.beepOnly = false;
        Settings.autoRecalculate = true;
        Settings.streetNames = true;

        // Since the MIDlet is destroyed, this starts it again.
        openTheMainMenu();
        BaseForm again = openSettings(2);
        assertEquals("Bip", ((ChoiceField) again.getWidget(1)).getText());
        assertFalse(((CheckBox) again.getWidget(2)).getChecked());
        assertFalse(((CheckBox) again.getWidget(again.getWidgetCount() - 1)).getChecked());
        assertTrue(Settings.beepOnly);
        assertFalse(Settings.autoRecalculate);
        assertFalse(Settings.streetNames);
        assertEquals(lat, Settings.mapLat);
        press(MidletRunner.SOFT_RIGHT);
        awaitScreen(29);
        press(MidletRunner.SOFT_RIGHT);
        awaitScreen(0);
    }

    /** J34: from the guidance, a new route type is explained, saved, and a recalculation is offered and made. */
    @Test
    public void changingTheRouteTypeWhileDrivingOffersARecalculation() throws Exception {
        driveAcrossTown();
        options("Paramètres");
        BaseForm hub = awaitScreen(29);
        // Opened from the guidance, the hub focuses the entry with action 126, and FIRE on it
        // opens screen 31.
        assertEquals(126, ((MenuItem) hub.getFocusedWidget()).actionId);
        press(MidletRunner.FIRE);
        BaseForm navigation = awaitScreen(31);
        ChoiceField routeType = (ChoiceField) navigation.getWidget(0);
        select(navigation, 0);
        await("the route types", () -> navigation.overlay != null);
        // Two steps down reach "Le plus court", route type 2.
        press(MidletRunner.DOWN);
        press(MidletRunner.DOWN);
        press(MidletRunner.FIRE);
        await("Le plus court", () -> "Le plus court".equals(routeType.getText()));

        press(MidletRunner.SOFT_RIGHT);
        assertTrue(dialogText("text").startsWith("Le mode itinéraire \"le plus court\" donne le chemin le plus court"));
        // The first dialog explains the type. SOFT_LEFT accepts it, and the recalculation question
        // follows.
        press(MidletRunner.SOFT_LEFT);
        assertEquals("Le mode d'itinéraire a été modifié.\n\nSouhaitez-vous recalculer votre itinéraire actuel ?",
                dialogText("text"));
        assertEquals(2, Settings.routeType);
        press(MidletRunner.SOFT_LEFT);
        await("the new route", () -> Lightpilot.getCurrentScreenId() == 4 && Lightpilot.navigator.hasRoute()
                && Lightpilot.navigator.getRoute().getMode() == 2 && Lightpilot.activeDialog == null);
        stopDriving();
    }

    /** J36: the languages of the sync; downloading one opens its page and ends the MIDlet, as the prompt at start does. */
    @Test
    public void aLanguageIsDownloadedFromItsPage() throws Exception {
        BaseForm language = openSettings(5);
        assertEquals(34, language.screenNumber);
        ChoiceField chooser = (ChoiceField) language.getWidget(0);
        await("the synced languages", () -> chooser.list.getCount() == 6);
        assertEquals("Français", chooser.list.getItem(0));
        assertEquals("Deutsch", chooser.list.getItem(2));
        Widget download = language.getWidget(1);
        // The download button stays hidden until another language is chosen.
        assertFalse(download.visible);

        select(language, 0);
        await("the language list", () -> language.overlay != null);
        press(MidletRunner.DOWN);
        press(MidletRunner.DOWN);
        press(MidletRunner.FIRE);
        await("the download button", () -> "Deutsch".equals(chooser.getText()) && download.visible);

        // Télécharger by mistake: the app says it will close, and "Annuler" keeps it.
        select(language, 1);
        assertTrue(dialogText("text").startsWith("Navipal va maintenant être fermé pour le téléchargement"));
        press(MidletRunner.SOFT_RIGHT);
        await("the question to close", () -> Lightpilot.activeDialog == null);
        assertFalse(Lightpilot.destroyed);

        // Cleared so that the first address opened from here is the download.
        opened.clear();
        select(language, 1);
        await("the question", () -> Lightpilot.activeDialog instanceof QuestionDialog);
        press(MidletRunner.SOFT_LEFT);
        await("the MIDlet to end", () -> Lightpilot.destroyed);
        assertEquals("http://downloads.example/wse1/Download?utid=41&lc=de&cbs=HB209", opened.get(0));

        // A phone in another language is offered the download when the MIDlet starts; a Danish one's code is da.
        assertEquals("http://downloads.example/wse1/Download?utid=41&lc=de&cbs=HB209",
                downloadOfferedAtStart("de-DE", "Sprachen herunterladen"));
        assertEquals("http://downloads.example/wse1/Download?utid=41&lc=dk&cbs=HB209",
                downloadOfferedAtStart("da-DK", "Download sprog"));
    }

    /** Starts the MIDlet again on a phone of this locale, takes the download its prompt (this title) offers, and gives the address opened. */
    private static Object downloadOfferedAtStart(String locale, String title) throws Exception {
        // The locale is set only for the start and cleared in finally, so later starts use the
        // default even if the wait fails.
        System.setProperty("microedition.locale", locale);
        try {
            MidletRunner.startAgainInSameEmulator();
            await("the download prompt", () -> Lightpilot.activeDialog instanceof QuestionDialog
                    && title.equals(Lightpilot.activeDialog.title));
        } finally {
            System.clearProperty("microedition.locale");
        }
        // Cleared after the prompt is shown, so entry 0 is the address the accepted download
        // opens.
        opened.clear();
        press(MidletRunner.SOFT_LEFT);
        await("the MIDlet to end", () -> Lightpilot.destroyed);
        return opened.get(0);
    }

    /** J37: the guidance menu and the MIDP command switch the guidance between day and night colours. */
    @Test
    public void dayAndNightColoursSwitchOnTheGuidance() throws Exception {
        driveAcrossTown();
        assertSame(Palette.dayPalette, Palette.palette);
        press(MidletRunner.FIRE);
        choose("Couleurs nocturnes");
        await("the night colours", () -> Palette.palette == Palette.nightPalette);
        assertTrue(Settings.nightColours);

        // getCommands is non-public on Displayable, so it is reached by reflection to find the
        // canvas's day/night command by its label.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Command dayNight = null;
        for (Object c : (Vector<?>) commands.invoke(Lightpilot.mainCanvas)) {
            if ("Affichage en mode jour/nuit".equals(((Command) c).getLabel())) {
                dayNight = (Command) c;
            }
        }
        Lightpilot.mainCanvas.commandAction(dayNight, Lightpilot.mainCanvas);
        await("the day colours", () -> Palette.palette == Palette.dayPalette);
        assertFalse(Settings.nightColours);
        stopDriving();
    }

    /** J42: Options of any screen: about (version, data received, report interval), help page, and a call. */
    @Test
    public void optionsShowAboutOpenHelpAndPlaceACall() throws Exception {
        select(Lightpilot.currentScreen, 4);
        awaitScreen(29);
        // The position report interval, as the report settings set it, is shown too.
        Settings.reportInterval = 60000L;
        try {
            options("A propos");
            await("the about box", () -> Lightpilot.activeDialog instanceof InfoPopup);
            assertEquals("A propos de Wisepilot", Lightpilot.activeDialog.title);
        } finally {
            Settings.reportInterval = Long.MAX_VALUE;
        }
        TextPanel about = (TextPanel) field(field(Lightpilot.activeDialog, "contentPanel"), "content");
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < about.getCount(); i++) {
            // Only the String items hold the text; other items in the panel are skipped.
            if (about.getItem(i) instanceof String) {
                text.append(about.getItem(i)).append(' ');
            }
        }
        String shown = text.toString();
        assertTrue(shown, shown.contains("Wisepilot version 2.3.1(23773)"));
        // The count must start with 1 to 9, so zero bytes received fails.
        assertTrue(shown, shown.matches(".*Données recues: [1-9][0-9]* (bytes|kB).*"));
        assertTrue(shown, shown.contains("GPS position reported to server every: 1 min"));
        press(MidletRunner.SOFT_LEFT);
        await("the about box to close", () -> Lightpilot.activeDialog == null);

        opened.clear();
        options("Aide");
        options("Passer un appel");
        // Spaces and the dash are dropped from the number: "01 23 45-67 89" is called as
        // 0123456789.
        MidletRunner.type("01 23 45-67 89");
        // Help opens the first address and the call the second.
        await("the call", () -> opened.size() == 2);
        assertEquals("http://help.example/help/help.jsp?lang=fr&version=41_2.3.1%2823773%29&con=11", opened.get(0));
        assertEquals("tel:0123456789", opened.get(1));
        press(MidletRunner.SOFT_RIGHT);
        awaitScreen(0);
    }
}
