/*
 * Part of the navigation server stand-in (see NavServer): the search requests of the Lookup
 * plug-in. Addresses and crossings are found on the streets of the town (a house number is placed
 * along its street's line between the street's first and last numbers), coordinates typed by the
 * user are read, a position is written in other coordinate systems or turned back into the nearest
 * street and number, places are listed by category near a point, the directory finds people and
 * companies (and asks which town when they live in several), and the details of a place come from
 * the places of the town.
 */
package navserver;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/** Address, crossing, coordinates, other coordinates, reverse geocoding, places, directory, details. */
class Search {

	/** The country of the town, as the client codes it. */
	static final String COUNTRY = "fra";
	/** How far from a street a position still gets its address, and "my position" its streets (m). */
	static final int NEAR = 500, AROUND = 2000;
	/** How far places are looked for around a point, and beside the route (m). */
	static final int RADIUS = 5000, ALONG = 100;
	/** Hits per page of the directory: small, as the town is. */
	static final int PAGE = 2;
	/** Streets are longer than the straight line; speeds by car and on foot in town (m/s). */
	static final double DETOUR = 1.3, CAR = 30 / 3.6, FOOT = 5 / 3.6;

	static final List<Street> STREETS = new ArrayList<Street>();
	static {
		for (String[] f : NavServer.town.all("street")) {
			STREETS.add(new Street(f));
		}
	}

	static boolean answer(Request q, Reply r) throws IOException {
		String cmd = q.command;
		if ("adr3".equals(cmd)) {
			address(q, r);
		} else if ("crossing3".equals(cmd)) {
			crossing(q, r);
		} else if ("coord".equals(cmd)) {
			// The client sends the longitude as x, the latitude as y; it reads the latitude first.
			int lat = coordinate(q.get("y"), true), lon = coordinate(q.get("x"), false);
			r.ok().writeInt(lat);
			r.writeInt(lon);
		} else if ("altPos".equals(cmd)) {
			r.ok().sstr(otherCoordinates(q.getInt("la", 0), q.getInt("lo", 0)));
		} else if ("pos".equals(cmd)) {
			Hit hit = reverse(q.getInt("la", 0), q.getInt("lo", 0));
			if (hit == null) {
				throw new Refusal(30);
			}
			hit.address(r.ok());
		} else if ("localSearch3".equals(cmd)) {
			places(q, r);
		} else if ("ywp6".equals(cmd)) {
			directory(q, r);
		} else if ("destDetails6".equals(cmd)) {
			details(q, r);
		} else {
			return false;
		}
		return true;
	}

	/** adr3: the streets (or, without a street, the cities) that match, with the number placed. */
	static void address(Request q, Reply r) throws IOException {
		List<Street> streets = inCity(q.get("country"), q.get("city"), q.get("postal"));
		if (streets.isEmpty()) {
			throw new Refusal(20);
		}
		String text = text(q.get("street"));
		String number = text(q.get("number"));
		Matcher m = Pattern.compile("(?i)^(\\d+)(?:\\s*(?:bis|ter))?[\\s,]+(.+)$").matcher(text);
		Matcher m2 = Pattern.compile("(?i)^(.+?)[\\s,]+(\\d+)(?:\\s*(?:bis|ter))?$").matcher(text);
		if (m.matches()) {
			number = number.length() > 0 ? number : m.group(1);
			text = m.group(2);
		} else if (m2.matches()) {
			number = number.length() > 0 ? number : m2.group(2);
			text = m2.group(1);
		}
		List<Hit> hits = new ArrayList<Hit>();
		String warning = null;
		if (text.length() == 0) {
			// A city alone: one hit for each postal code, in the middle of its streets.
			Map<String, List<Street>> cities = new LinkedHashMap<String, List<Street>>();
			for (Street s : streets) {
				if (!cities.containsKey(s.postal)) {
					cities.put(s.postal, new ArrayList<Street>());
				}
				cities.get(s.postal).add(s);
			}
			for (List<Street> city : cities.values()) {
				long lat = 0, lon = 0, n = 0;
				for (Street s : city) {
					for (int[] p : s.points) {
						lat += p[0];
						lon += p[1];
						n++;
					}
				}
				Street s = city.get(0);
				hits.add(new Hit(s, "", "", s.city, new int[] { (int) (lat / n), (int) (lon / n) }));
			}
		} else {
			List<Street> named = named(streets, text);
			if (named.isEmpty()) {
				throw new Refusal(22);
			}
			Matcher digits = Pattern.compile("^\\d+").matcher(number);
			int n = digits.find() ? Integer.parseInt(digits.group()) : -1;
			for (Street s : named) {
				boolean on = n >= Math.min(s.first, s.last) && n <= Math.max(s.first, s.last);
				if (n >= 0 && !on) {
					warning = "Numéro " + n + " introuvable : " + s.name + " va du " + s.first + " au " + s.last + ".";
				}
				String no = on ? Integer.toString(n) : "";
				hits.add(new Hit(s, s.name, no, (no + " " + s.name).trim(), s.at(on ? s.fractionOf(n) : 0.5)));
			}
		}
		if ("1".equals(q.get("forceOneHit"))) {
			hits = hits.subList(0, 1);
		}
		suggestions(r, hits, warning);
	}

