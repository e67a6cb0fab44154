package se.pridatra.lp.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static se.pridatra.lp.MidletRunner.await;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.MidletRunner;
import se.pridatra.lp.util.BoundingBox;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.Place;
import se.pridatra.lp.util.StringIo;

/**
 * The framing rules of ServerRequest.run, against a server of the test's own that answers each
 * request with the bytes the test gives it (the stand-in only gives well-formed answers).
 */
public class ProtocolTest {

    /**
     * The test queues answers here and the server takes them in order, on its own thread. An empty
     * queue gives an answer with no body.
     */
    private static final Vector<byte[]> answers = new Vector<byte[]>();
    private static final Vector<String> requests = new Vector<String>();
    /**
     * A redirect set here applies to the next request only, and is then cleared.
     */
    private static String redirect = null;

    /** Records what ServerRequest hands to its sink. */
    static class Sink implements CommandSink {
        volatile Object payload;
        /**
         * MIN_VALUE means nothing has reached the sink yet. The awaits below wait for it to
         * change.
         */
        volatile int code = Integer.MIN_VALUE;
        volatile Object extra;

        public void sendCode(short c) {
        }

        public void send(ServerRequest r, int type, int status, Object data) {
            extra = data;
            code = status;
        }

        /**
         * A packet counts as success, recorded as code 0.
         */
        public void sendPacket(ServerRequest r, int type, Object data) {
            payload = data;
            code = 0;
        }
    }

