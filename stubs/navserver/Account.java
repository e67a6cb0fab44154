/*
 * Part of the navigation server stand-in (see NavServer): the account requests of a user. The
 * favourites sync keeps the places each user sends (in memory) and hands back the stored list with
 * the services, search categories and languages of the town; places shared with another user wait
 * for the receiver's next sync or transferDestGet. Also the server messages, the services' answers,
 * the subscription (never active: it is a purchase), position and trip reports and notifications.
 */
package navserver;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** destSync12, message, subscriptioninfo5, reportPos, tripReport5, transferDestSend2/Get, service2, serverNotification. */
public class Account {

	/** The app's SMS port: an SMS there makes the receiver's client ask for its places (transferDestGet). */
	static final int SMS_PORT = 12081;

	/** The favourites of each user by remote id (the client numbers its places). */
	private static final Map<String, Map<Integer, Dest>> favourites = new HashMap<String, Map<Integer, Dest>>();
	/** The places shared with a receiver (its digits), each with the user who sent it, until delivered. */
	private static final List<Object[]> transfers = new ArrayList<Object[]>();
	/** The positions (lat, lon, age, speed, heading, state, accuracy) and trip reports each user sent. */
	private static final Map<String, List<int[]>> positions = new HashMap<String, List<int[]>>();
	private static final Map<String, List<byte[]>> tripReports = new HashMap<String, List<byte[]>>();
	/** The messages left for each user after the information (ids 2, 3...): an operator's, left only by a test's own call. */
	private static final Map<String, List<Object[]>> left = new HashMap<String, List<Object[]>>();

