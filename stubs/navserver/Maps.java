/*
 * Part of the navigation server stand-in (see NavServer).
 */
package navserver;

import java.io.IOException;

class Maps {

	static boolean answer(Request q, Reply r) throws IOException {
		return false;
	}
}