    @BeforeClass
    public static void startServerAndMidlet() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", exchange -> {
            requests.addElement(exchange.getRequestURI().toString());
            String uri = exchange.getRequestURI().toString();
            // These requests come without a test asking for them. They get no body so they do not
            // take a queued answer.
            if (uri.indexOf("cmd=comcheck2") > 0 || uri.indexOf("type=traffic5") > 0) {
                // the licence screen's internet check at start, guidance's traffic: no answer
                exchange.sendResponseHeaders(200, -1);
            } else if (redirect != null) {
                exchange.getResponseHeaders().set("Location", redirect);
                redirect = null;
                exchange.sendResponseHeaders(302, -1);
            } else {
                byte[] answer = answers.isEmpty() ? new byte[0] : answers.remove(0);
                // Content length -1 tells HttpServer that there is no body.
                exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
                OutputStream out = exchange.getResponseBody();
                out.write(answer);
                out.close();
            }
            exchange.close();
        });
        server.start();
        MidletRunner.start();
        MidletRunner.signIn();
    }

    /**
     * An answer of status byte, a 0, an empty byte string, another 0, and then the text as a short
     * string.
     */
    private static byte[] ok(int status, String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(status);
        out.write(0);
        StringIo.writeByteString(out, null);
        out.write(0);
        StringIo.writeShortString(out, text);
        return bytes.toByteArray();
    }

    private static Sink eula() throws InterruptedException {
        Sink sink = new Sink();
        ServerRequest.eulaRequest(sink);
        await("the answer", () -> sink.code != Integer.MIN_VALUE);
        return sink;
    }

    @Test
    public void statusBytesReachTheirHandling() throws Exception {
        answers.addElement(ok(0, "Conditions"));
        assertEquals("Conditions", eula().payload);
        assertTrue(requests.lastElement().indexOf("user=12345678testkey") > 0);

        // 70: a text for the user instead of the answer
        ByteArrayOutputStream refused = new ByteArrayOutputStream();
        // Status 70 is followed directly by the text, with none of the fields that ok() writes.
        refused.write(70);
        StringIo.writeShortString(new DataOutputStream(refused), "Service fermé");
        answers.addElement(refused.toByteArray());
        Sink sink = eula();
        assertEquals(70, sink.code);
        assertEquals("Service fermé", sink.extra);

        // 60 (no key) and an answer cut short (1000) reach the sink as their codes
        answers.addElement(new byte[] { 60 });
        assertEquals(60, eula().code);
        // Status 0 with the answer ending straight after it counts as cut short, 1000.
        answers.addElement(new byte[] { 0, 0 });
        assertEquals(1000, eula().code);

        // 65: the answer, and then the client asks for its waiting messages
        answers.addElement(ok(65, "Conditions"));
        // This second answer is taken by the message request that status 65 brings about.
        answers.addElement(new byte[] { 0, 0, (byte) 255, 0, 0, 0, 0, 7, 0, 0 });
        assertEquals("Conditions", eula().payload);
        await("the message request", () -> requests.lastElement().indexOf("cmd=message") > 0);
    }

    @Test
    public void anAnswerThatEndsBeforeItsAnnouncedBytesFails() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] { 0, 0, (byte) 255, 0 });
        StringIo.writeByteString(out, "Ensoleillé");
        // 100 bytes are announced and only 10 follow, so reading runs out and the sink gets 1000.
        out.writeInt(100); // a weather picture of 100 bytes, of which 10 come
        out.write(new byte[10]);
        answers.addElement(bytes.toByteArray());
        Sink sink = new Sink();
        ServerRequest.weatherRequest(new GeoPoint(4886000, 233000), 1, 100, 0xFFFFFF, false, sink);
        await("the failure", () -> sink.code != Integer.MIN_VALUE);
        assertEquals(1000, sink.code);
    }

    @Test
    public void aCompressedReplyIsInflatedFromTheBlockWhereItStarts() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] { 0, 0, (byte) 255, 0 });
        // a route of two segments to one destination, plain
        out.writeByte(0);
        StringIo.writeByteString(out, null);
        StringIo.writeShortString(out, null);
        out.writeByte(1);
        out.writeShort(1);
        out.writeShort(2);
        out.writeInt(2);
        for (int turn = 52; turn <= 52 + 1; turn++) {
            out.writeInt(4886000 + (turn - 52) * 500);
            out.writeInt(233000);
            StringIo.writeByteString(out, "Rue du Louvre");
            out.write(new byte[] { 1, 15, 0, (byte) (turn == 52 ? 52 : 44) });
            StringIo.writeByteString(out, null);
            StringIo.writeByteString(out, null);
            out.writeByte(turn == 52 ? -1 : 0);
            if (turn != 52) {
                out.write(new byte[] { 0, 0, 0, (byte) 255 });
            }
            out.writeShort(0);
        }
        out.writeInt(4886000);
        out.writeInt(233000);
        out.writeInt(4886500);
        out.writeInt(233000);
        out.writeBoolean(true);
        // its maps: 0..0 of 1, none kept, compressed from block 0 on
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(0);
        // The gzip stream starts right after the plain map header, as block 0 of the compressed
        // part. Closing it writes the gzip trailer, and only after that are the queued bytes
        // complete.
        DataOutputStream zipped = new DataOutputStream(new GZIPOutputStream(out));
        zipped.writeInt(4886000);
        zipped.writeInt(233000);
        // The block's far corner: 48.87 is read back below as bounds.maxX.
        zipped.writeInt(4887000);
        zipped.writeInt(234000);
        zipped.writeShort(2);
        zipped.writeShort(0); // a block without objects
        zipped.close();
        answers.addElement(bytes.toByteArray());

        Vector<Place> destination = new Vector<Place>();
        destination.addElement(new Place((byte) 3, "Rue du Louvre", null, new GeoPoint(4886500, 233000)));
        Lightpilot.navigator.startRoute(destination, 0, false);
        BoundingBox area = new BoundingBox(48.86f, 2.33f, 48.87f, 2.34f);
        // The wait ends once the compressed block has been inflated and its layer made.
        await("the map block", () -> Lightpilot.navigator.getMapLayers(null, area)[0] != null);
        assertEquals(48.87f, Lightpilot.navigator.getMapLayers(null, area)[0].bounds.maxX, 1e-5f);
        assertTrue(requests.lastElement().indexOf("cmd=route7") > 0);
        // compr=g is the request for the compressed form.
        assertTrue(requests.lastElement().indexOf("compr=g") > 0);
    }

    @Test
    public void aRedirectIsFollowedWithoutTheUserParameters() throws Exception {
        // The redirect target keeps its own query. The client adds enc=utf8 to it, but not the
        // user parameters.
        redirect = "http://127.0.0.1/wse1/User?cmd=eula&from=redirect";
        answers.addElement(ok(0, "Conditions"));
        assertEquals("Conditions", eula().payload);
        String followed = requests.lastElement();
        assertTrue(followed.startsWith("/wse1/User?cmd=eula&from=redirect&enc=utf8"));
        assertFalse(followed.indexOf("user=") > 0);
    }
}
