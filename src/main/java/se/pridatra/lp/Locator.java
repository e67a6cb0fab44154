package se.pridatra.lp;

import java.util.Vector;

import se.pridatra.lp.com.CommandSink;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.gps.PositionTracker;
import se.pridatra.lp.map.MapLayer;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.route.RoutePoint;
import se.pridatra.lp.route.RouteSegment;
import se.pridatra.lp.route.TurnInstruction;
import se.pridatra.lp.ui.GuidanceScreen;
import se.pridatra.lp.ui.ItineraryPage;
import se.pridatra.lp.util.BoundingBox;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.GpsFix;
import se.pridatra.lp.util.Place;
import se.pridatra.lp.util.PoiCategory;
import se.pridatra.lp.util.TrafficMessageSet;

/**
 * The navigation processor. Requests the route, receives it and its map
 * blocks from the server, and follows each position along it.
 * <p>
 * States: 0 no route, 1 route requested, 2 route received but not yet
 * joined, 3 on the route, 4 off the route, 5 arrived.
 */
public class Locator implements CommandSink {

	/** The POI layer shown on the maps, also checked for speed cameras. */
	public static PoiCategory poiCategory = null;

	/** Set while the guidance is paused by the user. */
	public boolean paused = false;

	private Route route = null;
	private int state = 0;

	/** The route or reroute request in progress. */
	private ServerRequest request = null;

	/** The map completion request in progress. */
	private ServerRequest mapRequest = null;

	/** The map blocks of the route, by block index. */
	private MapLayer[] maps = null;

	/** The highest block index asked for by a map completion request. */
	private int mapIndex = -1;

	/** The last position, moved onto the route while on it. */
	private GpsFix lastFix = null;

	/** The index of the route node ahead of the position. */
	private int cursor = 1;

	/** The distance in metres left to the node at the cursor. */
	private int offset = 0;

	/** The distance in metres along the route. */
	private int progress = 0;

	/** The index of the next junction. */
	private int currentJunction = 0;

	/** The nearest point on the route, and its distance in metres. */
	private GeoPoint nearest = null;
	private int distanceToRoute = 0;

	/** The number of positions in a row that did not match the route. */
	private int misses = 0;

	/** Set while a speed camera is ahead, and its speed limit for the title bar. */
	public boolean cameraWarned = false;
	public String cameraLabel = null;

	public Locator() {
		// Registers this instance as the one the guidance reads. A second instance would replace
		// it there.
		Guidance.locator = this;
	}

	/**
	 * Asks the server for a route through the waypoints, or for a new route
	 * from the current position to the waypoints not yet passed.
	 * 
	 * @param waypoints the places to go to (Place)
	 * @param mode the route type
	 * @param recalculate true to replace the current route
	 */
	public synchronized void startRoute(Vector waypoints, int mode, boolean recalculate) {
		// The position is read before the old requests are cancelled, and it becomes the start of
		// a new route.
		GpsFix fix = Lightpilot.gpsReceiver.position;
		// Clears request first, so a reply or failure still arriving from the old request no
		// longer matches it and is ignored.
		cancelRequests();

		if (recalculate) {
			reroute(waypoints, mode);
		}
		else {
			request = ServerRequest.routeRequest(fix, waypoints, mode, this);
			lastFix = fix;
			setState(1);
		}

		// The last waypoint is the destination. An empty vector throws here, after the request has
		// already been made.
		Place destination = (Place)waypoints.elementAt(waypoints.size() - 1);
		Lightpilot.showDataDialog(Route.instructionText(mode, destination.getName()), request);
	}

	/**
	 * Asks for a new route from the current position, keeping the map blocks
	 * and the passed waypoints of the current route.
	 */
	private void reroute(Vector waypoints, int mode) {
		// Needs a current route. Counts the map blocks not yet received; the count is sent with
		// the total number of blocks.
		int missing = 0;
		for (int i = 0; maps != null && i < maps.length; i++) {
			if (maps[i] == null)
				missing++;
		}
		request = ServerRequest.rerouteRequest(Lightpilot.gpsReceiver.position, waypoints,
			route.getStartIndex(), mode, maps == null ? 0 : maps.length, missing, this);
	}

