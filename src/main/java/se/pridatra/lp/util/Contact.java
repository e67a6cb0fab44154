/*
 * Holds a contact entry made of a kind code and eight strings. It is built either by reading them
 * from a data stream in a fixed field order or from explicit values, and toString gives the name
 * so a list can show it directly.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;

import se.pridatra.lp.com.ServerRequest;

public class Contact {
	public String name = null;
	public String title = null;
	public String message = null;
	public int kind = 0;
	public String target = null;
	public String smsText = null;
	public String okLabel = null;
	public String cancelLabel = null;
	public String sentText = null;

	/**
	 * Field order must match the stream: one byte for kind, one string through readByteString,
	 * then seven through readShortString. Reordering any read shifts every later field.
	 * ServerRequest.bytesRead is raised by one here.
	 */
	public Contact(DataInputStream in, StringIo io) throws IOException {
		kind = in.readByte();
		name = io.readByteString(in);
		title = io.readShortString(in);
		message = io.readShortString(in);
		target = io.readShortString(in);
		smsText = io.readShortString(in);
		okLabel = io.readShortString(in);
		cancelLabel = io.readShortString(in);
		sentText = io.readShortString(in);
		ServerRequest.bytesRead++;
	}
	
	public Contact(int kind, String name, String title, String message,
			String target, String smsText, String okLabel, String cancelLabel, String sentText) {
		this.kind = kind;
		this.name = name;
		this.title = title;
		this.message = message;
		this.target = target;
		this.smsText = smsText;
		this.okLabel = okLabel;
		this.cancelLabel = cancelLabel;
		this.sentText = sentText;
	}
	
	public String toString() {
		return name;
	}
}
