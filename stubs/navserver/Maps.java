/*
 * Part of the navigation server stand-in (see NavServer): the map and traffic requests. Map tiles
 * are drawn for the asked scale and tiles from the town's streets; traffic messages are the town's
 * traffic records placed on its streets, chosen by the asked area and message types, and their
 * details; the weather is a forecast computed from the date and the position, drawn as a picture.
 */
package navserver;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Map tiles, traffic messages and their details, and the weather. */
class Maps {

	/** The side of a tile in pixels; the client takes it from the pictures. */
	static final int TILE = 128;
	/** The scales the layers are drawn at: pixels per degree of longitude times 100, 10.24 to 10.24 * 2^13. */
	static final int MIN_Z = 1024, MAX_Z = 8388608;
	/** How near the route a traffic message lies to be on it, and the step its line is looked at in (m). */
	static final int ON_ROUTE = 20, STEP = 10;

	static boolean answer(Request q, Reply r) throws IOException {
		String cmd = q.command;
		if ("Map".equals(q.plugin) && "tiles".equals(cmd)) {
			tiles(q, r);
		} else if ("Traffic".equals(q.plugin) && "traffic5".equals(cmd)) {
			traffic(q, r);
		} else if ("Traffic".equals(q.plugin) && "details".equals(cmd)) {
			details(q, r);
		} else if ("Traffic".equals(q.plugin) && "weather".equals(cmd)) {
			weather(q, r);
		} else {
			return false;
		}
		return true;
	}

	// ---- Tiles

	/**
	 * The tiles asked for (mt=x,y_x,y...), or those that cover the view of w x h pixels around la/lo.
	 * On the Mercator map of scale z, tile x,y covers the pixels x*TILE to (x+1)*TILE east of
	 * longitude 0 and y*TILE to (y+1)*TILE north of the equator. Layers: 0 street plan, 1 topographic.
	 */
	static void tiles(Request q, Reply r) throws IOException {
		int z = Math.max(MIN_Z, Math.min(MAX_Z, q.getInt("z", MIN_Z)));
		double scale = z / 100.0;
		int layer = q.getInt("type", 0) == 1 ? 1 : 0;
		List<int[]> keys = new ArrayList<int[]>();
		if (q.get("mt") != null && z == q.getInt("z", 0)) {
			String[] mt = q.get("mt").split("_");
			for (int i = 0; i < mt.length; i++) {
				String[] xy = mt[i].split(",");
				keys.add(new int[] { Integer.parseInt(xy[0]), Integer.parseInt(xy[1]) });
			}
		} else {
			double x = q.getInt("lo", 0) / 1e5 * scale;
			double y = mercator(q.getInt("la", 0) / 1e5) * scale;
			int w = q.getInt("w", TILE) / 2;
			int h = q.getInt("h", TILE) / 2;
			for (int tx = tileOf(x - w); tx <= tileOf(x + w); tx++) {
				for (int ty = tileOf(y - h); ty <= tileOf(y + h); ty++) {
					keys.add(new int[] { tx, ty });
				}
			}
		}
		double[] town = townBox();
		r.ok();
		r.writeShort(keys.size());
		r.writeInt(z);
		r.write(layer);
		r.writeBoolean("1".equals(q.get("cfm")));
		r.bstr("Lightpilot " + Calendar.getInstance().get(Calendar.YEAR));
		// No message to show: delay, title, subject, text, update, attribution
		r.write(0);
		r.bstr(null);
		r.sstr(null);
		r.bstr(null);
		r.bstr(null);
		r.bstr(null);
		r.write(2);
		for (int type = 0; type < 2; type++) {
			r.write(type);
			r.writeInt(MIN_Z);
			r.writeInt(MAX_Z);
		}
		for (int i = 0; i < keys.size(); i++) {
			int tx = keys.get(i)[0];
			int ty = keys.get(i)[1];
			double west = tx * TILE / scale;
			double east = (tx + 1) * TILE / scale;
			double south = latitude(ty * TILE / scale);
			double north = latitude((ty + 1) * TILE / scale);
			r.writeInt(tx);
			r.writeInt(ty);
			r.writeInt((int) Math.round(latitude((ty + 0.5) * TILE / scale) * 1e5));
			r.writeInt((int) Math.round((tx + 0.5) * TILE / scale * 1e5));
			// Traffic is known on the tiles that the town's streets cross
			r.writeBoolean(south <= town[2] && north >= town[0] && west <= town[3] && east >= town[1]);
			byte[] png = tile(tx, ty, scale, layer, (south + north) / 2);
			r.writeInt(png.length);
			r.write(png);
		}
	}