	/**
	 * Stops the navigation when called with false.
	 * 
	 * @param active false to drop the route
	 */
	public synchronized void setActive(boolean active) {
		if (!active) {
			cancelRequests();
			ItineraryPage.reset();
			if (maps != null) {
				for (int i = 0; i < maps.length; i++) {
					if (maps[i] != null)
						maps[i].release();
				}
				maps = null;
			}
			if (route != null) {
				route.release();
				route = null;
			}
			paused = false;
			setState(0);

			Settings.waypoints = null;
			Lightpilot.saveSettings();
		}
	}

	private void cancelRequests() {
		// Each field is cleared before its request is cancelled, so anything the cancelled request
		// still delivers fails the sr == request check in send and sendPacket.
		ServerRequest old = request;
		request = null;
		if (old != null) {
			old.cancel();
		}
		old = mapRequest;
		mapRequest = null;
		if (old != null) {
			old.cancel();
		}
	}

	/**
	 * Returns true while a route request is running.
	 */
	public boolean isRerouting() {
		return request != null && request.isAlive();
	}

	/**
	 * Follows a new position along the route and runs the checks that depend on it.
	 * 
	 * @param fix the position that was received
	 */
	public synchronized void update(GpsFix fix) {
		// Replaced by the position snapped onto the route when follow matches it.
		lastFix = fix;

		// Runs only with a received route in states 2 to 4, and only for fixes that are
		// navigating.
		if (route != null && state >= 2 && state <= 4 && fix.isNavigating()) {
			follow(fix);
		}

		if (fix.isNavigating() && Settings.cameraAlarm && poiCategory != null) {
			int[] camera = poiCategory.findCameras(fix);
			// The command goes out once when a camera comes ahead, not again for each position
			// while it stays ahead.
			if (camera != null && !cameraWarned) {
				Lightpilot.commandQueue.sendByte((byte)41, (byte)0);
			}
			cameraWarned = camera != null;
			// Element 1 of the camera data becomes the title bar label.
			cameraLabel = camera != null ? Integer.toString(camera[1]) : null;
		} else if (!Settings.cameraAlarm) {
			cameraWarned = false;
			cameraLabel = null;
		}

		Guidance.checkAlerts();
		if (route != null)
			((GuidanceScreen)Lightpilot.getScreen(4)).refreshMap(true);

		// Ask for the map blocks that the route replies left out.
		if (maps != null && (request == null || !request.isAlive()) &&
				(mapRequest == null || !mapRequest.isAlive())) {
			// Only the first missing block is looked at. It is asked for only if its index is
			// above mapIndex, so each block is requested once until startMaps sets mapIndex back
			// to -1. A block still missing after its request blocks any request for later ones.
			for (int i = 0; i < maps.length; i++) {
				if (maps[i] == null) {
					if (i > mapIndex) {
						mapIndex = i;
						mapRequest = ServerRequest.mapCompletionRequest(i, this);
					}
					break;
				}
			}
		}
	}

