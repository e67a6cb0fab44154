/*
 * Reads a tree of search categories from a binary stream into two static lists, one for categories
 * to be listed and one for searchable ones. load resets both lists and then constructs each
 * top-level category; that constructor registers the category itself and reads its children.
 * Children are built without registering, so they never enter the static lists and never read
 * children of their own.
 */
package se.pridatra.lp.localsearch;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import se.pridatra.lp.util.StringIo;

// Search category
public class SearchCategory {

	public static int count;
	public static Vector categories;
	public static Vector searchableCategories;


	public int id;
	private String name;
	public boolean multiSelect;
	public boolean searchable;
	public boolean listed;
	public Vector children;

	
	public static void load(DataInputStream in, StringIo stringIo) throws IOException {
		count = in.readInt();
		// count comes from a full int, while the loop bound n is a single unsigned byte (0 to
		// 255), so the two can differ.
		int n = in.read();
		categories = new Vector();
		searchableCategories = new Vector();
		for (int i=0; i<n; i++) {
			new SearchCategory(in, stringIo, true);
		}
	}

	 
	private SearchCategory(DataInputStream in, StringIo stringIo, boolean registerFlag) throws IOException {
		id = in.readShort();
		name = stringIo.readByteString(in);
		// Flag bits: 1 means searchable, 2 means listed and 4 means multi-select; for example, 3
		// gives a category that is searchable and listed but single-select.
		int flags = in.read();
		searchable = (flags & 1) > 0;
		listed = (flags & 2) > 0;
		multiSelect = (flags & 4) > 0;
		if (registerFlag) {
			if (listed)
				categories.addElement(this);
			if (searchable)
				searchableCategories.addElement(this);
			int n = in.read();
			if (n > 0) {
				children = new Vector(n);
				// Index 0 of children is a plain String entry, so the vector mixes one String with
				// SearchCategory objects.
				children.addElement("< Tous >");
				for (int i=0; i<n; i++) {
					children.addElement(new SearchCategory(in, stringIo, false));
				}
			}
		}
	}
	
	
	public String toString() {
		return name;
	}
	
}
