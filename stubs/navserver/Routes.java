/*
 * Part of the navigation server stand-in (see NavServer): the route requests. A route goes from the
 * start through the destinations over the town's streets: each point is placed on its nearest street,
 * each leg is the best path over the street crossings (the shortest, or the quickest at the streets'
 * speed limits), and a point far from every street is reached by a straight leg. The map blocks of a
 * route are the cells of a grid around it, with the streets that cross them; the blocks of each
 * user's last route are kept for the map completion requests, which ask for those a route answer
 * left out.
 */
package navserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Route, reroute, the distances to the waypoints, and the map blocks of a route. */
class Routes {

	/** Route types (rm=): the shortest and the walking routes weigh distances, the others times. */
	static final int SHORTEST = 2, WALKING = 7;
	/** Speeds in km/h, even (the client reads halves): walking, and a street without a limit or a straight leg. */
	static final int WALK_KMH = 4, DEFAULT_KMH = 50;
	/** A point farther than this from every street, in metres, is reached by a straight leg. */
	static final int NEAR = 200;
	/** Turn types (TurnInstruction) and the sides of a turn code. */
	static final int TURN = 4, BEAR = 8, U_TURN = 28, DESTINATION = 44, START = 48, PLAIN = 52, LEFT = 1, RIGHT = 2;
	/** The largest step between two shape points that Route.readVarInt reads, in E5. */
	static final int MAX_STEP = 16000;
	/** The map blocks are the cells of a grid (this size, in E5) that streets cross, this far around the route. */
	static final int CELL = 1000, MAP_MARGIN = 500;

	static final List<Street> streets = new ArrayList<Street>();
	/** The bounds of the streets: minimum latitude and longitude, maximum latitude and longitude. */
	static final int[] extent = { Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE };

	static {
		for (String[] f : NavServer.town.all("street")) {
			Street s = new Street(f);
			streets.add(s);
			for (int[] p : s.points) {
				extend(extent, p);
			}
		}
	}

	/** The map blocks of the last route of each user (the user parameter). */
	static final Map<String, List<byte[]>> blocks = Collections.synchronizedMap(new HashMap<String, List<byte[]>>());
	/** The line of the last route of each user: the traffic and the places along the route are near it. */
	static final Map<String, Search.Street> lines = Collections.synchronizedMap(new HashMap<String, Search.Street>());

	static boolean answer(Request q, Reply r) throws IOException {
		String cmd = q.command;
		if ("route7".equals(cmd) || "reroute7".equals(cmd)) {
			route(q, r);
		} else if ("routeInfo1".equals(cmd)) {
			info(q, r);
		} else if ("mapcompl7".equals(cmd)) {
			List<byte[]> known = blocks.get(q.get("user"));
			r.ok();
			maps(r, known != null ? known : new ArrayList<byte[]>(), q.getInt("fmid", 0), q.getInt("lmid", 0), 0);
		} else {
			return false;
		}
		return true;
	}

