package se.pridatra.lp.com;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

import se.pridatra.lp.Settings;
import se.pridatra.lp.util.StringIo;

/** The server's messages and jobs (J05) as the client reads, keeps and runs them. */
public class ServerMessageTest {

    /** A job (type 3) as the server sends it: type, options and its name. */
    private static ServerMessage job(String name) throws IOException {
        // The job's bytes are built by hand in the order the reading constructor takes them, so a
        // change in the job wire format must be made here too.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(3);
        out.write(0);
        StringIo.writeShortString(out, name);
        return new ServerMessage(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), new StringIo(false));
    }

    @Test
    public void aJobWrittenIsReadBackWithTheMessageAfterIt() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Both are written to one stream. Reading the job must take exactly its own bytes, or the
        // message after it is read from the wrong place.
        job("reportOnePos").write(out);
        new ServerMessage("Information", "Bienvenue").write(out);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals("reportOnePos", new ServerMessage(in, new StringIo(false)).text);
        ServerMessage message = new ServerMessage(in, new StringIo(false));
        assertEquals("Bienvenue", message.text);
        assertEquals("Information", message.title);
    }

    @Test
    public void aReportIntervalOfFortyDaysIsKeptInMilliseconds() throws IOException {
        // The job gives the interval in seconds: 40 days × 86400 = 3456000 s, kept as 3456000000
        // ms.
        job("reportPos|3456000").execute();
        assertEquals(3456000000L, Settings.reportInterval);
    }
}
