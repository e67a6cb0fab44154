package se.pridatra.lp.com;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.util.StringIo;

public class Command2 {
    public String value = null;
    public String name = null;
    public String args[] = null;
    public String extraArgs[] = null;
    public byte type = 0;

    public Command2(DataInputStream in, StringIo stringIo) throws IOException {
	type = (byte)in.read();
	int charCount = 2;
	in.read(); // Options byte, ignored

	switch (type) {
	case 1:
	    name = stringIo.readShortString(in);
	    value = stringIo.readShortString(in);
	    break;
	case 2:
	    Settings.posX = in.readShort();
	    name = stringIo.readShortString(in);
	    value = stringIo.readShortString(in);
	    Settings.extraLang = stringIo.readShortString(in);
	    charCount += 2;
	    break;
	case 3:
	    name = stringIo.readShortString(in);
	    break;
	case 4:
	    name = stringIo.readShortString(in);
	    value = stringIo.readShortString(in);
	    String tmp = stringIo.readByteString(in);
	    if (tmp != null) {
		args = new String[2];
		args[0] = tmp;
		args[1] = stringIo.readByteString(in);
	    }
	    tmp = stringIo.readByteString(in);
	    if (tmp != null) {
		extraArgs = new String[2];
		extraArgs[0] = tmp;
		extraArgs[1] = stringIo.readByteString(in);
	    }
	    break;
	case 5:
	    name = stringIo.readShortString(in);
	    value = stringIo.readShortString(in);
	    break;
	default:
	}

	if (stringIo.utf8)
	    ServerRequest.bytesRead += charCount;
    }

    public Command2(String value, String name) {
	super();
	this.type = 1;
	this.value = value;
	this.name = name;
    }

    public void write(DataOutputStream out) throws IOException {
	// Type and options
	out.write(type);
	out.write(0);

	if (type == 2)
	    out.writeShort(Settings.posX);
	StringIo.writeShortString(out, name);
	if (type != 3)
	    StringIo.writeShortString(out, value);
	if (type == 2)
	    StringIo.writeShortString(out, Settings.extraLang);

	if (type == 4) {
	    if (args != null) {
		StringIo.writeByteString(out, args[0]);
		StringIo.writeByteString(out, args[1]);
	    } else
		StringIo.writeByteString(out, null);

	    if (extraArgs != null) {
		StringIo.writeByteString(out, extraArgs[0]);
		StringIo.writeByteString(out, extraArgs[1]);
	    } else
		StringIo.writeByteString(out, null);
	}
    }

    public void execute() {
	if (!"updateExtraPoi".equals(name)) {
	    if (name.startsWith("reportPos")) {
		try {
		    int i = Integer.parseInt(name.substring(name.indexOf('|') + 1));
		    if (i > 0)
			Settings.lastTimestamp = 1000L * i;
		    else
			Settings.lastTimestamp = Long.MAX_VALUE;
		} catch (Exception e) {
		}
	    } else if ("reportOnePos".equals(name)) {
	    } else if ("shutdown".equals(name))
		Lightpilot.getScreen(0).sendCode((short) 62);
	}

    }
}