	/** Route.read, then the map blocks (ServerRequest.readMaps): the first one plain, the others compressed. */
	static void route(Request q, Reply r) throws IOException {
		Plan plan = new Plan(q);
		List<Segment> segments = plan.segments(q.getInt("dir", -1), q.getInt("spd", 0));
		int junctions = 0, points = 0;
		int[] bounds = { Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE };
		StringBuilder line = new StringBuilder();
		for (Segment s : segments) {
			junctions += s.turn != PLAIN ? 1 : 0;
			points += 1 + s.points.size();
			extend(bounds, s.p);
			line.append(s.p[0]).append(',').append(s.p[1]).append(';');
			for (int[] p : s.points) {
				extend(bounds, p);
				line.append(p[0]).append(',').append(p[1]).append(';');
			}
		}
		// kept as a town's street line, without name or numbers
		lines.put(q.get("user"), new Search.Street(("route||||0-0|" + line).split("\\|")));
		Spot last = plan.spots.get(plan.spots.size() - 1);
		r.ok();
		r.writeByte(0); // vehicle type
		r.bstr(last.street != null ? last.street.name : null);
		r.sstr(null);
		r.writeByte(plan.legs.size());
		r.writeShort(junctions);
		r.writeShort(segments.size());
		r.writeInt(points);
		for (Segment s : segments) {
			r.writeInt(s.p[0]);
			r.writeInt(s.p[1]);
			r.bstr(s.name);
			r.writeByte(0); // kind
			r.writeByte(s.kmh / 2);
			r.writeByte(0); // level
			r.write(s.turn);
			r.bstr(null); // signs
			r.bstr(null);
			r.writeByte(s.link);
			if (s.turn != PLAIN) {
				r.write(0); // no lanes
				r.writeByte(0); // label offsets
				r.write(0);
				r.bstr(null); // no second name
			}
			r.writeShort(s.points.size());
			int[] from = s.p;
			for (int[] p : s.points) {
				varInt(r, p[0] - from[0]);
				varInt(r, p[1] - from[1]);
				from = p;
			}
		}
		for (int i = 0; i < 4; i++) {
			r.writeInt(bounds[i]);
		}
		r.writeBoolean(true); // finished

		List<byte[]> near = new ArrayList<byte[]>();
		int fromLat = Math.floorDiv(Math.max(bounds[0] - MAP_MARGIN, extent[0]), CELL) * CELL;
		int fromLon = Math.floorDiv(Math.max(bounds[1] - MAP_MARGIN, extent[1]), CELL) * CELL;
		for (int lat = fromLat; lat <= Math.min(bounds[2] + MAP_MARGIN, extent[2]); lat += CELL) {
			for (int lon = fromLon; lon <= Math.min(bounds[3] + MAP_MARGIN, extent[3]); lon += CELL) {
				byte[] block = block(lat, lon);
				if (block != null) {
					near.add(block);
				}
			}
		}
		blocks.put(q.get("user"), near);
		maps(r, near, 0, q.getInt("mcs", 100) - 1, 1);
	}

	/**
	 * The maps header and the blocks first..last of a route that has these blocks; none are kept from
	 * an earlier route. The answer is compressed from block number capping on.
	 */
	static void maps(Reply r, List<byte[]> all, int first, int last, int capping) throws IOException {
		last = Math.min(last, all.size() - 1);
		r.writeShort(first);
		r.writeShort(last);
		r.writeShort(all.size());
		r.writeShort(0); // blocks kept from the old route
		r.writeShort(0); // blocks sent again
		r.writeShort(capping);
		for (int i = first; i <= last; i++) {
			if (i - first == capping) {
				r.gzip();
			}
			r.write(all.get(i));
		}
	}

	/** Each waypoint's distance (m) and duration (s) from the start along the route, and its address if asked. */
	static void info(Request q, Reply r) throws IOException {
		Plan plan = new Plan(q);
		r.ok().write(plan.legs.size());
		double metres = 0, seconds = 0;
		for (int k = 0; k < plan.legs.size(); k++) {
			for (Run run : plan.legs.get(k)) {
				metres += run.metres;
				seconds += run.metres * 3.6 / run.kmh;
			}
			r.write(0); // flags
			r.writeInt((int) Math.round(metres));
			r.writeInt((int) Math.round(seconds));
			Spot spot = plan.spots.get(k + 1);
			boolean address = "1".equals(q.get("ga" + k)) && spot.street != null;
			r.writeBoolean(address);
			if (address) {
				Street s = spot.street;
				int number = (int) Math.round(s.first + (s.last - s.first) * spot.m / s.along[s.along.length - 1]);
				new Search.Hit(s, s.name, Integer.toString(number), null, spot.p).address(r);
			}
		}
	}

	/** The points of a request placed on the network, and the legs between them. */
	static class Plan {
		final int mode;
		final List<Spot> spots = new ArrayList<Spot>();
		final List<List<Run>> legs = new ArrayList<List<Run>>();

