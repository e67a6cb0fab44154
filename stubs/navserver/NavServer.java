/*
 * Stand-in for the navigation server (gateway1.navserver.example) that Lightpilot talks to, which
 * cannot be had: a small HTTP server on 127.0.0.1 that speaks the client's protocol and computes
 * each answer from the request and from the data file of its town (town.txt). The licence part
 * always refuses: no registration, trial or upgrade code is accepted and no key is ever issued.
 *
 * The client finds it through the system property navserver.host (the start and the tests set it to
 * 127.0.0.1); it listens on the protocol's ports, 80 and the alternative 9090.
 * Run it alone with: java -cp target/classes navserver.NavServer [port ...]
 */
package navserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** The HTTP front: decodes each request, lets the family that knows its command answer it. */
public class NavServer implements HttpHandler {

	/** The data of the town, shared by all requests. */
	public static final Town town = Town.load();

	public static void main(String[] args) throws IOException {
		int[] ports = args.length == 0 ? new int[] { 80, 9090 } : new int[args.length];
		for (int i = 0; i < args.length; i++) {
			ports[i] = Integer.parseInt(args[i]);
		}
		start(ports);
		System.out.println("navserver: listening on 127.0.0.1");
	}

	/** Starts a server on each port, on the loopback address only. */
	public static void start(int[] ports) throws IOException {
		for (int i = 0; i < ports.length; i++) {
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", ports[i]), 0);
			server.createContext("/wse1/", new NavServer());
			server.start();
		}
	}

	public void handle(HttpExchange exchange) throws IOException {
		Request q = new Request(exchange.getRequestURI().getRawPath(), exchange.getRequestURI().getRawQuery(),
				readAll(exchange.getRequestBody()));
		byte[] answer = answer(q);
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		exchange.sendResponseHeaders(200, answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}

	/** The bytes of the answer to a request. */
	static byte[] answer(Request q) throws IOException {
		Reply r = new Reply(q);
		try {
			// user=<8 digits><api key>: the client sends "null" for the key it has not got, which the
			// real server refuses with 60 ("no key") before it answers.
			String user = q.get("user");
			if (user != null && (user.length() <= 8 || "null".equals(user.substring(8)))) {
				throw new Refusal(60);
			}
			boolean known = Licence.answer(q, r) || Search.answer(q, r) || Routes.answer(q, r)
					|| Maps.answer(q, r) || Account.answer(q, r);
			if (!known) {
				// An unknown command: "service unavailable" in the client's words.
				throw new Refusal(71);
			}
		} catch (Refusal refusal) {
			r = new Reply(q);
			r.refuse(refusal.code, refusal.text);
		}
		return r.bytes();
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toByteArray();
	}
}