	/**
	 * Matches the position onto the nearest route segment around the cursor.
	 */
	private void follow(GpsFix fix) {
		// Segment i runs from node i-1 to node i, so i starts at 1. The search looks one segment
		// back, and 20 ahead while on the route or 100 ahead while joining or off it.
		int first = Math.max(1, cursor - 1);
		int last = Math.min(route.nodeCount() - 1, cursor + (state == 3 ? 20 : 100));
		// The nearest segment, and the nearest one in the driving direction
		int index = first;
		int alignedIndex = -1;
		float best = Float.MAX_VALUE;
		float bestAligned = Float.MAX_VALUE;
		for (int i = first; i <= last; i++) {
			RoutePoint a = route.nodeAt(i - 1);
			RoutePoint b = route.nodeAt(i);
			// Zero-length segments have no direction and are skipped.
			if (a.distance == b.distance) {
				continue;
			}
			float d = fix.distanceToSegment(a, b);
			if (d < best) {
				best = d;
				index = i;
			}
			// Below walking speed the heading says nothing
			if (d < bestAligned && (!fix.isHighSpeed() || fix.angularDistance(a.bearingTo(b)) < 60)) {
				bestAligned = d;
				alignedIndex = i;
			}
		}
		// A match needs a segment within 50 m that is also within 60 degrees of the heading at
		// high speed. The merely nearest segment only places the position when nothing matches.
		boolean onRoute = bestAligned < 50;
		if (onRoute) {
			index = alignedIndex;
		}

		RoutePoint a = route.nodeAt(index - 1);
		RoutePoint b = route.nodeAt(index);
		nearest = fix.nearestPointOnSegment(a, b);
		distanceToRoute = fix.distanceTo(nearest);
		// A stray position does not move the place along the route while on it
		if (onRoute || state != 3) {
			// The cursor and progress move for every fix except a stray one while on the route.
			// Example: b at 1200 m and the nearest point 150 m before b give offset 150 and
			// progress 1050.
			cursor = index;
			offset = nearest.distanceTo(b);
			progress = b.distance - offset;
			route.remainingDistance = b.distance;
		}

		if (onRoute) {
			misses = 0;

			// The snapped position keeps the fix's speed, state and time, but takes the route's
			// bearing.
			GpsFix snapped = new GpsFix(nearest.lat, nearest.lon, a.normalizedBearingTo(b));
			snapped.speed = fix.speed;
			snapped.state = fix.state;
			snapped.count = fix.count;
			snapped.level = fix.level;
			snapped.timestamp = fix.timestamp;
			lastFix = snapped;

			int junction = 0;
			// Finds the first junction at or after the cursor, or the last junction when all lie
			// behind it.
			while (junction < route.junctionCount() - 1 && route.junctionIndexAt(junction) < cursor) {
				junction++;
			}
			if (junction != currentJunction) {
				int from = currentJunction;
				currentJunction = junction;
				// Announced only while already on the route. On first joining, the state is still
				// 2 here.
				if (state == 3) {
					Guidance.updateRouteState(from, junction);
				}
			}

			// Waypoints passed on the way
			if (route.itemCount() > 1 && route.itemSegmentAt(0).distance - progress < 30) {
				// A waypoint counts as passed within 30 m of it. The last item is never removed
				// here.
				Place p = route.itemAt(0);
				route.passedTimes.put(p, new Long(System.currentTimeMillis()));
				route.advancePast(p);
				Settings.waypoints = route.remainingItems();
				Lightpilot.saveSettings();
			}

			// Within 30 m of the end the route is finished. The return skips setState(3), so state
			// 5 stays.
			if (route.totalDistance - progress < 30) {
				Settings.waypoints = null;
				Lightpilot.saveSettings();
				setState(5);
				return;
			}

			setState(3);

			if (route.restrictions != null) {
				route.restrictions.checkDistance(progress);
			}
		}
		else if (state == 3 && ++misses >= 3) {
			// Three fixes in a row without a match while on the route mean off the route. misses
			// counts only in state 3 and any match resets it.
			setState(4);
			if (Settings.autoRecalculate && !paused && !isRerouting()) {
				// Reroutes without cancelRequests, so the map blocks and a running map completion
				// request are kept.
				reroute(route.getItems(), route.mode);
			}
		}
	}

	private void setState(int newState) {
		// Listeners hear only real changes. The guidance screen hears only states 3 to 5.
		if (state != newState) {
			state = newState;
			Guidance.onStateChanged(newState);
			if (newState >= 3) {
				((GuidanceScreen)Lightpilot.getScreen(4)).handleEvent(newState);
			}
		}
	}