	/** crossing3: the points where the lines of the two streets cross (any other street without a second). */
	static void crossing(Request q, Reply r) throws IOException {
		List<Street> streets = inCity(q.get("country"), q.get("city"), null);
		if (streets.isEmpty()) {
			throw new Refusal(20);
		}
		List<Street> first = named(streets, text(q.get("street1")));
		String second = text(q.get("street2"));
		List<Street> others = second.length() == 0 ? streets : named(streets, second);
		if (first.isEmpty() || others.isEmpty()) {
			throw new Refusal(22);
		}
		List<Hit> hits = new ArrayList<Hit>();
		for (Street a : first) {
			for (Street b : others) {
				if (a == b) {
					continue;
				}
				for (int i = 1; i < a.points.length; i++) {
					for (int j = 1; j < b.points.length; j++) {
						int[] p = intersection(a.points[i - 1], a.points[i], b.points[j - 1], b.points[j]);
						boolean known = p == null;
						for (Hit h : hits) {
							known = known || metres(h.position, p) < 5;
						}
						if (!known) {
							String both = a.name + " / " + b.name;
							hits.add(new Hit(a, both, "", both, p));
						}
					}
				}
			}
		}
		if (hits.isEmpty()) {
			throw new Refusal(30);
		}
		suggestions(r, hits, null);
	}

	/** The answer PoiCategory(in) reads: the hits, the first as the default. */
	static void suggestions(Reply r, List<Hit> hits, String warning) throws IOException {
		r.ok().writeShort(hits.size());
		r.writeShort(0);
		r.writeShort(0);
		r.sstr(warning);
		for (Hit h : hits) {
			h.address(r);
			r.bstr(h.title);
			r.bstr(h.street.postal + " " + h.street.city);
			r.writeInt(h.position[0]);
			r.writeInt(h.position[1]);
		}
	}

	/** Streets of the country and city (a name or postal code, or "my position": the streets near it). */
	static List<Street> inCity(String country, String city, String postal) {
		List<Street> found = new ArrayList<Street>();
		if (country != null && country.length() > 0 && !country.equalsIgnoreCase(COUNTRY)) {
			return found;
		}
		city = text(city);
		for (Street s : STREETS) {
			if (city.startsWith("__myCurrentLocation,")) {
				String[] f = city.split(",");
				if (s.nearest(Integer.parseInt(f[1].trim()), Integer.parseInt(f[2].trim()))[0] <= AROUND) {
					found.add(s);
				}
			} else if ((s.postal.startsWith(city) || matches(s.city, city))
					&& s.postal.startsWith(text(postal))) {
				found.add(s);
			}
		}
		return found;
	}

