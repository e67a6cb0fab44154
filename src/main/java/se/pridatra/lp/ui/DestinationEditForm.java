/*
 * A form for editing one saved or unsaved Place: its name, folder, first phone number, website and
 * notes. open() fills the single instance registered as screen 7 and then navigates to it.
 * fillForm copies the place into the fields and builds the folder choices from the groups of
 * existing favourites. updateLayout stacks the widgets vertically and shows the new-folder field
 * only when the first folder option is chosen. handleCommand handles save (8), back (0), the
 * discard confirmation (105) and a folder change (95), and relies on save() and hasChanges(),
 * which normalise field text the same way before comparing it with or writing it to the place.
 */
package se.pridatra.lp.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.util.CsvTokenizer;
import se.pridatra.lp.util.Place;
import se.pridatra.lp.util.ScreenUtil;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.ChoiceField;

public class DestinationEditForm extends BaseForm {
    /**
     * Origin code supplied by the caller; the only value acted on is 1, which swaps in the
     * "current position saved" confirmation message.
     */
    private int source = 0;
    /**
     * Place being edited, set by fillForm; save() writes the field values straight into it, and
     * handleCommand may replace it with a kind 4 copy.
     */
    private Place place = null;
    private ChoiceField nameField = null;
    private ChoiceField folderField = null;
    private ChoiceField newFolderField = null;
    private ChoiceField phoneField = null;
    private ChoiceField webField = null;
    private ChoiceField notesField = null;
    private Button saveButton = null;

    public DestinationEditForm(PaintCanvas owner) {
        super(owner, 8, 7);
        this.scrollable = true;

        nameField = ChoiceField.create(this, "Nom", true, ChoiceField.STYLE_PLAIN);
        newFolderField = ChoiceField.create(this, "Nouveau dossier", true, ChoiceField.STYLE_PLAIN);
        phoneField = ChoiceField.create(this, "Téléphone", true, ChoiceField.STYLE_LIST);
        webField = ChoiceField.create(this, "Site Web", true, ChoiceField.STYLE_PLAIN);
        folderField = new ChoiceField(this, "Dossier", true);
        notesField = new ChoiceField(this, "Autres informations", true, ChoiceField.STYLE_BOXED);

        // Widgets are added in the same top-to-bottom order that updateLayout stacks them, with
        // the new-folder field between the folder and phone fields.
        addWidget(nameField);
        addWidget(folderField);
        addWidget(newFolderField);
        addWidget(phoneField);
        addWidget(webField);
        addWidget(notesField);
        saveButton = new Button(this, "Enregistrer", (short) 8);
        addWidget(saveButton);
    }

    /**
     * fillForm must run before navigateTo so the screen is already showing the new place's values
     * when it appears.
     */
    public static void open(Place p, String title, String titleIcon, int source) {
        ((DestinationEditForm)Lightpilot.getScreen(7)).fillForm(p, title, titleIcon, source);
        Lightpilot.navigateTo(7, true);
    }

    public Vector getMenuItems() {
        Vector commands = new Vector();
        // The menu entry fires the same event 8 as the save button, so both paths go through the
        // same branch of handleCommand.
        commands.addElement(new SearchCommand("Enregistrer", (short) 8));
        return commands;
    }

    private void fillForm(Place p, String title, String titleIcon, int source) {
        this.source   = source;
        this.place    = p;
        setTitleAndIcon(title, titleIcon);
        nameField.setValue(p.getName());
        // Only the first semicolon-separated phone number is shown; on save the edited text is
        // passed together with the original list to CsvTokenizer.mergeLists.
        phoneField.setValue(p.phone == null ? "" : (new CsvTokenizer(p.phone, ';')).nextToken());
        webField.setValue(p.web == null ? "www." : p.web);
        notesField.setValue(p.note == null ? "" : p.note);
        Vector options = new Vector();
        // Options 0 and 1 are fixed: index 0 reveals the new-folder field and index 1 means no
        // folder (null group). Selection starts at 1, so a place whose group matches no option
        // lands on index 1.
        int selection = 1;
        options.addElement("Nouveau dossier");
        options.addElement("Menu principal");
        DestinationStore store = FavouritesScreen.getFavourites();
        // Each distinct favourite group is added once, skipping null and "@@received". Example:
        // groups A, B, A give [Nouveau dossier, Menu principal, A, B], and a place in group B gets
        // selection 3.
        for (int n = store.size(), i = 0; i < n; i++) {
            String group = store.get(i).group;
            if (group != null && !group.equals("@@received") && !options.contains(group)) {
                options.addElement(group);
                if (group.equals(p.group))
                    selection = options.size() - 1;
            }
        }
        // Changing the choice fires event 95, which handleCommand uses to show or hide the
        // new-folder field.
        this.folderField.setOptions(options, selection, (short) 95);
        // Layout has to be recomputed after the options are set, because the new-folder field's
        // visibility depends on the selected index.
        this.updateLayout();
        focusWidget(nameField);
    }