		Plan(Request q) {
			mode = q.getInt("rm", 0);
			spots.add(new Spot(q.getInt("fla", 0), q.getInt("flo", 0)));
			for (int i = 0; i < q.getInt("ndest", 0); i++) {
				spots.add(new Spot(q.getInt("la" + i, 0), q.getInt("lo" + i, 0)));
			}
			Network network = new Network(spots);
			for (int k = 1; k < spots.size(); k++) {
				Spot a = spots.get(k - 1), b = spots.get(k);
				List<Run> leg = new ArrayList<Run>();
				if (a.street == null || b.street == null) {
					leg.add(new Run(null, mode == WALKING ? WALK_KMH : DEFAULT_KMH));
					leg.get(0).add(a.p);
					leg.get(0).add(b.p);
				} else {
					leg = network.path(a.node, b.node, mode);
				}
				for (int i = leg.size() - 1; i >= 0; i--) {
					if (leg.get(i).metres < 1) {
						leg.remove(i);
					}
				}
				legs.add(leg);
			}
		}

		/**
		 * The route segments: one from the start, one at each change of street (a turn, or a plain
		 * segment when the way goes on nearly straight) and one at each destination (44, linked to its
		 * index). The start is a U-turn when the vehicle moves away from the way of the route.
		 */
		List<Segment> segments(int dir, int speed) {
			List<Segment> segments = new ArrayList<Segment>();
			Segment pending = new Segment(spots.get(0).p, START, -1);
			Run previous = null;
			for (int k = 0; k < legs.size(); k++) {
				for (Run run : legs.get(k)) {
					if (pending == null) {
						int angle = turnAngle(bearing(previous.pts, previous.pts.size() - 2), bearing(run.pts, 0));
						int side = angle > 0 ? LEFT : RIGHT;
						int turn = Math.abs(angle) < 20 ? PLAIN : Math.abs(angle) < 45 ? BEAR | side
								: Math.abs(angle) < 160 ? TURN | side : U_TURN | side;
						pending = new Segment(run.pts.get(0), turn, -1);
					} else if (pending.turn == START && speed > 0 && dir >= 0
							&& Math.abs(turnAngle(dir, bearing(run.pts, 0))) > 135) {
						pending.turn = U_TURN;
					}
					pending.name = run.street != null ? run.street.name : "";
					pending.kmh = run.kmh;
					pending.points = run.pts.subList(1, run.pts.size() - 1);
					segments.add(pending);
					pending = null;
					previous = run;
				}
				if (pending != null) {
					// a leg of no length: its start and its destination are at the same place
					segments.add(pending);
				}
				pending = new Segment(spots.get(k + 1).p, DESTINATION, k);
				pending.kmh = previous != null ? previous.kmh : DEFAULT_KMH;
			}
			segments.add(pending);
			return segments;
		}
	}

	/** A segment of the route: where it starts, its turn, the destination it reaches, and its shape points. */
	static class Segment {
		final int[] p;
		int turn;
		final int link;
		String name = "";
		int kmh = DEFAULT_KMH;
		List<int[]> points = new ArrayList<int[]>();

		Segment(int[] p, int turn, int link) {
			this.p = p;
			this.turn = turn;
			this.link = link;
		}
	}

	/** A stretch of a leg along one street (or straight, without a street), with its points. */
	static class Run {
		final Street street;
		final int kmh;
		final List<int[]> pts = new ArrayList<int[]>();
		double metres = 0;

		Run(Street street, int kmh) {
			this.street = street;
			this.kmh = kmh;
		}

		/** Adds a point, with points between when the step is too long for the client's varints. */
		void add(int[] p) {
			if (!pts.isEmpty()) {
				int[] from = pts.get(pts.size() - 1);
				if (Arrays.equals(from, p)) {
					return;
				}
				int n = (Math.max(Math.abs(p[0] - from[0]), Math.abs(p[1] - from[1])) + MAX_STEP - 1) / MAX_STEP;
				for (int i = 1; i < n; i++) {
					pts.add(new int[] { from[0] + (p[0] - from[0]) * i / n, from[1] + (p[1] - from[1]) * i / n });
				}
				metres += Search.metres(from, p);
			}
			pts.add(p);
		}
	}