	/** The streets whose name holds the text, those that match best first. */
	static List<Street> named(List<Street> streets, final String text) {
		List<Street> found = new ArrayList<Street>();
		for (Street s : streets) {
			if (fold(s.name).contains(fold(text))) {
				found.add(s);
			}
		}
		Collections.sort(found, new Comparator<Street>() {
			public int compare(Street a, Street b) {
				int c = rank(a.name, text) - rank(b.name, text);
				return c != 0 ? c : a.name.compareTo(b.name);
			}
		});
		return found;
	}

	/** 0 the same name, 1 the name starts with the text, 2 a word of it does, 3 the text is inside. */
	static int rank(String name, String text) {
		String n = fold(name), t = fold(text);
		return n.equals(t) ? 0 : n.startsWith(t) ? 1 : (" " + n).contains(" " + t) ? 2 : 3;
	}

	/** Whether each word of the text starts a word of the name, in any order. */
	static boolean matches(String name, String text) {
		String n = " " + fold(name);
		for (String word : fold(text).split(" ")) {
			if (!n.contains(" " + word)) {
				return false;
			}
		}
		return true;
	}

	/** Lower case, without accents, words separated by single spaces. */
	static String fold(String s) {
		s = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
		return s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", " ").trim();
	}

	static String text(String s) {
		return s == null ? "" : s.trim();
	}

	/** coord: one coordinate as typed (N 48 51.936, 48°51'56.2"N, -0.5, 2,3357 E...) in E5; 40 if unreadable. */
	static int coordinate(String typed, boolean latitude) {
		String s = text(typed).toUpperCase(Locale.ROOT).replace(',', '.').replaceAll("[°'\"′″º]", " ").trim();
		Matcher m = Pattern.compile("^([NSEWO])?\\s*(-?\\d+(?:\\.\\d+)?)(?:\\s+(\\d+(?:\\.\\d+)?))?"
				+ "(?:\\s+(\\d+(?:\\.\\d+)?))?\\s*([NSEWO])?$").matcher(s);
		if (!m.matches() || (m.group(1) != null && m.group(5) != null)) {
			throw new Refusal(40);
		}
		String side = m.group(1) != null ? m.group(1) : m.group(5);
		double degrees = Double.parseDouble(m.group(2));
		double minutes = m.group(3) == null ? 0 : Double.parseDouble(m.group(3));
		double seconds = m.group(4) == null ? 0 : Double.parseDouble(m.group(4));
		if ((m.group(3) != null && degrees != Math.floor(degrees)) || (m.group(4) != null && minutes != Math.floor(minutes))
				|| minutes >= 60 || seconds >= 60 || (side != null && degrees < 0)
				|| (side != null && latitude != (side.equals("N") || side.equals("S")))) {
			throw new Refusal(40);
		}
		double value = Math.abs(degrees) + minutes / 60 + seconds / 3600;
		if (degrees < 0 || s.startsWith("-") || "S".equals(side) || "W".equals(side) || "O".equals(side)) {
			value = -value;
		}
		if (Math.abs(value) > (latitude ? 90 : 180)) {
			throw new Refusal(40);
		}
		return (int) Math.round(value * 100000);
	}

