/*
 * Loads, keeps and saves the list of country entries as static state. read parses a version, a raw
 * symbol blob and a run of flagged entries, and builds allEntries, visibleEntries and the icon
 * flags. write emits the same layout back, so read must have run first; findByCode, listByIcon,
 * isUnlisted and populateList also depend on the arrays read builds. addRecentTerm and addHistory
 * keep most-recent-first lists that drop case-insensitive duplicates. Entries are ListItems whose
 * child entries borrow their parent's flag when painted and are the only selectable ones.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Settings;
import se.pridatra.lp.widget.ChoiceField;
import se.pridatra.lp.widget.ListItem;

/**
 * One entry per record in the loaded stream; its fields are filled by read, apart from flagIndex,
 * which read leaves at 0.
 */
public class CountryEntry implements ListItem {
    public String code = null;
    public byte flagIndex = 0;
    public String name = null;
    public boolean preferred = false;
    public boolean isRegional = false;
    public boolean isSpecial = false;
    public boolean isDisplayed = false;
    /**
     * Stored so write can re-emit the raw index; -1 means no icon on that side.
     */
    private int leftIconIndex = -1,
            rightIconIndex = -1;
    public MapSymbol rightIcon = null,
            leftIcon = null;
    /**
     * Search terms for this entry, most recent first; addHistory keeps it below maxHistorySize.
     */
    public Vector history = new Vector();
    /**
     * Set for entries with flag bit5 to the nearest earlier entry without that bit, or null if
     * there is none.
     */
    public CountryEntry parent = null;
    /**
     * True if any entry loaded by the last successful read has an icon on that side.
     */
    public static boolean hasRightIcons = false, hasLeftIcons = false;

    /**
     * Every entry in stream order; null until read completes.
     */
    private static CountryEntry[] allEntries = null;
    /**
     * Entries whose unlisted bit was clear, in stream order; isUnlisted and populateList scan
     * this.
     */
    public static CountryEntry[] visibleEntries = null;
    public static int dataVersion = 0;
    public static int maxHistorySize = 11;
    public static int maxRecentCount = 5;
    public static Vector recentList = new Vector();
    /**
     * Kept so write can copy the symbol blob back unchanged.
     */
    public static byte[] rawData = null;

    /**
     * Reads, in order: version int, blob length and blob, entry count and visible count as shorts,
     * then per entry two strings, a flag byte, two signed icon bytes and a length-prefixed
     * history.
     */
    public static void read(DataInputStream ds, StringIo cache) throws IOException {
        dataVersion = ds.readInt();
        final int rawLength = ds.readInt();
        if (rawLength < 0) {
            throw new IOException("Invalid data length: " + rawLength);
        }
        rawData = new byte[rawLength];
        ds.readFully(rawData);
        final MapSymbol[] loadedSymbols = MapSymbol.loadAll(rawData);
        // readShort is signed, so a count above 32767 arrives negative and is rejected below.
        final int countMain = ds.readShort();
        final int countVisible = ds.readShort();
        if (countMain < 0 || countVisible < 0) {
            throw new IOException("Invalid entry count");
        }
        CountryEntry curEntry, parent = null;
        int visibleIndex = 0;
        // Entries go into tmp, and allEntries and the icon flags change only after every entry has
        // parsed.
        final CountryEntry[] tmp = new CountryEntry[countMain];
        boolean hasRightIcons = false,
                hasLeftIcons = false;

        visibleEntries = new CountryEntry[countVisible];
        for (int i = 0; i < countMain; i++) {
            curEntry = new CountryEntry();
            tmp[i] = curEntry;

            curEntry.code = cache.readByteString(ds);
            curEntry.name = cache.readByteString(ds);

            // BIT0     ~ preferred
            // BIT1     ~ unlisted
            // BIT2     ~ isRegional
            // BIT3     ~ isSpecial
            // BIT4     ~ isDisplayed
            // BIT5     ~ has meta parent
            final int flags = ds.read();
            // Bit1 is not stored; it only routes the entry into visibleEntries, and write
            // recomputes it through isUnlisted.
            curEntry.preferred = (flags & 1) > 0;
            curEntry.isRegional = (flags & 4) > 0;
            curEntry.isSpecial = (flags & 8) > 0;
            curEntry.isDisplayed = (flags & 16) > 0;

            // readByte is signed, so a stored 0xFF becomes -1, the no-icon marker; other negatives
            // make iconAt throw.
            curEntry.leftIconIndex = ds.readByte();
            curEntry.rightIconIndex = ds.readByte();
            curEntry.leftIcon = iconAt(loadedSymbols, curEntry.leftIconIndex);
            curEntry.rightIcon = iconAt(loadedSymbols, curEntry.rightIconIndex);
            hasRightIcons |= (curEntry.rightIcon != null);
            hasLeftIcons |= (curEntry.leftIcon != null);

            // history
            final int historySize = ds.read();
            if (historySize > 0) {
                final Vector tmpVec = new Vector(historySize);
                for (int j = 0; j < historySize; j++) {
                    tmpVec.addElement(cache.readByteString(ds));
                }
                // A new entry's history is always empty here, so the loaded list always replaces
                // it.
                if(curEntry.history.size() == 0) {
                    curEntry.history = tmpVec;
                }
            }

            // Bit1 clear means visible; flags 0x02 keep the entry out of visibleEntries, and more
            // visible entries than countVisible fail the read.
            if ((flags & 2) == 0) {
                if (visibleIndex >= visibleEntries.length) {
                    throw new IOException("Too many visible entries");
                }
                visibleEntries[visibleIndex++] = curEntry;
            }

            // Example: A (flags 0), B (32), C (32) gives B and C parent A; if the first entry has
            // bit5 its parent stays null.
            if ((flags & 32) == 0) {
                parent = curEntry;
            } else {
                curEntry.parent = parent;
            }
        }


        allEntries = tmp;
        CountryEntry.hasRightIcons = hasRightIcons;
        CountryEntry.hasLeftIcons = hasLeftIcons;
    }

