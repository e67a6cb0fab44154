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
public class Command2Test {

    /** A job (type 3) as the server sends it: type, options and its name. */
    private static Command2 job(String name) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(3);
        out.write(0);
        StringIo.writeShortString(out, name);
        return new Command2(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), new StringIo(false));
    }

    @Test
    public void aJobWrittenIsReadBackWithTheMessageAfterIt() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        job("reportOnePos").write(out);
        new Command2("Information", "Bienvenue").write(out);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals("reportOnePos", new Command2(in, new StringIo(false)).name);
        Command2 message = new Command2(in, new StringIo(false));
        assertEquals("Bienvenue", message.name);
        assertEquals("Information", message.value);
    }

    @Test
    public void aReportIntervalOfFortyDaysIsKeptInMilliseconds() throws IOException {
        job("reportPos|3456000").execute();
        assertEquals(3456000000L, Settings.lastTimestamp);
    }
}