	/** altPos: the position in degrees, minutes and seconds, in decimal degrees and in UTM. */
	static String otherCoordinates(int la, int lo) {
		double lat = la / 100000.0, lon = lo / 100000.0;
		String text = "DMS : " + dms(lat, "N", "S") + " " + dms(lon, "E", "O") + "\n";
		text += "Degrés décimaux : " + String.format(Locale.ROOT, "%.5f, %.5f", lat, lon);
		if (lat < -80 || lat > 84) {
			return text;
		}
		// Transverse Mercator on the WGS84 ellipsoid, zone of six degrees.
		int zone = (int) Math.floor((lon + 180) / 6) + 1;
		double a = 6378137, f = 1 / 298.257223563, e2 = f * (2 - f), ep2 = e2 / (1 - e2), k0 = 0.9996;
		double phi = Math.toRadians(lat), dl = Math.toRadians(lon - (zone * 6 - 183));
		double n = a / Math.sqrt(1 - e2 * Math.sin(phi) * Math.sin(phi));
		double t = Math.tan(phi) * Math.tan(phi), c = ep2 * Math.cos(phi) * Math.cos(phi), A = Math.cos(phi) * dl;
		double m = a * ((1 - e2 / 4 - 3 * e2 * e2 / 64 - 5 * e2 * e2 * e2 / 256) * phi
				- (3 * e2 / 8 + 3 * e2 * e2 / 32 + 45 * e2 * e2 * e2 / 1024) * Math.sin(2 * phi)
				+ (15 * e2 * e2 / 256 + 45 * e2 * e2 * e2 / 1024) * Math.sin(4 * phi)
				- (35 * e2 * e2 * e2 / 3072) * Math.sin(6 * phi));
		double east = 500000 + k0 * n * (A + (1 - t + c) * Math.pow(A, 3) / 6
				+ (5 - 18 * t + t * t + 72 * c - 58 * ep2) * Math.pow(A, 5) / 120);
		double north = k0 * (m + n * Math.tan(phi) * (A * A / 2 + (5 - t + 9 * c + 4 * c * c) * Math.pow(A, 4) / 24
				+ (61 - 58 * t + t * t + 600 * c - 330 * ep2) * Math.pow(A, 6) / 720)) + (lat < 0 ? 10000000 : 0);
		char band = "CDEFGHJKLMNPQRSTUVWXX".charAt((int) Math.floor((lat + 80) / 8));
		return text + "\nUTM : " + zone + band + " " + Math.round(east) + " " + Math.round(north);
	}

	static String dms(double value, String plus, String minus) {
		long tenths = Math.round(Math.abs(value) * 36000);
		return String.format(Locale.ROOT, "%s %d° %d' %d.%d\"", value < 0 ? minus : plus, tenths / 36000,
				tenths / 600 % 60, tenths / 10 % 60, tenths % 10);
	}

	/** The street of the town that passes nearest to a position. */
	static Street nearestStreet(int lat, int lon) {
		Street best = null;
		double metres = Double.MAX_VALUE;
		for (Street s : STREETS) {
			double d = s.nearest(lat, lon)[0];
			if (d < metres) {
				best = s;
				metres = d;
			}
		}
		return best;
	}

	/** The nearest street and its number to a position, or null when no street is near. */
	static Hit reverse(int lat, int lon) {
		Street best = nearestStreet(lat, lon);
		double[] nearest = best.nearest(lat, lon);
		if (nearest[0] > NEAR) {
			return null;
		}
		String no = Long.toString(Math.round(best.first + nearest[1] * (best.last - best.first)));
		return new Hit(best, best.name, no, no + " " + best.name, new int[] { lat, lon });
	}