    /**
     * Maps a raw icon index to a loaded symbol: -1 gives null, any other out-of-range value
     * throws.
     */
    private static MapSymbol iconAt(final MapSymbol[] icons, final int index) throws IOException {
        if (index == -1) {
            return null;
        }
        if (icons == null || index < 0 || index >= icons.length) {
            throw new IOException("Invalid icon index: " + index);
        }
        return icons[index];
    }

    /**
     * Flags are rebuilt from the fields, so an entry whose parent is null is written without bit5
     * even if it was read with it.
     */
    public static void write(DataOutputStream ds) throws IOException {
        final CountryEntry[] countryEntries = getAll();
        CountryEntry curEntry;
        ds.writeInt(dataVersion);
        ds.writeInt(rawData.length);
        ds.write(rawData);
        ds.writeShort(countryEntries.length);
        ds.writeShort(visibleEntries.length);

        int visibleIndex = 0;
        CountryEntry parent = null;
        for (int i = 0; i < countryEntries.length; i++) {
            curEntry = countryEntries[i];
            StringIo.writeByteString(ds, curEntry.code);
            StringIo.writeByteString(ds, curEntry.name);

            // BIT0     ~ preferred
            // BIT1     ~ unlisted
            int flags = (curEntry.preferred ? 1 : 0) +
                    (curEntry.isUnlisted() ? 2 : 0);
            flags += (curEntry.isRegional ? 4 : 0) +
                    (curEntry.isSpecial ? 8 : 0) +
                    (curEntry.isDisplayed ? 16 : 0) +
                    (curEntry.parent != null ? 32 : 0);
            ds.writeByte((byte) flags);

            // writeByte keeps the low 8 bits, so -1 is written as 0xFF and read back as -1.
            ds.writeByte(curEntry.leftIconIndex);
            ds.writeByte(curEntry.rightIconIndex);

            int size = curEntry.history.size();
            // The count is written as one byte and read back unsigned, so up to 255 terms survive
            // a round trip.
            ds.writeByte(size);
            for (int j = 0; j < size; j++) {
                StringIo.writeByteString(ds, (String) curEntry.history.elementAt(j));
            }

            visibleIndex++;
        }
    }

    /**
     * Returns null before read; otherwise a new Vector, possibly empty, of entries with an icon on
     * the chosen side, in stream order.
     */
    public static Vector listByIcon(final boolean left) {
        Vector result = null;
        if (allEntries != null) {
            result = new Vector();
            CountryEntry c;
            for (int j = 0; j < allEntries.length; j++) {
                c = allEntries[j];
                if (left && c.leftIcon != null || !left && c.rightIcon != null) {
                    result.addElement(c);
                }
            }
        }
        return result;
    }

    /**
     * Linear, case-sensitive scan returning the first entry whose code matches exactly; null if
     * nothing is loaded, the query is null or no code matches.
     */
    public static CountryEntry findByCode(String query) {
        if (allEntries != null && query != null) {
            CountryEntry listedEntry;
            for (int i = 0; i < allEntries.length; i++) {
                listedEntry = allEntries[i];
                if (query.equals(listedEntry.code)) {
                    return listedEntry;
                }
            }
        }
        return null;
    }

