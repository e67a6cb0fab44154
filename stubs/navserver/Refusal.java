/*
 * Part of the navigation server stand-in (see NavServer): an answer that refuses the request with
 * one of the error codes the client handles.
 */
package navserver;

/** Thrown by a family to answer with an error code (and, for code 70, a text). */
public class Refusal extends RuntimeException {

	final int code;
	final String text;

	public Refusal(int code) {
		this(code, null);
	}

	public Refusal(int code, String text) {
		super("error " + code);
		this.code = code;
		this.text = text;
	}
}