	/** localSearch3: the places of the category and its children near the point, nearest first. */
	static void places(Request q, Reply r) throws IOException {
		int category = q.getInt("cn", 0);
		List<String[]> categories = new ArrayList<String[]>();
		for (String[] c : NavServer.town.all("category")) {
			if (c[1].equals("" + category) || c[4].equals("" + category)) {
				categories.add(c);
			}
		}
		List<String> ids = new ArrayList<String>();
		for (String[] c : categories) {
			ids.add(c[1]);
		}
		// Along the route (sp=) the request holds no position: the places near the user's last route, by name.
		final boolean near = q.get("la") != null;
		final int la = q.getInt("la", 0), lo = q.getInt("lo", 0);
		Street route = near ? null : Routes.lines.get(q.get("user"));
		String name = text(q.get("bn"));
		List<String[]> found = new ArrayList<String[]>();
		for (String[] p : NavServer.town.all("place")) {
			if (ids.contains(p[2]) && fold(p[3]).contains(fold(name)) && (near ? distance(la, lo, p) <= RADIUS
					: route != null && route.nearest(Integer.parseInt(p[6]), Integer.parseInt(p[7]))[0] <= ALONG)) {
				found.add(p);
			}
		}
		Collections.sort(found, new Comparator<String[]>() {
			public int compare(String[] a, String[] b) {
				return near ? distance(la, lo, a) - distance(la, lo, b) : a[3].compareTo(b[3]);
			}
		});
		int size = q.getInt("isz", 22);
		r.ok().gzip();
		r.write(categories.size());
		for (String[] c : categories) {
			sprite(r, size, Integer.parseInt(c[1]));
		}
		r.writeByte(-1);
		r.writeShort(found.size());
		r.writeInt(near ? RADIUS : -1);
		r.writeByte(0);
		// Items of version 2: all but the note, which the details bring.
		r.writeByte(2);
		r.writeShort(0);
		r.bstr(categories.isEmpty() ? null : categories.get(0)[2]);
		r.sstr(found.isEmpty() ? "Aucun résultat à proximité." : null);
		for (String[] p : found) {
			int c = ids.indexOf(p[2]);
			// A speed camera (kind 1) has its limit, range and directions as its title.
			boolean camera = (Integer.parseInt(categories.get(c)[3]) & 8) != 0;
			r.bstr(p[3]);
			r.writeByte(c);
			r.writeByte(camera ? 1 : 0);
			r.writeBoolean(false);
			r.sstr(camera ? p[10] : p[1]);
			r.bstr(categories.get(c)[2]);
			r.bstr(value(p[8]));
			r.bstr(value(p[9]));
			r.writeInt(Integer.parseInt(p[1]));
			r.writeBoolean(true);
			placeHit(p).address(r);
			r.writeInt(Integer.parseInt(p[6]));
			r.writeInt(Integer.parseInt(p[7]));
			r.writeByte(0);
			if (near) {
				r.writeShort(distance(la, lo, p));
				r.write(0);
			}
		}
	}

	/**
	 * ywp6: the people (type 0) or companies matching name, activity and city, one page of them; when
	 * they live in several towns, and no town was chosen (qualifier: its postal code), the towns.
	 */
	static void directory(Request q, Reply r) throws IOException {
		boolean people = q.getInt("type", 0) == 0;
		String city = text(q.get("city"));
		List<Street> streets = inCity(q.get("country"), city, q.get("qualifier") != null ? q.get("qualifier") : q.get("postalCode"));
		String name = text(q.get("name")), activity = text(q.get("activity"));
		List<Hit> hits = new ArrayList<Hit>();
		for (String[] e : NavServer.town.all(people ? "person" : "company")) {
			// person|name|street|number|phone, company|name|activity|street|number|phone|web
			int at = people ? 2 : 3;
			Street street = null;
			for (Street s : streets) {
				street = s.name.equals(e[at]) ? s : street;
			}
			// the name, a company's activity, or the phone number (spaces aside)
			if (street != null && (matches(e[1], name) || (!people && matches(e[2], name))
					|| e[at + 2].replace(" ", "").equals(name.replace(" ", "")))
					&& (people || matches(e[2], activity))) {
				int n = Integer.parseInt(e[at + 1]);
				Hit hit = new Hit(street, street.name, e[at + 1], e[1], street.at(street.fractionOf(n)));
				hit.record = e;
				hits.add(hit);
			}
		}
		Map<String, List<Hit>> towns = new TreeMap<String, List<Hit>>();
		for (Hit h : hits) {
			if (!towns.containsKey(h.street.postal)) {
				towns.put(h.street.postal, new ArrayList<Hit>());
			}
			towns.get(h.street.postal).add(h);
		}
		if (towns.size() > 1) {
			towns(q, r, towns, people);
			return;
		}
		if (city.startsWith("__myCurrentLocation,")) {
			String[] f = city.split(",");
			final int[] me = { Integer.parseInt(f[1].trim()), Integer.parseInt(f[2].trim()) };
			Collections.sort(hits, new Comparator<Hit>() {
				public int compare(Hit a, Hit b) {
					return (int) (metres(me, a.position) - metres(me, b.position));
				}
			});
		} else {
			Collections.sort(hits, new Comparator<Hit>() {
				public int compare(Hit a, Hit b) {
					return a.title.compareTo(b.title);
				}
			});
		}
		int pages = Math.max(1, (hits.size() + PAGE - 1) / PAGE);
		int page = Math.min(Math.max(q.getInt("page", 1), 1), pages);
		List<Hit> shown = hits.subList((page - 1) * PAGE, Math.min(hits.size(), page * PAGE));
		r.ok().gzip();
		r.write(0);
		r.writeByte(-1);
		r.sstr(null);
		r.writeShort(0);
		r.writeBoolean(true);
		r.writeShort(hits.size());
		r.writeShort(page);
		r.writeShort(pages);
		r.writeShort(shown.size());
		for (Hit h : shown) {
			String[] e = h.record;
			r.writeBoolean(true);
			r.sstr(null);
			r.bstr(e[1]);
			r.write(255);
			r.bstr(null);
			r.bstr(null);
			r.bstr(people ? null : value(e[6]));
			r.writeShort(people ? 0 : 1);
			r.bstr(value(e[people ? 4 : 5]));
			r.sstr(people ? null : e[2]);
			r.writeBoolean(true);
			h.address(r);
			r.writeBoolean(true);
			r.writeInt(h.position[0]);
			r.writeInt(h.position[1]);
			r.writeBoolean(false);
		}
		r.sstr(null);
	}

