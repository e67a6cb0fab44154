/*
 * Holds the parameters of one search; isPlainText accepts a null pattern, or one with no '*' or
 * '?' that is at most 30 characters long.
 */
package se.pridatra.lp.localsearch;

import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.Place;

// Search entry
public class SearchEntry {
	
	public int searchMode = -1;
	public int categoryId = 0;
	public String pattern = null;
	public Place target = null;
	public int targetIndex = -1;
	public String label = null;
	public GeoPoint position = null;
	public int routeProgress = 0;
	
	
	public boolean isPlainText() {
		if (pattern != null)
			return (pattern.indexOf("*") == -1 && pattern.indexOf("?") == -1 && pattern.length() <= 30);
		else
			return true;
	}
}