    /**
     * Top-level entries draw their flag from the strip at flagIndex; children draw their parent's
     * flag.
     */
    public void paintItem(Graphics g, int x, int y, int maxWidth) {
        if (parent == null) {
            ScreenUtil.drawImageByName(g, "/flags.png", flagIndex, 15, 0, x, y, maxWidth);
        } else {
            parent.paintItem(g, x, y, maxWidth);
        }
    }

    /**
     * Only entries with a parent can be selected.
     */
    public boolean isSelectable() {
        return parent != null;
    }

    public String toString() {
        return name;
    }

    public String getTitle() {
        return name;
    }

    public String getLabel() {
        return null;
    }

    public int getTextStyle() {
        return 0;
    }

    public short getRightCommand() {
        return -1;
    }

    public int getMenuIconType() {
        return 2;
    }

    public static CountryEntry[] getAll() {
        return allEntries;
    }

    /**
     * Compares by code, so an entry sharing a code with any visible entry counts as listed; needs
     * visibleEntries from read.
     */
    public boolean isUnlisted() {
        for (int i = 0; i < visibleEntries.length; i++) {
            if (visibleEntries[i].code.equals(this.code)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Empty terms are ignored; the first case-insensitive match is removed, the term goes to the
     * front and the last element is dropped past maxRecentCount. Example with 5 stored and a new
     * term: the length reaches 6, which is above 5, so the oldest goes.
     */
    public static void addRecentTerm(String term) {
        if (!"".equals(term)) {
            int len = recentList.size();
            for (int i = 0; i < len; i++){
                final String current = (String)recentList.elementAt(i);
                // Comparing lengths first avoids lowercasing both strings when they cannot match.
                if(current.length() == term.length() &&
                        current.toLowerCase().equals(term.toLowerCase())) {
                    recentList.removeElementAt(i);
                    len--;
                    break;
                }
            }

            recentList.insertElementAt(term, 0);
            len++;
            if (len > maxRecentCount) {
                recentList.removeElementAt(--len);
            }
        }
    }

    /**
     * Same update as addRecentTerm on one entry's history, skipped for empty input or an unknown
     * code; the test is >=, so with maxHistorySize 11 at most 10 terms remain.
     */
    public static void addHistory(String code, String term) {
        if (!"".equals(code) && !"".equals(term)) {
            final CountryEntry ce = findByCode(code);
            if (ce != null) {
                int len = ce.history.size();
                for (int i = 0; i < len; i++){
                    final String current = (String)ce.history.elementAt(i);
                    if(current.length() == term.length() &&
                            current.toLowerCase().equals(term.toLowerCase())) {
                        ce.history.removeElementAt(i);
                        len--;
                        break;
                    }
                }

                ce.history.insertElementAt(term, 0);
                len++;
                if (len >= maxHistorySize) {
                    ce.history.removeElementAt(--len);
                }
            }
        }
    }

    /**
     * Builds the options as resolvable recent entries followed by all visible entries, and focuses
     * the entry for Settings.language, or index 0 if it is absent.
     */
    public static void populateList(ChoiceField tf) {
        final CountryEntry current = findByCode(Settings.language);
        final Vector recent = CountryEntry.recentList;
        // An empty recent list gets a fixed default code added to it, which stays in recentList.
        if (recent.size() == 0) {
            recent.addElement("fra");
        }

        int size = CountryEntry.recentList.size();
        Vector options = new Vector();
        for (int i = 0; i < size; i++) {
            CountryEntry rce = CountryEntry.findByCode((String) recent.elementAt(i));
            if(rce != null) {
                options.addElement(rce);
            }
        }

        // size now counts only recent codes that resolved; for recent [x, y] with only y found,
        // the recent section has one entry.
        size = options.size();
        for (int i = 0; i < CountryEntry.visibleEntries.length; i++) {
            options.addElement(CountryEntry.visibleEntries[i]);
        }
        // indexOf uses identity here, and recent entries come first, so a match in the recent
        // section wins over the same entry among the visible ones.
        int focus = options.indexOf(current);
        tf.setOptions(options, size, focus == -1 ? 0 : focus, (short) 26, true, size);
        // The field is hidden when at most one visible entry exists.
        tf.visible = CountryEntry.visibleEntries.length > 1;
    }
}