	/** A point of the request, where the route passes it: on its nearest street if one is near, else itself. */
	static class Spot {
		int[] p;
		Street street = null;
		double m;
		int node = -1;

		Spot(int lat, int lon) {
			p = new int[] { lat, lon };
			double best = NEAR;
			double cos = Math.cos(Math.toRadians(lat / 1e5));
			for (Street s : streets) {
				for (int i = 0; i + 1 < s.points.length; i++) {
					int[] a = s.points[i], b = s.points[i + 1];
					double dx = (b[1] - a[1]) * cos, dy = b[0] - a[0];
					double t = ((lon - a[1]) * cos * dx + (lat - a[0]) * dy) / (dx * dx + dy * dy);
					t = Math.max(0, Math.min(1, t));
					int[] on = { (int) Math.round(a[0] + t * dy), (int) Math.round(a[1] + t * (b[1] - a[1])) };
					double d = Search.metres(new int[] { lat, lon }, on);
					if (d <= best) {
						best = d;
						p = on;
						street = s;
						m = s.along[i] + t * (s.along[i + 1] - s.along[i]);
					}
				}
			}
		}
	}

	/** A street of the town (Search.Street) with its speed limit and its bounds. */
	static class Street extends Search.Street {
		final int kmh;
		int minLat = Integer.MAX_VALUE, minLon = Integer.MAX_VALUE;
		int maxLat = Integer.MIN_VALUE, maxLon = Integer.MIN_VALUE;

		Street(String[] f) {
			super(f);
			for (int[] p : points) {
				minLat = Math.min(minLat, p[0]);
				minLon = Math.min(minLon, p[1]);
				maxLat = Math.max(maxLat, p[0]);
				maxLon = Math.max(maxLon, p[1]);
			}
			int limit = DEFAULT_KMH;
			for (String[] l : NavServer.town.all("limit")) {
				if (l[1].equals(name)) {
					limit = Integer.parseInt(l[2]);
				}
			}
			kmh = limit;
		}

		/** The point at a distance along the street. */
		int[] pointAt(double m) {
			int i = 0;
			while (i + 2 < along.length && along[i + 1] < m) {
				i++;
			}
			double t = along[i + 1] > along[i] ? Math.max(0, Math.min(1, (m - along[i]) / (along[i + 1] - along[i]))) : 0;
			return new int[] { (int) Math.round(points[i][0] + t * (points[i + 1][0] - points[i][0])),
					(int) Math.round(points[i][1] + t * (points[i + 1][1] - points[i][1])) };
		}

		/** The run along the street from one distance to another. */
		Run run(double from, double to, int mode) {
			Run run = new Run(this, mode == WALKING ? WALK_KMH : kmh);
			run.add(pointAt(from));
			for (int i = 0; i < along.length; i++) {
				int j = from < to ? i : along.length - 1 - i;
				if (along[j] > Math.min(from, to) && along[j] < Math.max(from, to)) {
					run.add(points[j]);
				}
			}
			run.add(pointAt(to));
			return run;
		}
	}