	/**
	 * Receives the route of a route or reroute request.
	 */
	public synchronized void sendPacket(ServerRequest sr, int type, Object data) {
		// Only replies of the current request are taken. Type 6 also resets the itinerary and
		// opens the guidance; type 7 only dismisses an info dialog.
		if (sr == request && (type == 6 || type == 7)) {
			Route old = route;
			// The new route is in place before the old one is released.
			route = (Route)data;
			if (old != null) {
				old.release();
			}
			// Starts on the first segment, which needs a route of at least two nodes. follow
			// corrects these values on the next matching fix.
			cursor = 1;
			offset = route.nodeAt(1).distance;
			progress = 0;
			currentJunction = 0;
			nearest = route.nodeAt(0);
			// Until the route is joined, the distance to the route is the distance to its start.
			distanceToRoute = Lightpilot.gpsReceiver.position.distanceTo(nearest);
			misses = 0;

			Settings.waypoints = route.remainingItems();
			Settings.waypointMode = (byte)route.mode;
			Lightpilot.saveSettings();

			// The traffic messages along the route, when the user wants them
			if (Settings.routeTraffic)
				ServerRequest.trafficRequest(new TrafficMessageSet(0, Settings.trafficFlags), null, 0, -1, this);
			// State 2 lets update start matching fixes. The traffic request is not kept, and its
			// reply is handled as type 10 below.
			setState(2);
			if (type == 6) {
				// the itinerary's stops are the new route's
				ItineraryPage.reset();
				paused = false;
				PositionTracker.resetAverages();
				Lightpilot.navigateTo(4, true);
			}
			else if (Lightpilot.isInfoDialogShown()) {
				Lightpilot.dismissDialog();
			}
		}
		else if (type == 10 && route != null)
			route.restrictions = (TrafficMessageSet)data;
	}

	/**
	 * Receives the failure of a request.
	 */
	public synchronized void send(ServerRequest sr, int type, int status, Object extra) {
		// Failures of map or traffic requests are ignored. A failed reroute keeps the current
		// route and state.
		if (sr == request) {
			if (state == 1) {
				setState(0);
			}
			Lightpilot.handleEvent(status, extra);
		}
	}

	public void sendCode(short code) {
	}

	/**
	 * Receives the first map block of a route reply.
	 * 
	 * @param block the block, or null when the reply has none
	 * @param index the index of the block
	 * @param count the number of blocks of the route
	 * @param kept the number of blocks at the end of the route that the old route had
	 * @param resent the number of blocks at the end that are sent again
	 */
	public synchronized void startMaps(MapLayer block, int index, int count, int kept, int resent) {
		// The blocks still missing from the old route are not wanted any more
		if (mapRequest != null) {
			mapRequest.cancel();
			mapRequest = null;
		}
		// Blocks kept from the old route are copied from its end to the end of the new array.
		// Example: old length 5, kept 2 and count 8 give maps[7] = old[4] and maps[6] = old[3].
		MapLayer[] old = maps;
		maps = new MapLayer[count];
		for (int i = 1; old != null && i <= kept && i <= old.length; i++) {
			maps[count - i] = old[old.length - i];
		}
		if (block != null) {
			maps[index] = block;
		}
		// Lets update ask again for every missing block of the new route.
		mapIndex = -1;
	}

	/**
	 * Receives a further map block.
	 */
	public synchronized void addMap(MapLayer block, int index, int kept, int resent) {
		// Needs startMaps to have sized maps for this route, with index below its count.
		maps[index] = block;
	}

	/**
	 * Returns the map blocks that overlap an area, followed by null.
	 */
	public MapLayer[] getMapLayers(GeoPoint position, BoundingBox area) {
		// maps is read once, so a startMaps running meanwhile cannot swap the array under the
		// loop. The extra slot means at least one null always ends the result.
		MapLayer[] blocks = maps;
		MapLayer[] result = new MapLayer[(blocks == null ? 0 : blocks.length) + 1];
		int n = 0;
		for (int i = 0; blocks != null && i < blocks.length; i++) {
			if (blocks[i] != null && blocks[i].bounds.intersects(area)) {
				result[n++] = blocks[i];
			}
		}
		return result;
	}

	public Route getRoute() {
		return route;
	}

	public boolean hasRoute() {
		// After arriving there is still a route, but this reports none.
		return route != null && state != 5;
	}

	public int getState() {
		return state;
	}

	public boolean isWalkingMode() {
		return route != null && route.isWalking();
	}

	/**
	 * Returns the route request in progress, whose data size the guidance shows.
	 */
	public ServerRequest getRouteRequest() {
		return request;
	}

	public GpsFix getLastFix() {
		return lastFix;
	}

	/**
	 * Returns the speed the drive goes at: that of the route segment the position is on, in km/h.
	 */
	public int getSpeed() {
		// Needs a route. The segment weight serves as its speed.
		return route.segmentAt(getSegmentIndex()).weight;
	}

	public int getCursor() {
		return cursor;
	}

	public int getOffset() {
		return offset;
	}

	public int getRouteProgress() {
		return progress;
	}

