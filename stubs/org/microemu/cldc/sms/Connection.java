/*
 * Stand-in for the phone's SMS centre, a device outside the program that MicroEmulator does not
 * have: the sms: connection (MicroEmulator loads org.microemu.cldc.<scheme>.Connection for a
 * scheme), on the JSR-120 stand-in API (javax.wireless.messaging). It records the text messages
 * the program sends and can deliver one to a port the program listens on (sms://:port), telling
 * the program's MessageListener. Only the members Lightpilot calls, and the two the tests use.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

/** An sms:// connection: to a number (number[:port]) to send, or on a port (:port) to receive. */
public class Connection implements ConnectionImplementation, MessageConnection {

	/** The messages the program sent, in order: each its address (number[:port]) and its text. */
	public static final List<String[]> sent = Collections.synchronizedList(new ArrayList<String[]>());

	/** The receiving connections the program opened, by port. */
	private static final Map<String, Connection> ports = new HashMap<String, Connection>();

	/** number[:port], or :port for a receiving connection. */
	private String address;
	private MessageListener listener;
	private final LinkedList<Message> inbox = new LinkedList<Message>();

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
		Connection c = new Connection();
		c.address = name.substring(name.indexOf("//") + 2);
		if (c.address.startsWith(":")) {
			synchronized (ports) {
				ports.put(c.address.substring(1), c);
			}
		}
		return c;
	}

	public Message newMessage(String type) {
		return new Text(address, null);
	}

	public void send(Message msg) throws IOException {
		sent.add(new String[] { address, ((TextMessage) msg).getPayloadText() });
	}

	/** The next message delivered to this port; waits for one. */
	public synchronized Message receive() throws IOException {
		while (inbox.isEmpty()) {
			try {
				wait();
			} catch (InterruptedException e) {
				throw new IOException("interrupted");
			}
		}
		return inbox.removeFirst();
	}

	public void setMessageListener(MessageListener listener) throws IOException {
		this.listener = listener;
	}

	public void close() throws IOException {
		synchronized (ports) {
			if (ports.get(address.substring(1)) == this) {
				ports.remove(address.substring(1));
			}
		}
	}

	/**
	 * Delivers a text message from a number to a port of the phone and tells the listener there;
	 * false if the program listens on no such port.
	 */
	public static boolean deliver(String from, int port, String text) {
		Connection c;
		synchronized (ports) {
			c = ports.get("" + port);
		}
		if (c == null) {
			return false;
		}
		synchronized (c) {
			c.inbox.addLast(new Text(from, text));
			c.notifyAll();
		}
		if (c.listener != null) {
			c.listener.notifyIncomingMessage(c);
		}
		return true;
	}

	/** A text message: to send (the address it goes to) or received (the sender's address). */
	private static class Text implements TextMessage {
		private final String address;
		private String text;

		Text(String address, String text) {
			this.address = address;
			this.text = text;
		}

		public String getAddress() {
			return "sms://" + address;
		}

		public String getPayloadText() {
			return text;
		}

		public void setPayloadText(String data) {
			text = data;
		}
	}
}
