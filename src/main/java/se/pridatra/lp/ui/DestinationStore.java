/*
 * Keeps the user's favourites, recent places and deleted-but-server-known places, and persists all
 * three as one record in setting 3. The record starts with a "DIS" header and an ASCII version
 * digit. load() decodes the record and sorts each place into a list by remoteId and the deletion
 * flag; add, remove, removeGroup, the recent-list methods, markSynced and renameGroup change the
 * lists and then call save(). applyServerData either replaces or merges favourites from a sync,
 * and getAll() supplies the places to send. Once listKey is non-null, load() and save() do
 * nothing.
 */
package se.pridatra.lp.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.Place;
import se.pridatra.lp.util.ScreenUtil;
import se.pridatra.lp.util.StringIo;

/**
 * <p>Title: Destinationer</p>
 * <p>Description: Klassen representerar rekvisit användaren sparade, d.v.s.
 *                 användarens ''Favoriter'' och de senaste användarporna.</p>
 */
public class DestinationStore {
    /**
     * Favourites of kind 4 or 6, re-sorted with ScreenUtil.sortVector after additions and renames.
     */
    private Vector favourites = new Vector();
    /**
     * Places removed locally but flagged knownToServer, kept with markedDeleted set so getAll()
     * can report them; cleared by applyServerData.
     */
    private Vector deleted = new Vector();
    /**
     * Recent places, newest first, capped at 20 by addRecent.
     */
    public Vector recent = new Vector();
    private boolean fromServer = false;
    /**
     * Next id handed to a new favourite; a stored remoteId of 0 marks a place as recent rather
     * than favourite.
     */
    private int nextRemoteId = 1;
    /**
     * Set by applyServerData; while non-null, load() and save() skip the setting entirely.
     */
    public String listKey = null;

    public void load() throws IOException {
		if (listKey == null) {
			favourites = new Vector();
			byte[] b = Lightpilot.readSetting(3);
			if (b == null)
				return;
			try {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
				StringIo io = new StringIo(false);
				b = new byte[3];
				in.readFully(b);
				String hdr = new String(b, "ISO-8859-1");
				// The version is stored as an ASCII digit, so the byte '8' (0x38) gives 8;
				// anything below 5 is rejected together with a wrong header.
				int ver = in.read() - 0x30; // 5, 6 m.fl.
				if (!hdr.equals("DIS") || ver < 5)
					throw new IOException("Wrong header in destinations file");
				// Records older than version 8 are decoded with a differently configured StringIo.
				if (ver < 8)
					io = new StringIo(false, false);
				fromServer = in.readBoolean();
				nextRemoteId = in.readInt();
				// A single count covers favourites, recents and deleted places as save() wrote
				// them; they are split again by remoteId and markedDeleted.
				for (int j = in.readShort(), i = 0; i < j; i++) {
					Place p = new Place(in, io, 0, ver);
					// A non-zero remoteId means a favourite or a deleted favourite; group
					// "@@received" gets kind 6, and any other group gets kind 4.
					if (p.remoteId != 0) {
						if ("@@received".equals(p.group))
							p.kind = 6;
						else
							p.kind = 4;
						(p.markedDeleted ? deleted : favourites).addElement(p);
					}
					else {
						p.kind = 5;
						recent.addElement(p);
					}
				}
				// An optional trailing block of received places. Any failure while reading it,
				// including running out of data, is ignored so the entries read before it are
				// kept. add() accepts only places whose remoteId is 0.
				try {
					for (int j = in.readShort(), k = 0; k < j; k++) {
						Place p = new Place(in, io, 0, ver);
						p.kind = 6;
						p.group = "@@received";
						add(p);
					}
				}
				catch (Exception ex) {
				}
			}
			catch (IOException e) {
				// A bad header or truncated data resets favourites and fromServer; recent and
				// deleted entries read before the failure stay in place.
				favourites = new Vector();
				fromServer = false;
			}
        }
    }

    public boolean isFromServer() {
        return fromServer;
    }

    public int size() {
        return favourites.size();
    }

    public Place get(int index) {
        return (Place)favourites.elementAt(index);
    }