	static synchronized boolean answer(Request q, Reply r) throws IOException {
		String cmd = q.command;
		// user=<8 digits><api key>: the key is never issued here, the 8 digits are the user.
		String user = q.get("user") != null ? q.get("user").substring(0, 8) : null;
		if ("destSync12".equals(cmd)) {
			destSync(q, r, user);
		} else if ("message".equals(cmd)) {
			// The information is id 1, the messages left for the user follow (2, 3...). The client
			// sends the id of the last message it got (mid).
			int mid = q.getInt("mid", 0);
			List<Object[]> mine = left.containsKey(user) ? left.get(user) : new ArrayList<Object[]>();
			r.ok().writeInt(Math.max(mid, 1 + mine.size()));
			r.writeShort((mid < 1 ? 1 : 0) + Math.max(0, mine.size() - Math.max(0, mid - 1)));
			if (mid < 1) {
				r.write(1);
				r.write(0);
				r.sstr(fill(NavServer.town.text("message.info"), user, "" + NavServer.town.all("street").size(),
						"" + NavServer.town.all("place").size(), "" + NavServer.town.all("category").size()));
				r.sstr(NavServer.town.text("message.info.title"));
			}
			for (int i = Math.max(0, mid - 1); i < mine.size(); i++) {
				// ServerMessage: type, options, then its fields (the build of an update as a short)
				r.write((Integer) mine.get(i)[0]);
				r.write(0);
				for (int f = 1; f < mine.get(i).length; f++) {
					if (mine.get(i)[f] instanceof Integer) {
						r.writeShort((Integer) mine.get(i)[f]);
					} else {
						r.sstr((String) mine.get(i)[f]);
					}
				}
			}
		} else if ("subscriptioninfo5".equals(cmd)) {
			List<String[]> actions = NavServer.town.all("action");
			ok(q, r, user).sstr(fill(NavServer.town.text("subscription.status"), user));
			r.sstr(NavServer.town.text("subscription.message"));
			r.writeByte(actions.size());
			for (String[] a : actions) {
				// Contact: kind, button, then title, question, page or number, SMS text, yes, no, text after the SMS
				r.writeByte(Integer.parseInt(a[1]));
				r.bstr(a[2]);
				for (int i = 3; i <= 9; i++) {
					r.sstr(Search.value(fill(a[i], user)));
				}
			}
			r.sstr(fill(NavServer.town.text("portal"), user));
			r.sstr(null);
			r.bstr(null);
			r.bstr(null);
		} else if ("reportPos".equals(cmd)) {
			DataInputStream in = q.bodyStream();
			List<int[]> list = listOf(positions, user);
			for (int n = in.readShort(); n > 0; n--) {
				list.add(new int[] { in.readInt(), in.readInt(), in.readInt(), in.readShort(), in.readShort(),
						in.readByte(), in.readInt() });
			}
			ok(q, r, user);
		} else if ("tripReport5".equals(cmd)) {
			listOf(tripReports, user).add(q.body);
			ok(q, r, user);
		} else if ("transferDestSend2".equals(cmd)) {
			transferSend(q, r, user);
		} else if ("transferDestGet".equals(cmd)) {
			ok(q, r, user);
			writeReceived(r, user);
		} else if ("service2".equals(cmd)) {
			service(q, r, user);
		} else if ("serverNotification".equals(cmd)) {
			ok(q, r, user).sstr(NavServer.town.text("notification." + q.get("data")));
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Leaves a message for a user (its 8 digits), sent on the user's next message request, which
	 * the user's next account answer asks for (65): the type (1 information, 2 update, 3 job,
	 * 5 prolong), then its fields: strings, and for an update first the build it offers.
	 */
	public static synchronized void leaveMessage(String user, int type, Object... fields) {
		Object[] message = new Object[fields.length + 1];
		message[0] = type;
		System.arraycopy(fields, 0, message, 1, fields.length);
		listOf(left, user).add(message);
	}

	/** Starts a successful answer: 65 for 0 while a message left for the user waits (beyond mid, the last it got). */
	private static Reply ok(Request q, Reply r, String user) throws IOException {
		if (!left.containsKey(user) || q.getInt("mid", 0) > left.get(user).size()) {
			return r.ok();
		}
		r.write(65);
		r.write(0);
		r.bstr(null);
		r.write(0);
		return r;
	}

	/**
	 * The sync: stores the places the client sends (its new, changed and removed favourites), then
	 * answers the whole stored list, which replaces the client's, with the places shared with it.
	 */
	private static void destSync(Request q, Reply r, String user) throws IOException {
		int now = (int) (System.currentTimeMillis() / 1000);
		DataInputStream in = q.bodyStream();
		in.readInt(); // the client's version of the categories, also in catH
		in.readInt(); // countries
		sstr(in); // cell
		bstr(in);
		bstr(in); // list key: this server never gives one
		in.readBoolean(); // whether the client has favourites
		Map<Integer, Dest> stored = favourites.get(user);
		if (stored == null) {
			stored = new LinkedHashMap<Integer, Dest>();
			favourites.put(user, stored);
		}
		int added = 0, updated = 0, deleted = 0;
		for (int n = in.readShort(); n > 0; n--) {
			Dest d = new Dest(in, now);
			if (d.deleted) {
				deleted += stored.remove(d.remoteId) != null ? 1 : 0;
			} else if (stored.put(d.remoteId, d) != null) {
				updated++;
			} else {
				added++;
			}
		}
		ok(q, r, user).gzip();
		List<String[]> services = NavServer.town.all("service");
		r.write(services.size());
		for (String[] s : services) {
			// ServiceInfo: type, enabled, name, short name, url, phone, description, website
			r.writeShort(Integer.parseInt(s[1]));
			r.writeBoolean("1".equals(s[2]));
			r.bstr(s[3]);
			r.bstr(s[4]);
			r.sstr(Search.value(s[5]));
			r.bstr(Search.value(s[6]));
			r.bstr(Search.value(s[7]));
			r.sstr(Search.value(s[8]));
		}
		List<String[]> categories = NavServer.town.all("category");
		StringBuilder all = new StringBuilder();
		for (String[] c : categories) {
			all.append(String.join("|", c)).append('\n');
		}
		// The version of the categories: the client sends back the one it has (catH).
		int version = all.toString().hashCode() | 1;
		boolean send = q.getInt("catH", 0) != version;
		r.writeBoolean(send);
		if (send) {
			r.writeInt(version);
			List<String[]> top = children(categories, "0");
			r.write(top.size());
			for (String[] c : top) {
				writeCategory(r, c);
				List<String[]> sub = children(categories, c[1]);
				r.write(sub.size());
				for (String[] s : sub) {
					writeCategory(r, s);
				}
			}
		}
		writeCountries(q, r);
		r.writeBoolean(false); // no position of the cell
		List<String[]> languages = NavServer.town.all("language");
		r.writeShort(languages.size());
		for (String[] l : languages) {
			r.bstr(l[1]);
			r.bstr(l[2]);
		}
		r.writeBoolean(true); // the list below is the whole list
		r.bstr(null); // no list key: with one the client would stop saving its list (DestinationStore.save)
		r.write(added); // what the sync changed on the server
		r.write(updated);
		r.write(deleted);
		r.write(stored.size());
		for (Dest d : stored.values()) {
			d.write(r, now);
		}
		writeReceived(r, user);
		r.writeShort(0);
	}

	/** CountryEntry.read: the countries, each with its directory symbols (left: people, right: companies). */
	private static void writeCountries(Request q, Reply r) throws IOException {
		List<String[]> countries = NavServer.town.all("country"), directories = NavServer.town.all("directory");
		StringBuilder all = new StringBuilder();
		for (String[] c : countries) {
			all.append(String.join("|", c)).append('\n');
		}
		for (String[] d : directories) {
			all.append(String.join("|", d)).append('\n');
		}
		int version = all.toString().hashCode() | 1;
		boolean send = q.getInt("couH", 0) != version;
		r.writeBoolean(send);
		if (!send) {
			return;
		}
		// The symbols (MapSymbol.loadAll): no images; the client labels the name field with url, the city field with name.
		Reply symbols = new Reply(q);
		symbols.write(0);
		symbols.write(directories.size());
		for (String[] d : directories) {
			symbols.writeShort(Integer.parseInt(d[3]));
			symbols.writeInt(-1);
			symbols.writeInt(-1);
			symbols.bstr(d[5]);
			symbols.bstr(null);
			symbols.bstr(d[4]);
			symbols.bstr(null);
			symbols.writeBoolean("1".equals(d[6]));
			symbols.writeByte(-1);
			symbols.writeByte(-1);
		}
		byte[] raw = symbols.bytes();
		r.writeInt(version);
		r.writeInt(raw.length);
		r.write(raw);
		r.writeShort(countries.size());
		r.writeShort(countries.size());
		for (String[] c : countries) {
			r.bstr(c[1]);
			r.bstr(c[2]);
			r.write(Integer.parseInt(c[3]));
			int person = -1, company = -1;
			for (int i = 0; i < directories.size(); i++) {
				if (directories.get(i)[1].equals(c[1])) {
					person = "person".equals(directories.get(i)[2]) ? i : person;
					company = "company".equals(directories.get(i)[2]) ? i : company;
				}
			}
			r.writeByte(person);
			r.writeByte(company);
			r.write(0); // no city history
		}
	}

	private static List<String[]> children(List<String[]> categories, String parent) {
		List<String[]> list = new ArrayList<String[]>();
		for (String[] c : categories) {
			if (c[4].equals(parent)) {
				list.add(c);
			}
		}
		return list;
	}

	private static void writeCategory(Reply r, String[] c) throws IOException {
		r.writeShort(Integer.parseInt(c[1]));
		r.bstr(c[2]);
		r.write(Integer.parseInt(c[3]));
	}

	/**
	 * Keeps the place for the receiver, a phone number or a user number: this server knows no phone
	 * numbers, so the place goes to the user whose 8 digits end the receiver's. A phone number also
	 * gets the SMS the client sends to the app's port, which makes the receiver's client fetch it.
	 */
	private static void transferSend(Request q, Reply r, String user) throws IOException {
		String to = q.get("to").replaceAll("[^+0-9]", "");
		String digits = to.replace("+", "");
		if (digits.length() < 8) {
			ok(q, r, user).sstr(NavServer.town.text("transfer.error"));
			r.bstr(null);
			r.sstr(null);
			r.writeShort(0);
			return;
		}
		DataInputStream in = q.bodyStream();
		in.readShort(); // 1 place
		Dest d = new Dest(in, 0);
		transfers.add(new Object[] { digits, user, d });
		boolean phone = digits.length() > 8;
		ok(q, r, user).sstr(null);
		r.bstr(phone ? to : null);
		r.sstr(phone ? fill(NavServer.town.text("transfer.sms"), user, d.name) : null);
		r.writeShort(SMS_PORT);
	}

	/** The places shared with this user, each with its sender and a text (readMessages); they are delivered once. */
	private static void writeReceived(Reply r, String user) throws IOException {
		List<Object[]> mine = new ArrayList<Object[]>();
		for (Iterator<Object[]> it = transfers.iterator(); it.hasNext();) {
			Object[] t = it.next();
			if (((String) t[0]).endsWith(user)) {
				mine.add(t);
				it.remove();
			}
		}
		r.writeShort(mine.size());
		for (Object[] t : mine) {
			r.bstr((String) t[1]); // the sender: the client shows "Destination reçue de <sender>"
			r.sstr(fill(NavServer.town.text("received"), (String) t[1]));
			((Dest) t[2]).writeReceived(r);
		}
	}

	/**
	 * The answer of a service of type 1 by its id (an answer record): title, message, number to call,
	 * SMS text, SMS number, page to open, procedure; %1 the user, %2 the street nearest the position,
	 * %3 the position, %4 the data of the service.
	 */
	private static void service(Request q, Reply r, String user) throws IOException {
		String[] answer = null;
		for (String[] a : NavServer.town.all("answer")) {
			if (a[1].equals(q.get("id"))) {
				answer = a;
			}
		}
		if (answer == null) {
			// "service unavailable"
			throw new Refusal(71);
		}
		int lat = q.getInt("la", 0), lon = q.getInt("lo", 0);
		Search.Street street = Search.nearestStreet(lat, lon);
		String[] v = new String[7];
		for (int i = 0; i < 7; i++) {
			v[i] = Search.value(fill(answer[i + 2], user, street.name + ", " + street.postal + " " + street.city,
					String.format(Locale.ROOT, "%.5f, %.5f", lat / 100000.0, lon / 100000.0), q.get("data")));
		}
		ok(q, r, user).bstr(v[0]);
		r.sstr(v[1]);
		r.bstr(v[2]);
		r.sstr(v[3]);
		r.bstr(v[4]);
		r.sstr(v[5]);
		r.bstr(v[6]);
	}

	private static <T> List<T> listOf(Map<String, List<T>> map, String user) {
		if (!map.containsKey(user)) {
			map.put(user, new ArrayList<T>());
		}
		return map.get(user);
	}

	/** A text with %1, %2... replaced by the values. */
	static String fill(String text, String... values) {
		for (int i = 0; i < values.length; i++) {
			text = text.replace("%" + (i + 1), values[i] == null ? "" : values[i]);
		}
		return text.replace("\\n", "\n");
	}

	/** A string the client wrote with StringIo.writeByteString: u8 length, 255 for null. */
	private static String bstr(DataInputStream in) throws IOException {
		int n = in.read();
		if (n == 255) {
			return null;
		}
		byte[] b = new byte[n];
		in.readFully(b);
		return new String(b, "UTF-8");
	}

	/** A string the client wrote with StringIo.writeShortString: s16 length, -1 for null. */
	private static String sstr(DataInputStream in) throws IOException {
		int n = in.readShort();
		if (n == -1) {
			return null;
		}
		byte[] b = new byte[n];
		in.readFully(b);
		return new String(b, "UTF-8");
	}

	/** A place as the client writes it (Place.write) and reads it (Place(in, io, now, version)). */
	static class Dest {
		int remoteId, savedTime, order, lat, lon;
		boolean deleted;
		int code;
		String name, phone, web, group, note;
		/** The 7 fields of its PostalAddress, or null. */
		String[] address;

		/** Reads a place; the client gives its time as an age before now (0 for a shared place). */
		Dest(DataInputStream in, int now) throws IOException {
			remoteId = in.readInt();
			if (remoteId != 0) {
				savedTime = now + in.readInt();
				deleted = in.readBoolean();
				in.readBoolean();
			}
			name = bstr(in);
			code = in.readByte();
			phone = bstr(in);
			web = bstr(in);
			order = in.readInt();
			group = bstr(in);
			note = sstr(in);
			if (in.readBoolean()) {
				address = new String[7];
				for (int i = 0; i < 7; i++) {
					address[i] = bstr(in);
				}
			}
			lat = in.readInt();
			lon = in.readInt();
		}

		/** A stored favourite (version 7): known to the server, so the client reports its removal. */
		void write(Reply r, int now) throws IOException {
			r.writeInt(remoteId);
			r.writeInt(savedTime - now);
			r.writeBoolean(false);
			r.writeBoolean(true);
			r.writeBoolean(true);
			r.bstr(name);
			r.writeByte(code);
			r.bstr(phone);
			r.bstr(web);
			r.writeInt(order);
			r.bstr(group);
			writeRest(r);
		}

		/** A received place (version 6): no remote id, so the client adds it to its favourites. */
		void writeReceived(Reply r) throws IOException {
			r.writeInt(0);
			r.bstr(name);
			r.writeByte(code);
			r.bstr(phone);
			r.bstr(web);
			r.writeInt(order);
			writeRest(r);
		}

		private void writeRest(Reply r) throws IOException {
			r.sstr(note);
			r.writeBoolean(address != null);
			if (address != null) {
				for (int i = 0; i < 7; i++) {
					r.bstr(address[i]);
				}
			}
			r.writeInt(lat);
			r.writeInt(lon);
		}
	}
}