    public boolean updateLayout() {
        int width = this.getWidth();
        // Each row leaves room for a label line above its field: y advances by Theme.lineHeight
        // plus one plain-font line plus 6 pixels per row.
        int y = contentTop + Theme.plainFont.lineHeight + 10;

        this.nameField.setBounds(10, y, width - 20, Theme.lineHeight);
        y += Theme.lineHeight + Theme.plainFont.lineHeight + 3 + 3;

        this.folderField.setBounds(10, y, width - 20, Theme.lineHeight);
        y += Theme.lineHeight + Theme.plainFont.lineHeight + 3 + 3;

        // The new-folder row takes space only when index 0 is selected; when it is hidden, the
        // phone, web and notes fields move up by one row.
        newFolderField.visible = this.folderField.list != null && folderField.getSelectedIndex() == 0;
        if (newFolderField.visible) {
            this.newFolderField.setBounds(10, y, width - 20, Theme.lineHeight);
            y += Theme.lineHeight + Theme.plainFont.lineHeight + 3 + 3;
        }

        this.phoneField.setBounds(10, y, width - 20, Theme.lineHeight);
        y += Theme.lineHeight + Theme.plainFont.lineHeight + 3 + 3;
        this.webField.setBounds(10, y, width - 20, Theme.lineHeight);
        y += Theme.lineHeight + Theme.plainFont.lineHeight + 3 + 3;

        this.notesField.setBounds(10, y, width - 20, Theme.lineHeight);
        y += Theme.lineHeight + 5;

        // The button is the wider of its label plus 6 or a third of the form. Example: width 240
        // and a 90 px label give max(96, 80) = 96, centred at x = (240 - 96) / 2 = 72.
        int buttonWidth = Math.max(Theme.boldFont.textWidth(saveButton.label) + 6, width / 3);
        y += 8;
        saveButton.setBounds((width - buttonWidth) / 2, y, buttonWidth, Theme.lineHeight);
        y += Theme.lineHeight + 10;

        // contentHeight is updated only when the stacked content runs past the visible height
        // minus bottomOffset.
        if (y > height - bottomOffset) {
            scrollable = true;
            contentHeight = y;
        }
        return true;
    }

    /**
     * Returns null for index 1, the trimmed new-folder text for index 0, and the chosen option
     * text otherwise. A blank new-folder name throws, which save() reports to the user and
     * hasChanges() counts as a change.
     */
    private String selectedFolder() throws IllegalArgumentException {
        String folder = null;
        int index = folderField.getSelectedIndex();
        if (index == 0) {
            folder = newFolderField.getText().trim();
            if (folder.length() == 0)
                throw new IllegalArgumentException();
        }
        else if (index != 1)
            folder = folderField.getText();
        return folder;
    }

    private boolean hasChanges() {
        if (!nameField.getText().trim().equals(place.getName()))
            return true;
        try {
            if (!ScreenUtil.objectsEqual(place.group, selectedFolder()))
                return true;
        }
        catch (Exception e) {
            return true;
        }
        // The phone value is built with the same merge that save() uses, so the comparison matches
        // what would actually be stored.
        String phone = CsvTokenizer.mergeLists(phoneField.getText().trim(), place.phone, ';');
        if (!ScreenUtil.objectsEqual(phone, place.phone))
            return true;
        String web = webField.getText().trim();
        if (!ScreenUtil.objectsEqual(web.length() == 0 || web.equals("www.") ? null : web, place.web))
            return true;
        String note = notesField.getText().trim();
        if (!ScreenUtil.objectsEqual(note.length() == 0 ? null : note, place.note))
            return true;
        return false;
    }

