/*
 * Part of the navigation server stand-in (see NavServer): builds an answer in the layout the
 * client parses (ServerRequest.run): status byte, key block, second status byte, body.
 */
package navserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/** An answer being written. Strings are UTF-8, as the client reads them. */
public class Reply extends DataOutputStream {

	private final ByteArrayOutputStream bytes;
	private final Request q;
	private GZIPOutputStream gzip = null;

	Reply(Request q) {
		this(q, new ByteArrayOutputStream());
	}

	private Reply(Request q, ByteArrayOutputStream bytes) {
		super(bytes);
		this.q = q;
		this.bytes = bytes;
	}

	/**
	 * Starts a successful answer. The key block grants nothing: this server never issues a key.
	 * The internet check and the test account request have no key block.
	 */
	public Reply ok() throws IOException {
		write(0);
		if (!"comcheck2".equals(q.command) && !"testaccount".equals(q.command)) {
			write(0);
			bstr(null);
		}
		write(0);
		return this;
	}

	/** Answers with an error code; 70 carries a text for the user. */
	void refuse(int code, String text) throws IOException {
		write(code);
		if (code == 70) {
			sstr(text);
		}
	}

	/** From here on the answer is compressed, as the client expects after compr=g. */
	public void gzip() throws IOException {
		flush();
		gzip = new GZIPOutputStream(bytes);
		out = gzip;
	}

	byte[] bytes() throws IOException {
		flush();
		if (gzip != null) {
			gzip.finish();
		}
		return bytes.toByteArray();
	}

	/** A string of at most 254 bytes; null is written as 255. */
	public void bstr(String s) throws IOException {
		if (s == null) {
			write(255);
			return;
		}
		byte[] b = s.getBytes("UTF-8");
		int n = Math.min(b.length, 254);
		write(n);
		write(b, 0, n);
	}

	/** A string with a 16-bit length; null is written as -1. */
	public void sstr(String s) throws IOException {
		if (s == null) {
			writeShort(-1);
			return;
		}
		byte[] b = s.getBytes("UTF-8");
		writeShort(b.length);
		write(b);
	}
}