	static int tileOf(double pixel) {
		return (int) Math.floor(pixel / TILE);
	}

	/** The Mercator ordinate of a latitude, in degrees, as the client computes it. */
	static double mercator(double lat) {
		double phi = Math.toRadians(lat);
		return Math.toDegrees(Math.log((1 + Math.sin(phi)) / Math.cos(phi)));
	}

	static double latitude(double mercator) {
		return Math.toDegrees(2 * Math.atan(Math.exp(Math.toRadians(mercator))) - Math.PI / 2);
	}

	/** The streets in the tile's pixels: lines 12 m wide with their names; thin lines on the topographic map. */
	static byte[] tile(int tx, int ty, double scale, int layer, double lat) throws IOException {
		BufferedImage image = new BufferedImage(TILE, TILE, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setColor(new Color(layer == 0 ? 0xf2efe9 : 0xdde8cc));
		g.fillRect(0, 0, TILE, TILE);
		double metresPerPixel = 111320 * Math.cos(Math.toRadians(lat)) / scale;
		float width = (float) Math.max(1, Math.min(16, 12 / metresPerPixel));
		List<double[][]> lines = new ArrayList<double[][]>();
		for (int i = 0; i < Search.STREETS.size(); i++) {
			int[][] points = Search.STREETS.get(i).points;
			double[][] line = new double[points.length][];
			for (int j = 0; j < points.length; j++) {
				line[j] = new double[] { points[j][1] / 1e5 * scale - tx * TILE,
						(ty + 1) * TILE - mercator(points[j][0] / 1e5) * scale };
			}
			lines.add(line);
		}
		if (layer == 0) {
			stroke(g, lines, width + 2, 0xb8b0a4);
			stroke(g, lines, width, 0xffffff);
		} else {
			stroke(g, lines, Math.max(1, width / 2), 0x9a6b3c);
		}
		if (width >= 3) {
			g.setColor(new Color(layer == 0 ? 0x404040 : 0x5a3a1a));
			g.setFont(new Font("SansSerif", Font.PLAIN, (int) Math.min(12, width + 6)));
			for (int i = 0; i < lines.size(); i++) {
				label(g, Search.STREETS.get(i).name, lines.get(i));
			}
		}
		g.dispose();
		return Search.png(image);
	}

	static void stroke(Graphics2D g, List<double[][]> lines, float width, int rgb) {
		g.setColor(new Color(rgb));
		g.setStroke(new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		for (int i = 0; i < lines.size(); i++) {
			double[][] line = lines.get(i);
			Path2D.Double path = new Path2D.Double();
			path.moveTo(line[0][0], line[0][1]);
			for (int j = 1; j < line.length; j++) {
				path.lineTo(line[j][0], line[j][1]);
			}
			g.draw(path);
		}
	}

	/** The name along the first piece of the street where it fits whole inside the tile. */
	static void label(Graphics2D g, String name, double[][] line) {
		FontMetrics fm = g.getFontMetrics();
		int length = fm.stringWidth(name);
		double[] at = { 0.5, 0.25, 0.75 };
		for (int j = 1; j < line.length; j++) {
			double dx = line[j][0] - line[j - 1][0];
			double dy = line[j][1] - line[j - 1][1];
			double piece = Math.hypot(dx, dy);
			double halfX = Math.abs(dx / piece) * length / 2 + Math.abs(dy / piece) * fm.getAscent() / 2;
			double halfY = Math.abs(dy / piece) * length / 2 + Math.abs(dx / piece) * fm.getAscent() / 2;
			for (int k = 0; k < at.length; k++) {
				double x = line[j - 1][0] + at[k] * dx;
				double y = line[j - 1][1] + at[k] * dy;
				if (Math.min(at[k], 1 - at[k]) * piece >= length / 2 + 2 && x - halfX >= 0 && x + halfX <= TILE
						&& y - halfY >= 0 && y + halfY <= TILE) {
					double angle = Math.atan2(dy, dx);
					if (Math.abs(angle) > Math.PI / 2) {
						angle += Math.PI;
					}
					AffineTransform saved = g.getTransform();
					g.translate(x, y);
					g.rotate(angle);
					g.drawString(name, -length / 2, (fm.getAscent() - fm.getDescent()) / 2);
					g.setTransform(saved);
					return;
				}
			}
		}
	}

	/** The bounds of the town's streets in degrees: south, west, north, east. */
	static double[] townBox() {
		double[] box = { 90, 180, -90, -180 };
		for (int i = 0; i < Search.STREETS.size(); i++) {
			int[][] points = Search.STREETS.get(i).points;
			for (int j = 0; j < points.length; j++) {
				box[0] = Math.min(box[0], points[j][0] / 1e5);
				box[1] = Math.min(box[1], points[j][1] / 1e5);
				box[2] = Math.max(box[2], points[j][0] / 1e5);
				box[3] = Math.max(box[3], points[j][1] / 1e5);
			}
		}
		return box;
	}

	// ---- Traffic

	/**
	 * The traffic messages of the types in tf (bit 1 << type) located in the area mila..mala,
	 * milo..malo, or, for a route (sp=), those on the user's last route with their texts and where
	 * they lie along it, nearest the start first.
	 */
	static void traffic(Request q, Reply r) throws IOException {
		boolean route = q.get("sp") != null;
		Search.Street line = Routes.lines.get(q.get("user"));
		int flags = q.getInt("tf", 0);
		int[] area = { q.getInt("mila", 0), q.getInt("milo", 0), q.getInt("mala", 0), q.getInt("malo", 0) };
		List<String[]> chosen = new ArrayList<String[]>();
		final Map<String[], double[]> along = new HashMap<String[], double[]>();
		List<String[]> all = NavServer.town.all("traffic");
		for (int i = 0; i < all.size(); i++) {
			String[] t = all.get(i);
			double[] on = route && line != null ? onRoute(t, line) : null;
			if ((flags & (1 << Integer.parseInt(t[2]))) != 0 && (route ? on != null : inArea(t, area))) {
				chosen.add(t);
				along.put(t, on);
			}
		}
		if (route) {
			Collections.sort(chosen, new Comparator<String[]>() {
				public int compare(String[] a, String[] b) {
					return Double.compare(along.get(a)[0], along.get(b)[0]);
				}
			});
		}
		r.ok();
		r.writeBoolean(route);
		if (route) {
			r.writeInt(q.getInt("sp", 0));
			r.writeShort(120);
			r.writeShort(0);
			r.writeBoolean(false);
		}
		r.writeShort(chosen.size());
		for (int i = 0; i < chosen.size(); i++) {
			String[] t = chosen.get(i);
			int[][] points = location(t);
			r.writeInt(Integer.parseInt(t[1]));
			if (route) {
				r.sstr(t[9]);
				r.sstr(position(t));
			}
			r.write(Integer.parseInt(t[2]));
			r.write(0);
			r.bstr(t[8]);
			r.writeInt(expiry(t[7]));
			r.write(0);
			r.write(0);
			if (route) {
				// where it begins and ends along the route (m, the length in 100 m); the guidance shows
				// it as the nearest within 2 km, and warns of it 500 m before
				double[] m = along.get(t);
				r.writeInt((int) Math.round(m[0]));
				r.writeShort((int) Math.round((m[1] - m[0]) / 100));
				r.writeShort(20);
				r.writeShort(5);
			}
			char kind = t[4].charAt(0);
			r.write(kind);
			if (kind == 'P') {
				r.writeInt(points[0][0]);
				r.writeInt(points[0][1]);
				r.write(0);
			} else if (kind == 'A') {
				int[] box = bounds(points);
				r.writeInt(box[0]);
				r.writeInt(box[1]);
				r.writeInt(box[2]);
				r.writeInt(box[3]);
			} else {
				r.write(points.length);
				for (int j = 0; j < points.length; j++) {
					r.writeInt(points[j][0]);
					r.writeInt(points[j][1]);
					r.write(0);
				}
			}
		}
	}

	/** The description and the position of each message asked for (ids=count,code,code...). */
	static void details(Request q, Reply r) throws IOException {
		String[] ids = q.get("ids").split(",");
		List<String[]> found = new ArrayList<String[]>();
		List<String[]> all = NavServer.town.all("traffic");
		for (int i = 1; i < ids.length; i++) {
			for (int j = 0; j < all.size(); j++) {
				if (all.get(j)[1].equals(ids[i].trim())) {
					found.add(all.get(j));
				}
			}
		}
		if (found.isEmpty()) {
			throw new Refusal(70, "Ce message de trafic n'est plus disponible.");
		}
		r.ok();
		r.write(found.size());
		for (int i = 0; i < found.size(); i++) {
			r.writeInt(Integer.parseInt(found.get(i)[1]));
			r.sstr(found.get(i)[9]);
			r.sstr(position(found.get(i)));
		}
	}

	/** The points of a message's location: its street's points from the first to the last one. */
	static int[][] location(String[] t) {
		int[][] line = street(t[3]).points;
		int first = Integer.parseInt(t[5]);
		int[][] points = new int[Integer.parseInt(t[6]) - first + 1][];
		for (int i = 0; i < points.length; i++) {
			points[i] = line[first + i];
		}
		return points;
	}

	static boolean inArea(String[] t, int[] area) {
		int[][] points = location(t);
		if ("A".equals(t[4])) {
			int[] box = bounds(points);
			return box[0] <= area[2] && box[2] >= area[0] && box[1] <= area[3] && box[3] >= area[1];
		}
		for (int i = 0; i < points.length; i++) {
			if (points[i][0] >= area[0] && points[i][0] <= area[2] && points[i][1] >= area[1] && points[i][1] <= area[3]) {
				return true;
			}
		}
		return false;
	}

	/** South, west, north, east of points in E5. */
	static int[] bounds(int[][] points) {
		int[] box = { Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE };
		for (int i = 0; i < points.length; i++) {
			box[0] = Math.min(box[0], points[i][0]);
			box[1] = Math.min(box[1], points[i][1]);
			box[2] = Math.max(box[2], points[i][0]);
			box[3] = Math.max(box[3], points[i][1]);
		}
		return box;
	}

	/** Where a message is, in words: its street, the streets that meet it there, the city. */
	static String position(String[] t) {
		Search.Street street = street(t[3]);
		int[][] line = street.points;
		String first = crossing(street, line[Integer.parseInt(t[5])]);
		String last = crossing(street, line[Integer.parseInt(t[6])]);
		String where = street.name;
		if ("A".equals(t[4])) {
			where += " et ses abords";
		} else if (first != null && last != null && !first.equals(last)) {
			where += ", entre " + first + " et " + last;
		} else if (first != null || last != null) {
			where += ", près de " + (first != null ? first : last);
		}
		return where + ", " + street.postal + " " + street.city;
	}

	/** The other street that passes nearest to a point of a street, within 150 m, or null. */
	static String crossing(Search.Street street, int[] point) {
		String nearest = null;
		double best = 150;
		for (Search.Street s : Search.STREETS) {
			if (s != street) {
				double d = distance(point, s.points);
				if (d <= best) {
					best = d;
					nearest = s.name;
				}
			}
		}
		return nearest;
	}

	/** Seconds until the next time of day HH:MM, or 0 for a message without end. */
	static int expiry(String until) {
		if (until.length() == 0) {
			return 0;
		}
		Calendar now = Calendar.getInstance();
		Calendar end = (Calendar) now.clone();
		end.set(Calendar.HOUR_OF_DAY, Integer.parseInt(until.substring(0, 2)));
		end.set(Calendar.MINUTE, Integer.parseInt(until.substring(3)));
		end.set(Calendar.SECOND, 0);
		end.set(Calendar.MILLISECOND, 0);
		if (!end.after(now)) {
			end.add(Calendar.DAY_OF_MONTH, 1);
		}
		return (int) ((end.getTimeInMillis() - now.getTimeInMillis() + 999) / 1000);
	}

	// ---- Weather

	static final String[] SKIES = { "Ensoleillé", "Éclaircies", "Nuageux", "Pluie", "Neige" };
	static final String[] DAYS = { "Dimanche", "Lundi", "Mardi", "Mercredi", "Jeudi", "Vendredi", "Samedi" };

	/**
	 * The forecast at la/lo for pt days from today, drawn iw pixels wide on the background bg; with
	 * gln=1 the name of the place too (the nearest street of the town). Wind in mph with ukn=1.
	 */
	static void weather(Request q, Reply r) throws IOException {
		int lat = q.getInt("la", 0);
		int lon = q.getInt("lo", 0);
		int days = Math.max(1, q.getInt("pt", 1));
		int width = q.getInt("iw", 200);
		int background = (int) Long.parseLong(q.get("bg"), 16) & 0xffffff;
		boolean mph = "1".equals(q.get("ukn"));
		BufferedImage image = new BufferedImage(width, 94, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setColor(new Color(background));
		g.fillRect(0, 0, width, 94);
		Color ink = luminance(background) > 128 ? Color.BLACK : Color.WHITE;
		Calendar day = Calendar.getInstance();
		for (int d = 0; d < days; d++) {
			int[] f = forecast(day, lat, lon);
			int x = d * width / days;
			int w = width / days;
			g.setColor(ink);
			g.setFont(new Font("SansSerif", Font.BOLD, 11));
			centre(g, d == 0 ? "Aujourd'hui" : d == 1 ? "Demain" : DAYS[day.get(Calendar.DAY_OF_WEEK) - 1], x + w / 2, 12);
			sky(g, f[0], x + w / 2, 32);
			g.setColor(ink);
			g.setFont(new Font("SansSerif", Font.PLAIN, 11));
			centre(g, SKIES[f[0]], x + w / 2, 60);
			centre(g, f[1] + "° / " + f[2] + "°", x + w / 2, 74);
			centre(g, "Vent " + (mph ? Math.round(f[3] / 1.609) + " mph" : f[3] + " km/h"), x + w / 2, 88);
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
		g.dispose();
		r.ok();
		r.bstr("1".equals(q.get("gln")) ? placeName(lat, lon) : null);
		byte[] png = Search.png(image);
		r.writeInt(png.length);
		r.write(png);
	}

	/**
	 * The day's weather at a position, from the date and the position (rounded to about a kilometre):
	 * sky (index in SKIES), highest and lowest temperature in °C, wind in km/h. The temperatures follow
	 * the season for the latitude, warmest in July in the north, in January in the south.
	 */
	static int[] forecast(Calendar day, int lat, int lon) {
		int h = day.get(Calendar.YEAR) * 1000 + day.get(Calendar.DAY_OF_YEAR);
		h = h * 83492791 ^ (lat / 1000) * 73856093 ^ (lon / 1000) * 19349663;
		h ^= h >>> 13;
		h *= 0x5bd1e995;
		h ^= h >>> 15;
		double latitude = Math.abs(lat / 1e5);
		double season = -Math.cos(2 * Math.PI * (day.get(Calendar.DAY_OF_YEAR) - 15) / 365.25) * Math.signum(lat);
		int mean = (int) Math.round(29 - 0.35 * latitude + season * (1 + 0.14 * latitude)) + (h & 0x7fffffff) % 9 - 4;
		int sky = (h >>> 8) % 4;
		if (sky == 3 && mean + 4 <= 1) {
			sky = 4;
		}
		return new int[] { sky, mean + 4, mean - 4, 5 + (h >>> 16) % 30 };
	}

	/** The sky drawn around x, y: sun, sun and cloud, cloud, rain or snow. */
	static void sky(Graphics2D g, int sky, int x, int y) {
		if (sky <= 1) {
			int sx = sky == 0 ? x : x - 6;
			int sy = sky == 0 ? y : y - 4;
			g.setColor(new Color(0xf5b800));
			g.setStroke(new BasicStroke(2));
			for (int i = 0; i < 8; i++) {
				double a = i * Math.PI / 4;
				g.drawLine(sx + (int) (10 * Math.cos(a)), sy + (int) (10 * Math.sin(a)), sx + (int) (14 * Math.cos(a)),
						sy + (int) (14 * Math.sin(a)));
			}
			g.fillOval(sx - 8, sy - 8, 16, 16);
		}
		if (sky >= 1) {
			g.setColor(sky == 1 ? new Color(0xe8e8e8) : new Color(0xa0a8b0));
			g.fillOval(x - 12, y - 2, 14, 12);
			g.fillOval(x - 6, y - 8, 16, 16);
			g.fillOval(x + 2, y - 2, 14, 12);
			g.fillRect(x - 6, y + 4, 16, 6);
		}
		if (sky == 3) {
			g.setColor(new Color(0x2f6fd0));
			g.setStroke(new BasicStroke(2));
			for (int i = -1; i <= 1; i++) {
				g.drawLine(x + i * 7, y + 12, x + i * 7 - 3, y + 18);
			}
		} else if (sky == 4) {
			g.setColor(new Color(0x2f6fd0));
			for (int i = -1; i <= 1; i++) {
				g.fillOval(x + i * 7 - 2, y + 13, 4, 4);
			}
		}
	}

	static void centre(Graphics2D g, String text, int x, int y) {
		g.drawString(text, x - g.getFontMetrics().stringWidth(text) / 2, y);
	}

	static int luminance(int rgb) {
		return ((rgb >> 16 & 0xff) * 299 + (rgb >> 8 & 0xff) * 587 + (rgb & 0xff) * 114) / 1000;
	}

	/** The nearest street of the town and its city, if it is within a kilometre; else null. */
	static String placeName(int lat, int lon) {
		String name = null;
		double best = 1000;
		for (Search.Street s : Search.STREETS) {
			double d = distance(new int[] { lat, lon }, s.points);
			if (d <= best) {
				best = d;
				name = s.name + ", " + s.city;
			}
		}
		return name;
	}

	// ---- The town's streets

	static Search.Street street(String name) {
		for (Search.Street s : Search.STREETS) {
			if (s.name.equals(name)) {
				return s;
			}
		}
		throw new IllegalStateException("town.txt: no street " + name);
	}

	/** Metres from a point to a line, both in E5. */
	static double distance(int[] p, int[][] line) {
		double k = Math.cos(Math.toRadians(p[0] / 1e5));
		double best = Double.MAX_VALUE;
		for (int i = 0; i < line.length; i++) {
			int[] b = line[Math.min(i + 1, line.length - 1)];
			double ax = (line[i][1] - p[1]) * k;
			double ay = line[i][0] - p[0];
			double dx = (b[1] - line[i][1]) * k;
			double dy = b[0] - line[i][0];
			double t = dx == 0 && dy == 0 ? 0 : Math.max(0, Math.min(1, -(ax * dx + ay * dy) / (dx * dx + dy * dy)));
			best = Math.min(best, Math.hypot(ax + t * dx, ay + t * dy));
		}
		return best * 1.1132;
	}

	/**
	 * Where a message lies along a route: the metres from the route's start to the first and the last
	 * point of its location (its line, a point every STEP m) within ON_ROUTE of the route; null when
	 * it is not on the route: its point is off it, or its line only crosses it.
	 */
	static double[] onRoute(String[] t, Search.Street route) {
		int[][] points = location(t);
		double from = Double.MAX_VALUE, to = -1;
		for (int i = 0; i < points.length; i++) {
			int[] a = points[i], b = points[Math.min(i + 1, points.length - 1)];
			int n = Math.max(1, (int) (Search.metres(a, b) / STEP));
			for (int k = 0; k < n; k++) {
				double[] near = route.nearest(a[0] + (b[0] - a[0]) * k / n, a[1] + (b[1] - a[1]) * k / n);
				if (near[0] <= ON_ROUTE) {
					double m = near[1] * route.along[route.along.length - 1];
					from = Math.min(from, m);
					to = Math.max(to, m);
				}
			}
		}
		return to >= 0 && (points.length == 1 || to - from >= ON_ROUTE) ? new double[] { from, to } : null;
	}
}
