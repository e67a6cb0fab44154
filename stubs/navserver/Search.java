/*
 * Part of the navigation server stand-in (see NavServer).
 */
package navserver;

import java.io.IOException;

class Search {

	static boolean answer(Request q, Reply r) throws IOException {
		return false;
	}
}
