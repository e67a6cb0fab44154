/*
 * Builds a popup menu from a Vector of SearchCommand entries and separator markers. It stacks one
 * MenuItemField per entry and records separator rows, which paintExtras draws as lines. A list
 * taller than the available height becomes scrollable. handleCommand cancels any pending request,
 * closes the list or returns to its parent form, and forwards other codes to the CommandSink.
 * openSubMenu opens a nested selectable ListScreen whose parent is this list, so backing out with
 * key 2 returns to it.
 */
package se.pridatra.lp.ui;

/**
 * Variant of list that has text color and a title.
 */
public class ListScreen extends se.pridatra.lp.ui.FormScreen {
    private se.pridatra.lp.com.CommandSink listener = null;
    /**
     * Separator y offsets relative to the form, ended by -1; with four slots, at most three
     * separators fit.
     */
    private int[] separatorRows = new int[4]; // At most 3 separators, then -1
    /**
     * True for submenus, where key 2 goes back to the parent instead of being ignored.
     */
    private boolean selectable = false;
    /**
     * Pending server request, cancelled whenever the list is closed or backed out of.
     */
    public se.pridatra.lp.com.ServerRequest request = null;

    public ListScreen(se.pridatra.lp.com.CommandSink listener, java.lang.String title, java.lang.String rightLabel, java.util.Vector items,
            int preselectIndex, boolean selectable) {
        // Capacity counts every entry, separators included. parent defaults to the open dialog, so
        // closing with command 0 returns there.
        super( items.size(), title );
        parent = se.pridatra.lp.Lightpilot.activeDialog;
        this.rightLabel = rightLabel;
        this.listener = listener;
        this.selectable = selectable;
        menuIconType = 2;
        backgroundColor = se.pridatra.lp.Palette.palette[45];
        
        int separatorIndex = 0;
        
        for (int i = 0; i < items.size(); i++) {
            java.lang.Object item = items.elementAt(i);
            // Entries that are neither a SearchCommand nor equal to "sep" are skipped.
            if (item instanceof se.pridatra.lp.ui.SearchCommand) {
                addItem((se.pridatra.lp.ui.SearchCommand) item);
            } else if (item.equals("sep")) {
                // Separator: leave some space in the list
                int separatorThickness = 0;
                // The separator line sits 1 px below the current bottom, and the list grows 4 px,
                // so the line falls in the gap before the next item.
                separatorRows[separatorIndex++] = height + separatorThickness + 1;
                growHeight(separatorThickness * 2 + 4);
            }
        }
        separatorRows[separatorIndex] = -1;

        // Spacing below the last item
        growHeight(1 + 8);

        // Make sure that everything fits on the screen
        int maxHeight = getAvailableHeight();
        
        // contentHeight keeps the full list height for scrolling while the visible height is cut
        // to fit.
        if (height > maxHeight) {
            contentHeight = height;
            height = maxHeight;
            scrollable = true;
        }

        // Index 0 counts as no preselection and keeps the default focus.
        if (preselectIndex != 0) {
            // There's an entry to preselect
            setFocusIndex(preselectIndex);
        }

        // Touch mode shows only the close key. Otherwise the right soft key sends 124, which
        // handleCommand turns into key 8 on the focused item.
        if( se.pridatra.lp.ui.Theme.touchMode ) {
            setSoftKeys( "Fermer", (short) 0, null, ( short ) -1 );
        } else {
            setSoftKeys( "Fermer", (short) 0, "Choisir", (short) 124 );
        }
    }

    /**
     * Each item spans the width minus the scrollbar, starting at the current height. Growing by
     * itemHeight + 1 leaves a 1-px gap: with height 40 and itemHeight 24, the item covers 40..64
     * and the next starts at 65.
     */
    private void addItem(se.pridatra.lp.ui.SearchCommand item) {
        int minWidth = width - se.pridatra.lp.ui.Theme.scrollbarWidth;
        int itemHeight = se.pridatra.lp.widget.MenuItemField.computeMinHeight(2);
        java.lang.String iconName = item.iconName;
        se.pridatra.lp.widget.Widget newItem = new se.pridatra.lp.widget.MenuItemField(this, iconName, item.getLabel(), item.hint,
                item.actionCode, item.checked, item.subItems, item.mode, se.pridatra.lp.Palette.titleText, 2);
        newItem.setBounds( 1, height, minWidth, itemHeight );
        addWidget( newItem );
        growHeight(itemHeight + 1);
    }