    /**
     * Places that already have a remoteId are ignored. A new favourite gets the next id, is
     * touched, inserted, re-sorted, removed from recent by equals, and saved.
     */
    public void add(Place p) throws IOException {
        if (p.remoteId == 0) {
            p.remoteId = nextRemoteId;
            nextRemoteId++;
			p.touch();
            favourites.addElement(p);
            ScreenUtil.sortVector(favourites, 0);
            recent.removeElement(p);
            save();
        }
    }

    public void remove(Place p) throws IOException {
        favourites.removeElement(p);
        // Only places the server knows about are kept as deletions, so the next sync can report
        // them; other places are simply dropped.
        if (p.knownToServer) {
            p.markedDeleted = true;
            p.touch();
            deleted.addElement(p);
        }
        save();
    }

    public void removeGroup(String group) throws IOException {
        for (int i = 0; i < size(); i++) {
            Place p = get(i);
            if (group.equals(p.group)) {
                favourites.removeElementAt(i);
                if (p.knownToServer) {
                    p.markedDeleted = true;
                    p.touch();
                    deleted.addElement(p);
                }
                // Stepping back after removeElementAt makes sure the element that shifts into slot
                // i is also checked. Example: removing A from [A, A, B] checks index 0 twice and
                // leaves [B].
                i--;
            }
        }
        save();
    }

    public int recentSize() {
        return recent.size();
    }

    public void addRecent(Place p) throws IOException {
        // contains uses equals; a kind 5 copy goes to the front, and when the list is full the
        // oldest entry at index 19 is dropped first, so there are never more than 20.
        if (!recent.contains(p)) {
            p = new Place(p, (byte) 5);
            if (recent.size() < 20)
                recent.insertElementAt(p, 0);
            else {
                recent.removeElementAt(19);
                recent.insertElementAt(p, 0);
            }
            save();
        }
    }

    public void removeRecent(Place p) throws IOException {
        recent.removeElement(p);
        save();
    }

    public void clearRecent() throws IOException {
        recent = new Vector();
        save();
    }