	public int getCurrentJunction() {
		return currentJunction;
	}

	/**
	 * Returns the index of the route segment the position is on.
	 */
	public int getSegmentIndex() {
		// A node's flags hold the index of its segment plus one.
		return route.nodeAt(cursor).flags - 1;
	}

	/**
	 * Returns the next route segment: the next turn or change of street.
	 */
	public RouteSegment getCurrentSegment() {
		// Clamped, so on the last segment it returns that segment again.
		return route.segmentAt(Math.min(route.nodeAt(cursor).flags, route.segmentCount() - 1));
	}

	public TurnInstruction getCurrentTurn() {
		return route.junctionAt(currentJunction);
	}

	/**
	 * Returns the turn after the next one, or null.
	 */
	public TurnInstruction getNextTurn() {
		return hasNextTurn() ? route.junctionAt(currentJunction + 1) : null;
	}

	public boolean hasNextTurn() {
		return currentJunction + 1 < route.junctionCount();
	}

	/**
	 * Returns the distance in metres from the next turn to the turn after it.
	 */
	public int getTurnSpacing() {
		// Needs hasNextTurn to be true.
		return route.junctionAt(currentJunction + 1).distance - route.junctionAt(currentJunction).distance;
	}

	/**
	 * Returns the distance in metres to the next turn, or to the route while not on it.
	 */
	public int getDistanceToNext() {
		// The turn distance is used only on the route or after arriving; otherwise this is the
		// distance to the nearest route point.
		if (state == 3 || state == 5) {
			return getCurrentTurn().distance - progress;
		}
		return distanceToRoute;
	}

	/**
	 * Returns the time in milliseconds to the next turn, as the route estimates it.
	 */
	public int getNextTurnTime() {
		// Converts seconds to milliseconds. The result is negative once the estimate is passed.
		return (getCurrentTurn().cumulativeTime - elapsedSeconds()) * 1000;
	}

	/**
	 * Returns the angle from the heading to the nearest point of the route.
	 */
	public int getAngleToRoute() {
		return lastFix.angleDelta(lastFix.bearingTo(nearest));
	}

	/**
	 * Returns the bearing of the route at the position.
	 */
	public int getDirection() {
		return route.bearingAfter(cursor - 1);
	}

	public String getStreetName() {
		return route.segmentAt(route.nodeAt(cursor).flags - 1).name;
	}

	/**
	 * Returns the road signs of the next segment once it is within their range.
	 */
	public String[] getSignLines() {
		RouteSegment next = getCurrentSegment();
		// The signs show once the start of the next segment is no farther away than its limit.
		return next.distance - progress <= next.limit ? next.signs : null;
	}

	public int getRemainingDistance() {
		return route.totalDistance - progress;
	}

	/**
	 * Returns the delay in seconds of the traffic messages ahead.
	 */
	public int getTrafficDelay() {
		return route.penaltyAt(cursor, offset);
	}

	/**
	 * Returns the time in seconds left to the destination, delays included.
	 */
	public int getTimeLeft() {
		return route.totalTime - elapsedSeconds() + getTrafficDelay();
	}

	/**
	 * Returns the distance in metres along the route to a waypoint.
	 * 
	 * @param index the index of the waypoint among the route items
	 */
	public int distanceAt(int index) {
		return route.pointSegmentAt(index).distance - progress;
	}

	/**
	 * Returns the time in seconds along the route to a waypoint.
	 * 
	 * @param index the index of the waypoint among the route items
	 */
	public int durationAt(int index) {
		return route.pointSegmentAt(index).cumulativeTime - elapsedSeconds();
	}

	/**
	 * Returns the time in seconds the route estimates from its start to the position.
	 */
	private int elapsedSeconds() {
		RouteSegment segment = route.segmentAt(route.nodeAt(cursor).flags - 1);
		// Adds the time spent so far in the current segment: progress minus segment.distance is
		// metres into it, and 36 * m / (10 * km/h) equals m / (km/h / 3.6) seconds. Example: 500 m
		// into a 50 km/h segment gives 36 s. A weight of 0 throws ArithmeticException.
		return segment.cumulativeTime + 36 * (progress - segment.distance) / (10 * segment.weight);
	}
}