	/**
	 * The map block (map.MapLayer) of a grid cell, or null if no street crosses it: its bounds and
	 * length, then the objects MapLayer.decode reads: the cell's area (shape 10, drawn first), the lines
	 * of the streets whose bounds meet the cell, whole, and the names of those whose middle is in it.
	 */
	static byte[] block(int lat, int lon) throws IOException {
		List<Street> in = new ArrayList<Street>();
		for (Street s : streets) {
			if (s.maxLat >= lat && s.minLat < lat + CELL && s.maxLon >= lon && s.minLon < lon + CELL) {
				in.add(s);
			}
		}
		if (in.isEmpty()) {
			return null;
		}
		int[][] area = { { lat, lon }, { lat + CELL, lon }, { lat + CELL, lon + CELL }, { lat, lon + CELL } };
		// the origin as the client works it out from the bounds
		int[] origin = { (int) (lat / 100000.0f * 100000.0f), (int) (lon / 100000.0f * 100000.0f) };
		int count = 1 + in.size();
		ByteArrayOutputStream objects = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(objects);
		out.writeShort(0);
		out.writeByte(2);
		out.writeByte(10);
		line(out, area, origin);
		for (Street s : in) {
			out.writeByte(1);
			out.writeByte(s.kmh >= 50 ? 1 : 2);
			line(out, s.points, origin);
			int[] middle = s.pointAt(s.along[s.along.length - 1] / 2);
			if (middle[0] >= lat && middle[0] < lat + CELL && middle[1] >= lon && middle[1] < lon + CELL) {
				out.writeByte(3);
				out.writeShort(middle[0] - origin[0]);
				out.writeShort(middle[1] - origin[1]);
				out.writeByte(0);
				byte[] text = s.name.getBytes("UTF-8");
				out.writeByte(text.length);
				out.write(text);
				count++;
			}
		}
		byte[] body = objects.toByteArray();
		body[0] = (byte) (count >> 8);
		body[1] = (byte) count;

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream block = new DataOutputStream(bytes);
		block.writeInt(lat);
		block.writeInt(lon);
		block.writeInt(lat + CELL);
		block.writeInt(lon + CELL);
		block.writeShort(body.length);
		block.write(body);
		return bytes.toByteArray();
	}

	private static void line(DataOutputStream out, int[][] points, int[] origin) throws IOException {
		varInt(out, points.length);
		out.writeShort(points[0][0] - origin[0]);
		out.writeShort(points[0][1] - origin[1]);
		for (int i = 1; i < points.length; i++) {
			varInt(out, points[i][0] - points[i - 1][0]);
			varInt(out, points[i][1] - points[i - 1][1]);
		}
	}

	/** The streets as a graph: nodes at the crossings and at the request's points, edges along the streets. */
	static class Network {
		final List<int[]> nodes = new ArrayList<int[]>();
		/** For each street, its nodes as {distance along it, node}. */
		final Map<Street, List<double[]>> along = new HashMap<Street, List<double[]>>();

		Network(List<Spot> spots) {
			for (Street s : streets) {
				along.put(s, new ArrayList<double[]>());
			}
			for (int i = 0; i < streets.size(); i++) {
				for (int j = i + 1; j < streets.size(); j++) {
					cross(streets.get(i), streets.get(j));
				}
			}
			for (Spot s : spots) {
				if (s.street != null) {
					s.node = add(s.street, s.m, s.p);
				}
			}
			for (List<double[]> l : along.values()) {
				Collections.sort(l, new Comparator<double[]>() {
					public int compare(double[] a, double[] b) {
						return Double.compare(a[0], b[0]);
					}
				});
			}
		}

		int add(Street s, double m, int[] p) {
			nodes.add(p);
			along.get(s).add(new double[] { m, nodes.size() - 1 });
			return nodes.size() - 1;
		}

		/** Adds the places where two streets cross or touch, as nodes of both. */
		void cross(Street a, Street b) {
			List<Double> found = new ArrayList<Double>();
			double cos = Math.cos(Math.toRadians(a.points[0][0] / 1e5));
			for (int i = 0; i + 1 < a.points.length; i++) {
				for (int j = 0; j + 1 < b.points.length; j++) {
					int[] p = a.points[i], p2 = a.points[i + 1], c = b.points[j], c2 = b.points[j + 1];
					double rx = (p2[1] - p[1]) * cos, ry = p2[0] - p[0];
					double sx = (c2[1] - c[1]) * cos, sy = c2[0] - c[0];
					double qx = (c[1] - p[1]) * cos, qy = c[0] - p[0];
					double d = rx * sy - ry * sx;
					if (d == 0) {
						continue;
					}
					double t = (qx * sy - qy * sx) / d, u = (qx * ry - qy * rx) / d;
					if (t < -1e-9 || t > 1 + 1e-9 || u < -1e-9 || u > 1 + 1e-9) {
						continue;
					}
					double ma = a.along[i] + t * (a.along[i + 1] - a.along[i]);
					boolean again = false;
					for (double m : found) {
						again |= Math.abs(m - ma) < 1;
					}
					if (!again) {
						found.add(ma);
						int node = add(a, ma, a.pointAt(ma));
						along.get(b).add(new double[] { b.along[j] + u * (b.along[j + 1] - b.along[j]), node });
					}
				}
			}
		}