    public void save() throws IOException {
		if (listKey == null) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(b);
			out.write("DIS".getBytes("ISO-8859-1")); // 'hdr'
			out.write(0x30 + 8); // ver
			out.writeBoolean(fromServer);
			out.writeInt(nextRemoteId);
			int nFav = favourites.size();
			int nRecent = recent.size();
			int nDeleted = deleted.size();
			// The total is written as a short, followed by the favourites, then the recents, then
			// the deleted places, which is the order load() reads them back in.
			out.writeShort(nFav + nRecent + nDeleted);
			for (int i = 0; i < nFav; i++)
				((Place)favourites.elementAt(i)).write(out, 0, true);
			for (int i = 0; i < nRecent; i++)
				((Place)recent.elementAt(i)).write(out, 0, true);
			for (int i = 0; i < nDeleted; i++)
				((Place)deleted.elementAt(i)).write(out, 0, true);
			Lightpilot.writeSetting(3, b.toByteArray(), true);
		}
    }

    public Vector getAll() {
        Vector v = new Vector();
        for (int i = 0; i < favourites.size(); i++) {
            Place p = (Place)favourites.elementAt(i);
            // Favourites whose savedTime is zero, as applyServerData leaves them, are skipped;
            // every deleted place is always included.
            if (p.savedTime != 0)
                v.addElement(p);
        }
        for (int i = 0; i < deleted.size(); i++)
            v.addElement(deleted.elementAt(i));
        return v;
    }

    public String applyServerData(boolean replaces, String listKey, int added, int updated, int deleted, Place[] places) throws IOException {
        this.deleted.removeAllElements();
        this.listKey = listKey;
        // Replace mode discards local favourites, and nextRemoteId ends one past the highest
        // incoming id. Example: ids 3 and 7 give 8.
        if (replaces) {
            int n = places.length;
            favourites.removeAllElements();
            nextRemoteId = 1;
            fromServer = true;
            for (int i = 0; i < n; i++) {
                Place p = places[i];
                if (p.remoteId >= nextRemoteId)
                    nextRemoteId = p.remoteId + 1;
                p.savedTime = 0;
                if ("@@received".equals(p.group))
                    p.kind = 6;
                favourites.addElement(p);
            }
            ScreenUtil.sortVector(favourites, 0);
            save();
            return "New list from server with " + n + " favourites received";
        }
        else {
            int localAdded = 0, localUpdated = 0, localDeleted = 0;
            for (int i = 0, n = places.length; i < n; i++) {
                Place p = places[i];
                // Merge mode matches by remoteId: deletions remove a match if there is one,
                // matches are updated field by field on the existing object, and unknown places
                // are appended.
                int index = indexOfRemoteId(p.remoteId);
                if (p.markedDeleted) {
                    if (index != -1) {
                        favourites.removeElementAt(index);
                        localDeleted++;
                    }
                }
                else {
                    if (index != -1) {
                        Place pOld = get(index);
                        pOld.setName(p.getName());
                        pOld.info = p.info;
                        pOld.position = p.position;
                        pOld.phone = p.phone;
                        pOld.web = p.web;
                        pOld.note = p.note;
                        pOld.group = p.group;
                        pOld.visible = false;
                        localUpdated++;
                    }
                    else {
						if ("@@received".equals(p.group)) {
							p.kind = 6;
						}
                        favourites.addElement(p);
                        localAdded++;
                    }
                }
            }
            // After a merge every favourite is marked known to the server with savedTime 0, so
            // none is sent again until it changes.
            for (int i = 0; i < size(); i++) {
                get(i).savedTime = 0;
                get(i).knownToServer = true;
            }
            fromServer = true;
            ScreenUtil.sortVector(favourites, 0);
            save();
			StringBuffer buf = new StringBuffer();
			boolean changed = false;
			// The server section uses the counts passed in (here deleted is the int parameter, not
			// the field), and the phone section uses the local tallies; each section falls back to
			// "Aucune modification" when all its counts are zero.
			buf.append("Serveur");
			buf.append(':');
			changed = appendCount(buf, deleted, "destination effacée", "destinations effacées", changed);
			changed = appendCount(buf, updated, "destination mise à jour", "destinations mises à jour", changed);
			changed = appendCount(buf, added, "destination ajoutée", "destinations ajoutées", changed);
			if (!changed)
			buf.append("\n   ").append("Aucune modification");
			buf.append("\n\n");
			buf.append("Téléphone");
			buf.append(':');
			changed = false;
			changed = appendCount(buf, localDeleted, "destination effacée", "destinations effacées", changed);
			changed = appendCount(buf, localUpdated, "destination mise à jour", "destinations mises à jour", changed);
			changed = appendCount(buf, localAdded, "destination ajoutée", "destinations ajoutées", changed);
			if (!changed)
			buf.append("\n   ").append("Aucune modification");
			return buf.toString();
        }
    }

	/** Appends a count line if num is positive; returns true once anything has been appended. */
	private boolean appendCount(StringBuffer buf, int num, String singular, String plural, boolean appended) {
		if (num > 0) {
			buf.append("\n   ").append(num).append(' ').append(num == 1 ? singular : plural);
			return true;
		}
		return appended;
	}

    /**
     * Linear search over favourites only; returns -1 when no favourite has the id.
     */
    private int indexOfRemoteId(int remoteId) {
        for (int i = 0; i < size(); i++)
            if (get(i).remoteId == remoteId)
                return i;
        return -1;
    }

    public void sort() {
        ScreenUtil.sortVector(favourites, 0);
    }

    public void markSynced() throws IOException {
        for (int i = 0, n = size(); i < n; i++) {
            Place p = get(i);
            // Negative remoteIds are replaced with fresh local ids; every favourite is touched and
            // fromServer is cleared.
            if (p.remoteId < 0) {
                p.remoteId = nextRemoteId;
                nextRemoteId++;
            }
            p.touch();
        }
        fromServer = false;
        save();
    }

    public int hashCode() {
        int result = 0;
        for (int i = 0; i < size(); i++) {
            GeoPoint gp = get(i).position;
            if (gp == null)
                continue;
            // Each position is weighted by its index, so the same places in another order give a
            // different value; places without a position are skipped.
            result += (i + 1) * (gp.lat + gp.lon);
        }
        return result;
    }

	public void renameGroup(String oldGroup, String newGroup) throws IOException {
		for (int i = 0; i < size(); i++) {
			Place p = get(i);
			// Only exact matches are renamed and touched; the list is re-sorted because the group
			// changed.
			if (oldGroup.equals(p.group)) {
				p.group = newGroup;
				p.touch();
			}
		}
		sort();
		save();
	}

}