	/** The refinement steps (MapLabel): a town each, with its number of hits, its postal code as the qualifier to send. */
	static void towns(Request q, Reply r, Map<String, List<Hit>> towns, boolean people) throws IOException {
		r.ok().gzip();
		r.write(1);
		sprite(r, q.getInt("isz", 22), people ? 0 : 100);
		r.writeByte(-1);
		r.sstr(null);
		r.writeShort(towns.size());
		r.bstr("Précisez la ville.");
		int count = 0;
		for (List<Hit> town : towns.values()) {
			Street s = town.get(0).street;
			r.bstr(s.postal + " " + s.city);
			r.write(0);
			r.bstr(town.size() + (people ? " personne" : " entreprise") + (town.size() > 1 ? "s" : ""));
			r.bstr(s.postal);
			count += town.size();
		}
		r.writeBoolean(false);
		r.writeShort(count);
		r.writeShort(1);
		r.writeShort(1);
		r.writeShort(0);
		r.sstr(null);
	}

	/** destDetails6: the details and picture of a place, the address of a position, distances and times. */
	static void details(Request q, Reply r) throws IOException {
		String[] place = place(q.get("ywpId"));
		r.ok().writeBoolean(place != null);
		if (place != null) {
			r.writeBoolean(true);
			placeHit(place).address(r);
			r.bstr(value(place[8]));
			r.bstr(value(place[9]));
			r.writeInt(Integer.parseInt(place[1]));
			r.sstr(value(place[10]));
		} else if (q.get("provider") != null) {
			// Details of a directory hit: those of the directory answer are complete, nothing to add.
			r.writeBoolean(false);
		}
		String[] pictured = place(q.get("iid"));
		r.writeBoolean(pictured != null);
		if (pictured != null) {
			byte[] png = plan(Integer.parseInt(pictured[6]), Integer.parseInt(pictured[7]), q.getInt("iw", 200),
					(int) Long.parseLong(q.get("borderCol"), 16));
			r.writeShort(0);
			r.writeInt(png.length);
			r.write(png);
		}
		boolean at = q.get("la") != null;
		int la = q.getInt("la", 0), lo = q.getInt("lo", 0);
		Hit hit = "1".equals(q.get("ga")) && at ? reverse(la, lo) : null;
		r.writeBoolean(hit != null);
		if (hit != null) {
			r.bstr(hit.title);
			hit.address(r);
		}
		r.writeInt(0);
		if (at && q.get("fla") != null) {
			long way = Math.round(DETOUR * metres(new int[] { q.getInt("fla", 0), q.getInt("flo", 0) }, new int[] { la, lo }));
			r.writeInt((int) way);
			r.writeInt((int) Math.round(way / CAR));
			r.writeInt((int) way);
			r.writeInt((int) Math.round(way / FOOT));
		} else {
			for (int i = 0; i < 4; i++) {
				r.writeInt(-1);
			}
		}
	}