    public void handleCommand(short eventId) {
        switch (eventId) {
            // For an already saved place, fields are written only when something changed, followed
            // by touch, a refresh of the detail screen when history shows 6, and saveList(true).
            // For an unsaved place, fields are always written and the place is added to
            // favourites.
            case 8:
                String message;
                FavouritesScreen favScreen = (FavouritesScreen)Lightpilot.getScreen(2);
                if (place.isSaved()) {
                    message = "Destination sauvegardée dans votre liste de favoris";
                    if (hasChanges()) {
                        // save() returns false after alerting about invalid input; returning here
                        // keeps the form open so the user can correct it.
                        if (!save())
                            return;
                        place.touch();
                        if (Lightpilot.peekHistory() == 6)
                            ItemDetailScreen.replaceItem(place);
                        favScreen.saveList(true);
                    }
                }
                else {
                    message = "Vos modifications ont été enregistrées.";
                    if (!save())
                        return;
                    if (place.kind != 4) {
                        // The favourite is a new kind 4 copy rather than the edited object, so the
                        // detail screen is given the copy to display.
                        place = new Place(place, (byte) 4);
                        if (Lightpilot.peekHistory() == 6)
                            ItemDetailScreen.replaceItem(place);
                    }
                    favScreen.addDestination(place);
                    // The map marker is updated only when screen 3 is the entry before the current
                    // one in history.
                    if (Lightpilot.peekPreviousHistory() == 3)
                        ((BaseMapScreen)Lightpilot.getScreen(3)).setMarker(place, false);
                }
                if (source == 1)
                    message = "La position actuelle a été enregistrée dans la liste des favoris.";
                // The form is popped before the confirmation alert, which is scheduled with a 5000
                // ms delay.
                Lightpilot.popScreen();
                Lightpilot.showAlert("Information", message, null).scheduleShow(5000L);
                break;
            case 0:
                // Back first dismisses an open overlay and stays on the form; only a second back
                // can leave.
                if (this.overlay != null) {
                    this.overlay = null;
                    repaint(false);
                    return;
                }
                if (isBusy())
                    return;
                // Unsaved edits raise a yes/no dialog; "Oui" sends 105, which pops the screen, and
                // "Non" sends -1.
                if (hasChanges())
                    Lightpilot.showDialog(new QuestionDialog("Information", "Vous n'avez pas sauvegardé vos modifications.\nSouhaitez-vous abandonné ces modifications ?",
                        "Oui", "Non", this, (short) 105, (short) -1, (short) -1, null));
                else
                    Lightpilot.popScreen();
                break;
            case 105:
                Lightpilot.popScreen();
                break;
            case 95:
                // Relayout happens only when the new-folder field's visibility actually flips;
                // moving between two existing folders changes nothing on screen.
                boolean show = folderField.getSelectedIndex() == 0;
                if (newFolderField.visible != show) {
                    updateLayout();
                    if (show)
                        focusWidget(newFolderField);
                    repaint(false);
                }
                break;
            case 22:
                Lightpilot.navigateTo(8, false);
                break;
            default:
                Lightpilot.logMessage("eventId=" + eventId);
                super.handleCommand(eventId);
        }
    }

    private boolean save() {
        String name = nameField.getText().trim();
        if (name.length() == 0) {
            Lightpilot.showAlert("Information", "Entrez un nom.", null);
            return false;
        }
        String folder = null;
        try {
            folder = selectedFolder();
        }
        catch (IllegalArgumentException e) {
            Lightpilot.showAlert("Information", "Veuillez entrer un nom de dossier.", null);
            return false;
        }
        place.setName(name);
        place.group = folder;
        place.phone = CsvTokenizer.mergeLists(phoneField.getText().trim(), place.phone, ';');
        String web = webField.getText().trim();
        place.web = web.length() == 0 || web.equals("www.") ? null : web;
        String notes = notesField.getText().trim();
        place.note = notes.length() == 0 ? null : notes;
        return true;
    }

    public void paint(Graphics g) {
        // The menu icon follows the kind of the focused widget and must be set before the base
        // class paints.
        menuIconType = getFocusedWidget().getKind();
        super.paint(g);
    }
}
