package se.pridatra.lp.com;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.util.StringIo;

public class ServerMessage {
    public String title = null;
    public String text = null;
    public String urlOffer[] = null;
    public String callOffer[] = null;
    public byte type = 0;

    public ServerMessage(DataInputStream in, StringIo stringIo) throws IOException {
	// The header is a type byte and an options byte. byteCount counts these, plus the build number
	// of type 2, since those are read from in directly.
	type = (byte)in.read();
	int byteCount = 2;
	in.read(); // Options byte, ignored

	switch (type) {
	case 1:
	    text = stringIo.readShortString(in);
	    title = stringIo.readShortString(in);
	    break;
	case 2:
	    // Type 2 stores its build number and link in Settings while it is read.
	    Settings.updateBuild = in.readShort();
	    text = stringIo.readShortString(in);
	    title = stringIo.readShortString(in);
	    Settings.updateUrl = stringIo.readShortString(in);
	    byteCount += 2;
	    break;
	case 3:
	    text = stringIo.readShortString(in);
	    break;
	case 4:
	    text = stringIo.readShortString(in);
	    title = stringIo.readShortString(in);
	    // Each offer is a pair of byte strings. A null first string means no offer, and no second
	    // string follows it.
	    String tmp = stringIo.readByteString(in);
	    if (tmp != null) {
		urlOffer = new String[2];
		urlOffer[0] = tmp;
		urlOffer[1] = stringIo.readByteString(in);
	    }
	    tmp = stringIo.readByteString(in);
	    if (tmp != null) {
		callOffer = new String[2];
		callOffer[0] = tmp;
		callOffer[1] = stringIo.readByteString(in);
	    }
	    break;
	case 5:
	    text = stringIo.readShortString(in);
	    title = stringIo.readShortString(in);
	    break;
	// Unknown types consume only the two header bytes.
	default:
	}

	if (stringIo.countBytes)
	    ServerRequest.bytesRead += byteCount;
    }

    public ServerMessage(String title, String text) {
	super();
	this.type = 1;
	this.title = title;
	this.text = text;
    }

    /**
     * Writes the fields in the order the constructor reads them, so a written message reads back
     * the same.
     */
    public void write(DataOutputStream out) throws IOException {
	// Type and options
	out.write(type);
	out.write(0);

	if (type == 2)
	    out.writeShort(Settings.updateBuild);
	StringIo.writeShortString(out, text);
	if (type != 3)
	    StringIo.writeShortString(out, title);
	if (type == 2)
	    StringIo.writeShortString(out, Settings.updateUrl);

	if (type == 4) {
	    // A missing offer is written as a single null string, matching what the reader expects.
	    if (urlOffer != null) {
		StringIo.writeByteString(out, urlOffer[0]);
		StringIo.writeByteString(out, urlOffer[1]);
	    } else
		StringIo.writeByteString(out, null);

	    if (callOffer != null) {
		StringIo.writeByteString(out, callOffer[0]);
		StringIo.writeByteString(out, callOffer[1]);
	    } else
		StringIo.writeByteString(out, null);
	}
    }

    public void execute() {
	// "reportPos|N" sets the report interval to N seconds, so "reportPos|30" gives 30000 ms. N of
	// 0 or less stops reporting, and text that does not parse is ignored.
	if (!"updateExtraPoi".equals(text)) {
	    if (text.startsWith("reportPos")) {
		try {
		    int i = Integer.parseInt(text.substring(text.indexOf('|') + 1));
		    if (i > 0)
			Settings.reportInterval = 1000L * i;
		    else
			Settings.reportInterval = Long.MAX_VALUE;
		} catch (Exception e) {
		}
	    } else if ("reportOnePos".equals(text)) {
	    } else if ("shutdown".equals(text))
		Lightpilot.getScreen(0).sendCode((short) 62);
	}

    }
}
