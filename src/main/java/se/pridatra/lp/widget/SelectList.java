/*
 * Holds an ordered Vector of items and a selected index, where -1 means nothing is selected, and
 * leaves drawing to subclasses. Stepping, setting by item and setting by index all end in
 * setSelectedIndex. That method clamps the index to the last item and reports to the host each
 * time. The wrap flag decides whether stepping past either end moves on to the other end. setItems
 * and clear keep the index in range when the list is replaced or emptied.
 */
package se.pridatra.lp.widget;

import java.util.Vector;

import se.pridatra.lp.ui.Theme;

// ------------------------------------------------------------------------
/**
 *  SelectList
 */
public abstract class SelectList extends Widget
{
    /**
     * setItems stores the passed Vector itself as the backing list.
     */
    private Vector items = new Vector();
    /**
     * -1 means no selection; setItems and setSelectedIndex keep it no higher than the last index.
     */
    private int selectedIndex = -1;
    protected Widget listener = null;
    /**
     * When true, selectPrevious from the first item jumps to the last, and selectNext from the
     * last goes back to the first.
     */
    protected boolean wrap = false;

    // ------------------------------------------------------------------------
    public SelectList(Theme theme)
    {
        super(theme);
    }

    // ------------------------------------------------------------------------
    public void setListener(Widget listener)
    {
        this.listener = listener;
    }

    // ------------------------------------------------------------------------
    public void setItems(Vector items)
    {
        // The index is clamped before the swap, so an index past the new end drops to the new last
        // item. For example, index 5 with three new items becomes 2, and an empty Vector gives -1.
        selectedIndex = Math.min(selectedIndex, items.size() - 1);
        this.items = items;
    }

    // ------------------------------------------------------------------------
    public int getCount()
    {
        return items.size();
    }

    // ------------------------------------------------------------------------
    public void add(Object item)
    {
        // Appends without changing the selection.
        items.addElement(item);
    }

    // ------------------------------------------------------------------------
    public void clear()
    {
        items.removeAllElements();
        selectedIndex = -1;
    }

    // ------------------------------------------------------------------------
    public boolean selectPrevious()
    {
        if (items.size() <= 0)
            return false;

        // With nothing selected, stepping back selects the first item rather than the last.
        if (selectedIndex == -1)
        {
            setSelectedIndex(0);
            return true;
        }
        else if (selectedIndex > 0)
        {
            setSelectedIndex(selectedIndex - 1);
            return true;
        }
        else if (wrap)
        {
            setSelectedIndex(items.size() - 1);
            return true;
        }

        // At the first item without wrap, the selection stays where it is and false is returned.
        return false;
    }

    // ------------------------------------------------------------------------
    public boolean selectNext()
    {
        if (items.size() <= 0)
            return false;

        // From -1 this also selects index 0, since -1 is below any last index.
        if (selectedIndex < items.size() - 1)
        {
            setSelectedIndex(selectedIndex + 1);
            return true;
        }
        else if (wrap)
        {
            setSelectedIndex(0);
            return true;
        }

        return false;
    }

    // ------------------------------------------------------------------------
    public void setSelectedIndex(int selectedIndex)
    {
        // Indices past the end clamp to the last item, and on an empty list this stores -1.
        if (selectedIndex < items.size())
            this.selectedIndex = selectedIndex;
        else
            this.selectedIndex = items.size() - 1;

        // Every call reports to the host, even when the index did not change.
        host.handleCommand((short) 39);
    }

    // ------------------------------------------------------------------------
    public void setSelected(Object item)
    {
        // Matching uses equals through indexOf, so an item that is not in the list leaves the
        // selection as it was.
        int idx = items.indexOf(item);
        if (idx != -1)
            setSelectedIndex(idx);
    }

    // ------------------------------------------------------------------------
    public int getSelectedIndex()
    {
        return selectedIndex;
    }

    // ------------------------------------------------------------------------
    public Object getSelected()
    {
        // Returns null when nothing is selected or the list is empty.
        if (selectedIndex != -1 && items.size() > 0)
            return items.elementAt(selectedIndex);

        return null;
    }

    // ------------------------------------------------------------------------
    public Object getItem(int index)
    {
        return items.elementAt(index);
    }

    // ------------------------------------------------------------------------
    public Object find(Object item)
    {
        // A linear scan that returns the stored element equal to the argument, not the argument
        // itself, or null when none matches.
        for (int i = 0; i < items.size(); i++)
        {
            Object obj = items.elementAt(i);
            if (obj.equals(item))
                return obj;
        }

        return null;
    }
}
// ------------------------------------------------------------------------
// EOF