    /**
     * Converts separator rows to screen y by adding y and subtracting scrollOffset. Rows at or
     * below the bottom edge are skipped, and lines stop short of the scrollbar when one is shown.
     */
    public void paintExtras(javax.microedition.lcdui.Graphics g) {
        int i = 0;
        while (separatorRows[i] != -1) {
            int lineYPos = y + separatorRows[i] - scrollOffset;
            if (lineYPos < y + height) {
                g.setColor( se.pridatra.lp.Palette.palette[ 58 ] );
                g.drawLine(x + 6, lineYPos, x + width - 6 - (scrollable ? se.pridatra.lp.ui.Theme.scrollbarWidth + 2 : 0), lineYPos);
            }
            i++;
        }
    }

    /**
     * The submenu's parent is set to this list after construction, replacing the active dialog its
     * constructor picked.
     */
    public void openSubMenu(java.util.Vector items, int preselectIndex, java.lang.String rightLabel, se.pridatra.lp.widget.MenuItem item) {
        se.pridatra.lp.ui.FormScreen submenu = new se.pridatra.lp.ui.ListScreen(listener, item.caption, rightLabel, items, preselectIndex, true);
        submenu.parent = this;
        se.pridatra.lp.Lightpilot.setDialog(submenu, false);
    }

    /**
     * In a submenu, key 2 cancels any request and goes back through command 0; in a top-level list
     * it is swallowed. Key 5 is forwarded as key 8 only when the focused item has subitems, which
     * relies on the focused widget being a MenuItem.
     */
    public boolean handleKey(int keyCode, boolean longPress) {
        if (selectable && keyCode == 2) {
            if (request != null) {
                request.cancel();
                request = null;
            }
            handleCommand((short) 0); // Parent menu will be activated
            return true;
        }
        
        if( keyCode == 5 ) {
            // Only pass the key on if the focused item has a submenu
            if( ( ( se.pridatra.lp.widget.MenuItem )getFocusedWidget() ).subItems != null )
                return super.handleKey( 8, longPress );
            return false;
        }
        
        if( keyCode == 2 )
            return false;
        return super.handleKey( keyCode, longPress );
    }

    public boolean handleKeyPress(int keyCode, boolean longPress) {
        // This key code on a short press is re-sent as key 8 and not passed on.
        if (keyCode == 268435203 && !longPress) {
            handleKey(8, false);
            return false;
        }
        // A one-character string from the key, matched against each item's secondaryText.
        java.lang.String keyString = new java.lang.StringBuffer().append("").append((char) se.pridatra.lp.util.ScreenUtil.passThrough(keyCode)).toString();

        // Loop thru all items to see if any matches
        for (int i = 0; i < getWidgetCount(); i++) {
            // Every widget is cast to MenuItem. Each item whose secondaryText matches is focused
            // and sent key 8, without stopping at the first match, and the key still reaches the
            // superclass afterwards.
            se.pridatra.lp.widget.MenuItem item = (se.pridatra.lp.widget.MenuItem) getWidget(i);
            if (keyString.equals(item.secondaryText)) {
                focusWidget(item); // Scroll list
                item.handleKey(8, false);
            }
        }
        return super.handleKeyPress(keyCode, longPress);
    }

    /**
     * Command 69 only repaints. Any other code first cancels the request and changes the dialog: 0
     * with a parent returns to it, and anything else dismisses the list. Only after that is 124
     * turned into key 8 or the code forwarded, so the listener runs once the list is already
     * closed.
     */
    public void handleCommand(short commandCode) {
        if (commandCode == 69) {
            repaint(true);
            return;
        }

        if (request != null) {
            request.cancel();
            request = null;
        }

        if (parent != null && commandCode == 0) {
            se.pridatra.lp.Lightpilot.setDialog(parent, false);
        } else {
            se.pridatra.lp.Lightpilot.dismissDialog();
        }

        switch (commandCode) {
            // Handle these commands locally
            case 0:
                break;
            case 124:
                handleKey(8, false);
                break;
            default:
                // Other commands are intended for listener
                listener.sendCode(commandCode);
        }
    }
}