	/** The place record of an id, or null. */
	static String[] place(String id) {
		for (String[] p : NavServer.town.all("place")) {
			if (p[1].equals(id)) {
				return p;
			}
		}
		return null;
	}

	/** The address of a place record: its street and number. */
	static Hit placeHit(String[] p) {
		Street street = null;
		for (Street s : STREETS) {
			street = s.name.equals(p[4]) ? s : street;
		}
		return new Hit(street, p[4], p[5], p[3], new int[] { Integer.parseInt(p[6]), Integer.parseInt(p[7]) });
	}

	/** An empty field of town.txt: no string. */
	static String value(String field) {
		return field.length() == 0 ? null : field;
	}

	static int distance(int la, int lo, String[] place) {
		return (int) Math.round(metres(new int[] { la, lo }, new int[] { Integer.parseInt(place[6]), Integer.parseInt(place[7]) }));
	}

	/** Metres between two E5 positions (equirectangular). */
	static double metres(int[] a, int[] b) {
		double dy = (b[0] - a[0]) * 1.1112, dx = (b[1] - a[1]) * 1.1112 * Math.cos(Math.toRadians((a[0] + b[0]) / 2e5));
		return Math.sqrt(dx * dx + dy * dy);
	}

	/** Where segments ab and cd cross, or null. */
	static int[] intersection(int[] a, int[] b, int[] c, int[] d) {
		double rx = b[1] - a[1], ry = b[0] - a[0], sx = d[1] - c[1], sy = d[0] - c[0];
		double denominator = rx * sy - ry * sx;
		if (denominator == 0) {
			return null;
		}
		double t = ((c[1] - a[1]) * sy - (c[0] - a[0]) * sx) / denominator;
		double u = ((c[1] - a[1]) * ry - (c[0] - a[0]) * rx) / denominator;
		if (t < -1e-9 || t > 1 + 1e-9 || u < -1e-9 || u > 1 + 1e-9) {
			return null;
		}
		return new int[] { (int) Math.round(a[0] + t * ry), (int) Math.round(a[1] + t * rx) };
	}

	/** The icon of a category: a disc of its colour, size pixels wide. */
	static byte[] icon(int size, int category) throws IOException {
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(Color.getHSBColor(category / 100 * 0.27f % 1, 0.8f, 0.85f));
		g.fillOval(1, 1, size - 2, size - 2);
		g.setColor(Color.WHITE);
		g.setStroke(new BasicStroke(2));
		g.drawOval(2, 2, size - 4, size - 4);
		g.dispose();
		return png(image);
	}

	/** A SpriteLayer: the icon of a category, anchored at its middle, without a parent. */
	static void sprite(Reply r, int size, int category) throws IOException {
		byte[] png = icon(size, category);
		r.writeByte(size / 2);
		r.writeByte(size / 2);
		r.writeByte(-1);
		r.writeShort(png.length);
		r.write(png);
	}

