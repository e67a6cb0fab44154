package se.pridatra.lp.com;

import java.io.IOException;

/**
 * An IOException whose reason is kept in its own field for getReason; the inherited message stays
 * unset.
 */
public class ProtocolException extends IOException {
	private String reason;

	public ProtocolException(String reason) {
		this.reason = reason;
	}

	public String getReason() {
		return reason;
	}
}