		/** The best path between two nodes (Dijkstra), as runs along its streets. */
		List<Run> path(int from, int to, int mode) {
			int n = nodes.size();
			double[] cost = new double[n];
			Arrays.fill(cost, Double.MAX_VALUE);
			cost[from] = 0;
			// how each node is reached: {street index, distance along it where the edge starts, where it ends}
			double[][] via = new double[n][];
			int[] previous = new int[n];
			boolean[] done = new boolean[n];
			for (int u = from; u >= 0 && u != to; u = next(cost, done)) {
				done[u] = true;
				for (int si = 0; si < streets.size(); si++) {
					Street s = streets.get(si);
					List<double[]> l = along.get(s);
					for (int k = 0; k < l.size(); k++) {
						if ((int) l.get(k)[1] != u) {
							continue;
						}
						for (int side = -1; side <= 1; side += 2) {
							if (k + side < 0 || k + side >= l.size()) {
								continue;
							}
							double[] e = l.get(k + side);
							int v = (int) e[1];
							double length = Math.abs(e[0] - l.get(k)[0]);
							double c = cost[u] + (mode == SHORTEST || mode == WALKING ? length : length / s.kmh);
							if (!done[v] && c < cost[v]) {
								cost[v] = c;
								previous[v] = u;
								via[v] = new double[] { si, l.get(k)[0], e[0] };
							}
						}
					}
				}
			}
			if (cost[to] == Double.MAX_VALUE) {
				// "no navigable link between the start and the destination"
				throw new Refusal(15);
			}
			List<double[]> edges = new ArrayList<double[]>();
			for (int v = to; v != from; v = previous[v]) {
				edges.add(0, via[v]);
			}
			List<Run> runs = new ArrayList<Run>();
			for (int i = 0; i < edges.size();) {
				int j = i;
				while (j + 1 < edges.size() && edges.get(j + 1)[0] == edges.get(i)[0]) {
					j++;
				}
				runs.add(streets.get((int) edges.get(i)[0]).run(edges.get(i)[1], edges.get(j)[2], mode));
				i = j + 1;
			}
			return runs;
		}

		/** The nearest node not yet done, or -1. */
		private static int next(double[] cost, boolean[] done) {
			int best = -1;
			for (int v = 0; v < cost.length; v++) {
				if (!done[v] && cost[v] < Double.MAX_VALUE && (best < 0 || cost[v] < cost[best])) {
					best = v;
				}
			}
			return best;
		}
	}

	/** The direction from point i to point i+1, in degrees: 0 east, 90 north (as GpsFix.heading). */
	static int bearing(List<int[]> pts, int i) {
		int[] a = pts.get(i), b = pts.get(i + 1);
		double cos = Math.cos(Math.toRadians((a[0] + b[0]) / 2e5));
		return (int) Math.round(Math.toDegrees(Math.atan2(b[0] - a[0], (b[1] - a[1]) * cos)));
	}

	/** The angle from one direction to another, -180..180, positive to the left. */
	static int turnAngle(int from, int to) {
		int a = ((to - from) % 360 + 360) % 360;
		return a > 180 ? a - 360 : a;
	}

	static void extend(int[] bounds, int[] p) {
		bounds[0] = Math.min(bounds[0], p[0]);
		bounds[1] = Math.min(bounds[1], p[1]);
		bounds[2] = Math.max(bounds[2], p[0]);
		bounds[3] = Math.max(bounds[3], p[1]);
	}

	/** Route.readVarInt: one even byte for -64..63, else an odd byte and a low byte (-16384..16383). */
	static void varInt(DataOutputStream out, int v) throws IOException {
		if (v >= -64 && v < 64) {
			out.writeByte(v << 1);
		} else {
			out.writeByte(((v >> 8) << 1) | 1);
			out.writeByte(v & 0xFF);
		}
	}
}
