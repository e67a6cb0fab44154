/*
 * A full-screen LCDUI TextBox reused for free text entry. show() sets the title, size, input
 * constraints, initial text and commands, then makes the box current. commandAction passes
 * approved text to the listener together with the caller's action code, and then returns the
 * display to the current canvas.
 */
package se.pridatra.lp.ui;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.widget.SelectionListener;

/**
 * <p>Title: Stor skärm med redigerbar textruta</p>
 */
public class EditTextBox extends TextBox
        implements CommandListener {
    private SelectionListener listener = null;
    private short actionCode = 0;
    private String defaultLabel = "tmp";
    private String emptyMessage = null;
    private SearchCommand[] commands = null;

    public EditTextBox() {
        // Placeholder title, text and size; show() replaces all of them before the box is
        // displayed.
        super("title", "text", 40, 0);
        setCommandListener(this);
    }

    public void show(SelectionListener listener, short actionCode, String title, int constraints, int maxSize,
                     String approveText, String emptyMessage, String initialText) {
        this.listener = listener;
        this.actionCode = actionCode;
        this.emptyMessage = emptyMessage;
        setTitle(title);
        setMaxSize(maxSize);
        if (getConstraints() != constraints) {
            // Clear the text before switching constraints so the old text does not conflict with the new ones
            setString("");
            setConstraints(constraints);
        }
        setString(initialText == null ? "" : initialText);
        getCaretPosition();
        // Commands are rebuilt only when the approve label differs from "tmp"; otherwise the
        // existing commands stay. The cancel command is created once, and the approve command is
        // recreated on each rebuild.
        final boolean change = !defaultLabel.equals(approveText);
        if (change) {
            if (commands == null) {
                commands = new SearchCommand[3];
                commands[0] = SearchCommand.createCommand("Annuler", (short) 7, 1, 2);
            }
            else {
                for (int i = 0; i < commands.length; i++)
                    removeCommand(commands[i]);
            }
            if (change)
                commands[1] = SearchCommand.createCommand(approveText, (short) 6, 1, 4);
            // Slots that are still null are skipped when commands are added.
            for (int i = 0; i < commands.length; i++)
                if (commands[i] != null)
                    addCommand(commands[i]);
        }
        Lightpilot.instance.display.setCurrent(this);
    }

    public void commandAction(Command command, Displayable d) {
        try {
            SearchCommand sc = (SearchCommand) command;
            if (sc.actionCode == 6) {
                String text = getString();
                // With an emptyMessage set, blank text shows an alert and leaves the box open
                // without calling the listener.
                if (emptyMessage != null && text.trim().length() == 0) {
                    Lightpilot.instance.display.setCurrent(new Alert(emptyMessage));
                    return;
                }
                listener.onItemSelected(actionCode, text);
            }
            else if (sc.actionCode == 19) {
                // Action 19 clears the text and stays on the box.
                setString("");
                return;
            }
            else if (sc.actionCode == 37)
                Lightpilot.getScreen(0).handleCommand((short) 37);
        }
        catch (Throwable t) {
            Lightpilot.logError("commandAction", t);
        }
        // Every other path, including cancel and any caught error, returns the display to the
        // current canvas.
        Lightpilot.instance.display.setCurrent(Lightpilot.getCurrentCanvas());
    }
}
