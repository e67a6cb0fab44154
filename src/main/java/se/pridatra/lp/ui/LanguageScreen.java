/*
 * Lets the user pick a language from the translations in Settings, with French first. Choosing
 * another entry shows a download button; confirming it opens a download address for that language
 * and closes the application. On entry it also calls checkLocalSearch, and commands 134 and 135,
 * sent after a favourites sync, refresh or close it.
 */
package se.pridatra.lp.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.ChoiceField;

public class LanguageScreen extends BaseForm {

    private ChoiceField languageChooser;
    private Button downloadToggle;

    /**
     * Rows of translations, each with a language code at index 0 and its display label at index 1.
     */
    private String[][] languages;

    public LanguageScreen(PaintCanvas canvas) {
        super(canvas, 5, 34);

        repaintOnShow = true;

        languageChooser = new ChoiceField(this, "Langue", true);
        addWidget(languageChooser);

        downloadToggle = new Button(this, "T\u00e9l\u00e9char.",
                                    (short) 6);
        addWidget(downloadToggle);
        downloadToggle.visible = false;

        setSoftKeys("Retour", (short) 0, null, (short) -1);

        setTitleAndIcon("S\u00e9lection de la langue", "settingsLanguage_28x28");
    }

    public void onEnter() {
        FavouritesScreen.checkLocalSearch();

        Vector/*<String>*/ list = new Vector/*<String>*/();
        languages = se.pridatra.lp.Settings.translations;
        if (languages != null) {
            // French first
            for (int i = 0; i < languages.length; i++) {
                if (languages[i][0].equals("fr")) {
                    list.addElement(languages[i][1]);
                    break;
                }
            }
            // Without an fr row the bare code fr is used, so French is always option 0.
            if (list.size() == 0) {
                list.addElement("fr");
            }

            for (int i = 0; i < languages.length; i++) {
                if (!languages[i][0].equals("fr")) {
                    list.addElement(languages[i][1]);
                }
            }

            languageChooser.setOptions(list, 1, 0, (short) 39,
                                       true, 1);
        }
    }

    public boolean updateLayout() {
        return true;
    }

    public boolean handleKeyPress(int key, boolean isRepeat) {
        switch (key) {
        case 268435203:
            handleCommand((short) 8);
            return false;

        default:
            return super.handleKeyPress(key, isRepeat);
        }
    }

    public void handleCommand(short c) {
        switch (c) {
        case 0:
        case 8:
            // Back first closes an open overlay and stays here; only without one is the screen
            // left.
            if (overlay != null) {
                overlay = null;
                repaint(false);
                break;
            }
            se.pridatra.lp.Lightpilot.popScreen();
            break;
        case 22:
            handleKey(8, false);
            break;
        case 6:
            QuestionDialog qd = new QuestionDialog(
                "T\u00e9l\u00e9char.", "Navipal va maintenant \u00eatre ferm\u00e9 pour le t\u00e9l\u00e9chargement et l'installation du programme dans la langue s\u00e9lectionn\u00e9e.",
                "Suite", "Annuler", this, (short) 85,
                (short) 7, (short) 7, null);
            se.pridatra.lp.Lightpilot.showDialog(qd);
            break;
        // Option 0 is French, so the download button appears only for another language.
        case 39:
            downloadToggle.visible = (languageChooser.getSelectedIndex() != 0);
            break;
        case 85:
            // The chosen label is matched against column 1 to find the language code for
            // openDownload.
            String selectedCode = languageChooser.getText();
            for (int i = 0; i < languages.length; i++) {
                if (selectedCode.equals(languages[i][1])) {
                    openDownload(languages[i][0]);
                }
            }
            break;
        case 134:
            onEnter();
            repaint(false);
            break;
        case 135:
            se.pridatra.lp.Lightpilot.popScreen();
            break;
        }
    }

    /**
     * After the address is opened, destroyApp and notifyDestroyed shut the MIDlet down.
     */
    public static void openDownload(String languageId) {
        StringBuffer url = new StringBuffer();
        url.append("http://downloads.example");
        url.append("/wse1/Download?utid=41");
        url.append("&lc=" + languageId);
        if ("HB209" != null) {
            url.append("&cbs=HB209");
        }
        se.pridatra.lp.util.ScreenUtil.openUrl(url.toString());
        se.pridatra.lp.Lightpilot midlet = se.pridatra.lp.Lightpilot.instance;
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    /**
     * Widgets are placed on every paint, and contentHeight is set before super.paint: the chooser
     * sits one text line plus 10 pixels below contentTop, and the button sits 10 pixels under it
     * when visible.
     */
    public void paint(Graphics g) {
        g.setColor(se.pridatra.lp.Palette.palette[3]);

        int w = getWidth();
        int y = contentTop + Theme.plainFont.lineHeight + 10;

        languageChooser.setBounds(10, y, w - 2 * 10, Theme.lineHeight);
        y += Theme.lineHeight + 10;

        if (downloadToggle.visible) {
            w = downloadToggle.getPreferredWidth(getWidth() / 3);
            downloadToggle.setBounds((getWidth() - w) / 2, y, w, Theme.lineHeight);
            y += Theme.lineHeight;
        }

        contentHeight = y + 10;
        super.paint(g);
    }
}
