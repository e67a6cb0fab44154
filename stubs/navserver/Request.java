/*
 * Part of the navigation server stand-in (see NavServer): a decoded request of the client.
 */
package navserver;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/** The plug-in, the parameters and the body of one request. */
public class Request {

	/** User, Map, Route, Traffic or Lookup: the part of the path after /wse1/. */
	public final String plugin;
	/** The command: the cmd parameter, or type for the traffic and weather requests. */
	public final String command;
	private final Map<String, String> params = new HashMap<String, String>();
	public final byte[] body;

	Request(String path, String query, byte[] body) {
		this.plugin = path.substring(path.lastIndexOf('/') + 1);
		this.body = body;
		if (query != null) {
			String[] pairs = query.split("&");
			for (int i = 0; i < pairs.length; i++) {
				int eq = pairs[i].indexOf('=');
				if (eq > 0) {
					params.put(pairs[i].substring(0, eq), decode(pairs[i].substring(eq + 1)));
				}
			}
		}
		this.command = params.containsKey("cmd") ? params.get("cmd") : params.get("type");
	}

	private static String decode(String value) {
		try {
			return URLDecoder.decode(value, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return value;
		}
	}

	/** A parameter, or null. */
	public String get(String name) {
		return params.get(name);
	}

	/** An integer parameter, or the default when it is missing or not a number. */
	public int getInt(String name, int otherwise) {
		try {
			return Integer.parseInt(params.get(name).trim());
		} catch (RuntimeException e) {
			return otherwise;
		}
	}

	/** The body, to read as the client wrote it. */
	public DataInputStream bodyStream() {
		return new DataInputStream(new ByteArrayInputStream(body));
	}
}
