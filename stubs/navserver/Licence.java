/*
 * Part of the navigation server stand-in (see NavServer): the licence requests. The internet check
 * and the terms answer; registration, the test account, the activation fallback and upgrade codes
 * are always refused with the error codes the client handles, and no key is ever issued.
 */
package navserver;

import java.io.IOException;

/** Registration, trial, activation, upgrade, terms and the internet check. */
class Licence {

	/** The trial the internet check offers; asking for it is refused like a registration. */
	static final int TRIAL_DAYS = 30;

	static boolean answer(Request q, Reply r) throws IOException {
		String cmd = q.command;
		if ("comcheck2".equals(cmd)) {
			r.ok().write(TRIAL_DAYS);
		} else if ("register3".equals(cmd) || "testaccount".equals(cmd) || "activationFallback".equals(cmd)) {
			// "Enregistrement non accepté"
			throw new Refusal(62);
		} else if ("upgrade2".equals(cmd)) {
			// "Impossible de prolonger votre abonnement. Mauvais code!"
			throw new Refusal(69);
		} else if ("eula".equals(cmd)) {
			r.ok().sstr(NavServer.town.text("eula"));
		} else if ("version".equals(cmd)) {
			r.ok();
		} else {
			return false;
		}
		return true;
	}
}