	/** The picture of a place: the streets around it, 500 m across, the place in red, in a frame of the colour asked. */
	static byte[] plan(int lat, int lon, int width, int border) throws IOException {
		int height = width * 2 / 3;
		double scale = width / 500.0;
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(new Color(236, 232, 222));
		g.fillRect(0, 0, width, height);
		g.setColor(Color.WHITE);
		g.setStroke(new BasicStroke(Math.max(2, width / 40f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		double k = Math.cos(Math.toRadians(lat / 1e5));
		for (Street s : STREETS) {
			Path2D.Double line = new Path2D.Double();
			for (int i = 0; i < s.points.length; i++) {
				double x = width / 2.0 + (s.points[i][1] - lon) * 1.1112 * k * scale;
				double y = height / 2.0 - (s.points[i][0] - lat) * 1.1112 * scale;
				if (i == 0) {
					line.moveTo(x, y);
				} else {
					line.lineTo(x, y);
				}
			}
			g.draw(line);
		}
		int dot = Math.max(6, width / 25);
		g.setColor(new Color(200, 30, 30));
		g.fillOval(width / 2 - dot / 2, height / 2 - dot / 2, dot, dot);
		g.setColor(new Color(border & 0xFFFFFF));
		g.setStroke(new BasicStroke(2));
		g.drawRect(1, 1, width - 2, height - 2);
		g.dispose();
		return png(image);
	}

	static byte[] png(BufferedImage image) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}

	/** A street of the town: street|name|postal code|city|first-last|lat,lon;... */
	static class Street {
		final String name, postal, city;
		final int first, last;
		final int[][] points;
		/** Metres from the first point to each point. */
		final double[] along;

		Street(String[] f) {
			name = f[1];
			postal = f[2];
			city = f[3];
			String[] range = f[4].split("-");
			first = Integer.parseInt(range[0]);
			last = Integer.parseInt(range[1]);
			String[] p = f[5].split(";");
			points = new int[p.length][];
			along = new double[p.length];
			for (int i = 0; i < p.length; i++) {
				String[] ll = p[i].split(",");
				points[i] = new int[] { Integer.parseInt(ll[0]), Integer.parseInt(ll[1]) };
				along[i] = i == 0 ? 0 : along[i - 1] + metres(points[i - 1], points[i]);
			}
		}

		double fractionOf(int number) {
			return last == first ? 0.5 : (number - first) / (double) (last - first);
		}

		/** The point at a fraction of the street's length. */
		int[] at(double fraction) {
			double d = fraction * along[along.length - 1];
			int i = 1;
			while (i < points.length - 1 && along[i] < d) {
				i++;
			}
			double t = along[i] == along[i - 1] ? 0 : (d - along[i - 1]) / (along[i] - along[i - 1]);
			return new int[] { (int) Math.round(points[i - 1][0] + t * (points[i][0] - points[i - 1][0])),
					(int) Math.round(points[i - 1][1] + t * (points[i][1] - points[i - 1][1])) };
		}

		/** Metres from the position to the street, and the fraction of its length where it is nearest. */
		double[] nearest(int lat, int lon) {
			double k = Math.cos(Math.toRadians(lat / 1e5));
			double[] best = null;
			for (int i = 1; i < points.length; i++) {
				double ax = (points[i - 1][1] - lon) * 1.1112 * k, ay = (points[i - 1][0] - lat) * 1.1112;
				double bx = (points[i][1] - lon) * 1.1112 * k, by = (points[i][0] - lat) * 1.1112;
				double length2 = (bx - ax) * (bx - ax) + (by - ay) * (by - ay);
				double t = length2 == 0 ? 0 : Math.max(0, Math.min(1, -(ax * (bx - ax) + ay * (by - ay)) / length2));
				double d = Math.hypot(ax + t * (bx - ax), ay + t * (by - ay));
				if (best == null || d < best[0]) {
					best = new double[] { d, (along[i - 1] + t * (along[i] - along[i - 1])) / along[along.length - 1] };
				}
			}
			return best;
		}
	}

	/** A found address: a street (or crossing, or city), a number, the title of the hit and its position. */
	static class Hit {
		final Street street;
		final String streetName, number, title;
		final int[] position;
		/** For the directory: the person or company. */
		String[] record;

		Hit(Street street, String streetName, String number, String title, int[] position) {
			this.street = street;
			this.streetName = streetName;
			this.number = number;
			this.title = title;
			this.position = position;
		}

		/** PostalAddress: country, region, city, city part, postal code, street, number. */
		void address(Reply r) throws IOException {
			r.bstr(COUNTRY);
			r.bstr("");
			r.bstr(street.city);
			r.bstr("");
			r.bstr(street.postal);
			r.bstr(streetName);
			r.bstr(number);
		}
	}
}
