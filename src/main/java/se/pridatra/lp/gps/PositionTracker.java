/*
 * Keeps the current position and feeds it to the rest of the app. A driver chosen from
 * Settings.gpsUrl, or a DriveThread that simulates travel along the navigator's route, hands fixes
 * to update. update fills gaps by dead reckoning along the route, keeps speed statistics, records
 * the trip into Settings and into a list of Track polylines, persists the position now and then,
 * and passes it to Lightpilot.deliverPosition. The fix state steers each step: 1 triggers
 * interpolation or holding the old position, 0 and 4 count toward statistics, 3 comes from the
 * simulation, and 2 marks a loaded or held position. Trip statistics, the open run and the tracks
 * are static, shared by all instances, and are cleared by reset(boolean), clearSession and
 * resetAverages. writeTracks serializes the tracks.
 */
package se.pridatra.lp.gps;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Locator;
import se.pridatra.lp.Settings;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.route.RoutePoint;
import se.pridatra.lp.route.RouteSegment;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.ScreenUtil;
import se.pridatra.lp.util.GpsFix;

public class PositionTracker {
    /**
     * Active source chosen by selectDriver; until that runs, every driver-backed call returns its
     * default or does nothing.
     */
    public GpsDriver driver = null;

    /**
     * Created once by selectDriver and kept across driver changes; stop and reset act on it as
     * well as on driver.
     */
    protected GpsDriver fallbackDriver = null;

    /**
     * update sets 3 on a navigating fix and setCellPosition sets 2; isTracking treats 0 and 1 as
     * not tracking.
     */
    public int state = 0;
    /**
     * Never null after construction, because initPosition assigns a value on both of its paths.
     */
    public GpsFix position = null;
    /**
     * Time of the last persisted position; it throttles writeSetting(2, ...) to once per 20
     * seconds.
     */
    private long lastPostTime = 0;
    public long lastUpdateTime = 0;
    /**
     * Time of the previous update call, from which update measures the dead-reckoning interval.
     */
    public long lastPositionTime = 0;
    protected boolean stopped = false;
    /**
     * Consecutive updates with state 1; a state-0 fix clears it, and hasValidFix reads it.
     */
    private int offlineCount = 0;
    protected Thread driveThread = null;

    /**
     * Session statistics, restarted by resetAverages; getAverageSpeed divides speedSum by
     * sampleCount.
     */
    public static int topSpeed = 0;
    private static long speedSum = 0;
    private static int sampleCount = 0;
    private static long sessionStartTime = 0;

    /**
     * Points of the current straight run, with its anchor at index 0. At most 100 are held, and
     * update commits the run before index 100 would be written.
     */
    private static GeoPoint recentPoints[] = new GeoPoint[100];
    private static int recentCount = 0;
    /**
     * Set by pauseRecording so that the first accepted fix after a pause opens a new track.
     */
    private static boolean turnPending = false;
    public static boolean enabled = false;
    /**
     * Time of the last night-mode check, which limits updateNightMode to one computation per
     * minute.
     */
    public long lastCheckTime = 0;
    /**
     * Recorded Track polylines; addTrackPoint extends the last element.
     */
    private static Vector tracks = new Vector();

    public PositionTracker() {
        initPosition();
    }

    /**
     * Creates the fallback handler once, then picks the driver. A null gpsUrl or the internal
     * address selects LocationGpsDriver, and any other URL selects BluetoothGpsSource.
     */
    public void selectDriver() throws Exception {
        if (fallbackDriver == null) {
            fallbackDriver = new CommGpsHandler(this);
        }

        String gpsAddr = Settings.gpsUrl;
        if (gpsAddr == null || GpsDriver.internalAddress.equals(gpsAddr)) {
            driver = new LocationGpsDriver(this);
        } else {
            driver = new BluetoothGpsSource(this);
        }

        if (driver == null) {
            driver = new BluetoothGpsSource(this);
        }

        if (driver == null) {
            driver = new LocationGpsDriver(this);
        }
    }

    /**
     * Restores the position saved under setting 2. If reading or parsing throws, a fixed default
     * position with state 2 is used instead. lastPostTime is set only on success, so with the
     * default the first live state-0 fix is persisted at once.
     */
    protected void initPosition() {
        try {
            position = new GpsFix(Lightpilot.readSetting(2));
            lastPostTime = System.currentTimeMillis();
        } catch (Exception ignored) {
            position = new GpsFix(48.85686F, 2.34115F, 0);
            position.state = 2;
        }
    }

    public boolean runSearch() {
        return driver == null ? false : driver.runSearch();
    }

    public void connectTo(Object source) {
        if (driver != null) {
            driver.connect(source);
        }
    }

    /**
     * Stops both drivers, then wakes any thread waiting on this tracker and the simulation
     * thread's timed wait, so a pending 500 ms pause ends early.
     */
    public void stop() {
        if (driver != null) {
            driver.stop();
        }
        if (fallbackDriver != null) {
            fallbackDriver.stop();
        }

        stopped = true;
        synchronized (this) {
            notify();
        }

        if (driveThread != null) {
            synchronized (driveThread) {
                driveThread.notify();
            }
        }
    }

    /**
     * True while the simulation runs or when the position state is 2 or 1. States 0, 3 and 4
     * without a running simulation give false.
     */
    public boolean hasFix() {
        if ((driveThread != null && isDriveThreadRunning()) ||
            position.state == 2) {
            return true;
        }
        return position.state == 1;
    }

    /**
     * Acts only when the position state is 2 or 1, or when a simulation already runs. The old
     * thread is told to stop before the new one is built, and the new one starts itself in its
     * constructor.
     */
    public void startDriveThread() {
        boolean shouldStart = (position.state == 2) || isDriveThreadRunning();
        if (shouldStart || position.state == 1) {
            if (driveThread != null) {
                ((DriveThread) driveThread).reset(false);
            }
            driveThread = new DriveThread();
        }
    }

    /**
     * Simulates driving along the current route, delivering a position every 500 ms.
     */
    private class DriveThread extends Thread {
        private Route route = null;
        private boolean running = false;
        /**
         * The segment being driven runs from nodeIndex - 1 to nodeIndex, so nodeIndex is kept at 1
         * or more.
         */
        private int nodeIndex = 0;
        /**
         * Distance still to go to node nodeIndex; a negative value after a step moves the thread
         * on to later nodes.
         */
        private float remaining = 0.0f;

        /**
         * Snapshots the navigator's route, cursor and offset, then calls start, so deliveries
         * begin as soon as the object exists.
         */
        DriveThread() {
            Locator navigator = Lightpilot.navigator;
            route = navigator.getRoute();
            nodeIndex = navigator.getCursor();
            if (nodeIndex == 0) {
                nodeIndex = 1;
            }
            running = true;
            remaining = navigator.getOffset();
            start();
        }

        /**
         * Clearing the route makes the next tick republish the held position with state 2 and end
         * the loop. With keepRunning false, the loop also stops at its next check.
         */
        public void reset(boolean keepRunning) {
            route = null;
            if (!keepRunning) {
                running = false;
            }
        }

        public boolean isRunning() {
            return running;
        }

        public void run() {
            while (running) {
                int interval = 500;
                try {
                    Route currentRoute = route;
                    long now;
                    if (currentRoute != null) {
                        int speed = Lightpilot.navigator.getSpeed();
                        // Distance covered in one interval: interval * 10 * speed / 36 / 1000. A
                        // speed of 36 at 500 ms gives 5.0.
                        float step = interval * 10.0f * speed / 36.0f / 1000.0f;
                        GpsFix fix = null;
                        remaining -= step;
                        int segmentLength;
                        // Passes every node the step overshoots and adds each new segment's length
                        // to remaining. segmentLength ends as the length of the segment now being
                        // driven.
                        while (true) {
                            segmentLength = currentRoute.nodeAt(nodeIndex).distance - currentRoute.nodeAt(nodeIndex - 1).distance;
                            if (!(remaining < 0.0f)) {
                                break;
                            }
                            nodeIndex++;
                            if (nodeIndex != currentRoute.nodeCount()) {
                                remaining += currentRoute.nodeAt(nodeIndex).distance - currentRoute.nodeAt(nodeIndex - 1).distance;
                                continue;
                            }
                            // End of route reached: stay on the last node
                            GeoPoint before = currentRoute.nodeAt(nodeIndex - 2);
                            // The route needs at least two nodes here. The heading comes from the
                            // last segment, and dropping the route makes the next tick end the
                            // simulation.
                            GeoPoint last = currentRoute.nodeAt(nodeIndex - 1);
                            fix = new GpsFix();
                            fix.lon = last.lon;
                            fix.lat = last.lat;
                            fix.speed = 0;
                            fix.heading = before.normalizedBearingTo(last);
                            fix.state = 3;
                            currentRoute = null;
                            route = null;
                            break;
                        }
                        if (currentRoute != null) {
                            // Guards the division below when two consecutive nodes have the same
                            // distance.
                            if (segmentLength == 0) {
                                segmentLength = 1;
                            }
                            // remaining is the distance left to node to, so a segment of length
                            // 100 with 25 left gives fraction 0.75.
                            float fraction = (segmentLength - remaining) / segmentLength;
                            GeoPoint from = currentRoute.nodeAt(nodeIndex - 1);
                            GeoPoint to = currentRoute.nodeAt(nodeIndex);
                            fix = new GpsFix();
                            fix.lat = from.lat + (to.lat - from.lat) * fraction;
                            fix.lon = from.lon + (to.lon - from.lon) * fraction;
                            fix.heading = from.normalizedBearingTo(to);
                            // The fix carries ten times the navigator's speed.
                            fix.speed = 10 * speed;
                            fix.state = 3;
                        }
                        now = System.currentTimeMillis();
                        updatePosition(fix);
                    } else {
                        // With no route, the held position is republished with state 2 and the
                        // loop ends after this tick.
                        now = System.currentTimeMillis();
                        position.state = 2;
                        position.timestamp = now;
                        updatePosition(position);
                        running = false;
                    }
                    if (running) {
                        try {
                            // Waits only for what is left of the 500 ms after the delivery, which
                            // keeps ticks on a steady period. A notify on this thread, as stop
                            // sends, ends the wait early.
                            long delay = now + interval - System.currentTimeMillis();
                            if (delay > 0) {
                                synchronized (this) {
                                    wait(delay);
                                }
                            }
                        } catch (InterruptedException e) {
                        }
                    }
                } catch (NullPointerException e) {
                    // A null in the route or navigator is handled like a changed route: the fields
                    // are rebuilt from the navigator as in the constructor, and the thread retries
                    // after one second.
                    Lightpilot.logMessage("Reset drivethread");
                    Locator navigator = Lightpilot.navigator;
                    route = navigator.getRoute();
                    nodeIndex = navigator.getCursor();
                    if (nodeIndex == 0) {
                        nodeIndex = 1;
                    }
                    running = true;
                    remaining = navigator.getOffset();
                    try {
                        synchronized (this) {
                            wait(1000);
                        }
                    } catch (Exception ignored) {
                    }
                } catch (Throwable e) {
                    // Any other failure drops the route, so the next tick publishes the held
                    // position and the loop ends.
                    Lightpilot.logError("Drivethread", e);
                    route = null;
                }
            }
            // On exit the position is left with state 2, for which hasFix is true and
            // startDriveThread may start a new run.
            running = false;
            route = null;
            position.state = 2;
        }
    }

    public boolean isDriveThreadRunning() {
        return driveThread != null && ((DriveThread) driveThread).isRunning();
    }

    /**
     * Lets the simulation finish after one last delivery of the held position.
     */
    public void stopDriveThread() {
        if (driveThread != null) {
            ((DriveThread) driveThread).reset(true);
        }
    }

    /**
     * Returns -1 when no samples have been counted; otherwise the integer mean, so a sum of 1000
     * over 3 samples gives 333.
     */
    public static int getAverageSpeed() {
        if (sampleCount == 0) {
            return -1;
        }
        return (int) (speedSum / sampleCount);
    }

    /**
     * Counts from Settings.startTime to the trip end, or to now while the trip is open. Any
     * non-zero result is raised by one, so 4500 ms reports 5.
     */
    public static int getElapsedSeconds() {
        int elapsed = (int) (((Settings.tripEndTime == 0 ? System.currentTimeMillis() : Settings.tripEndTime) - Settings.startTime) / 1000);
        return elapsed == 0 ? 0 : elapsed + 1;
    }

    public static int getSecondsSinceStart() {
        return (int) ((System.currentTimeMillis() - sessionStartTime) / 1000);
    }

    /**
     * tripDistance is kept multiplied by 36 and is divided back here. The straight distance across
     * the still-open run is then added: tripDistance 3600 plus an open run of 20 gives 120.
     */
    public static int getTotalDistance() {
        int dist = Settings.tripDistance / 36;
        if (recentCount > 1) {
            dist += recentPoints[0].distanceTo(recentPoints[recentCount - 1]);
        }
        return dist;
    }

    /**
     * Starts a new trip. Recording is switched on whatever the argument, which only sets
     * Settings.dirty. Zero start coordinates make update take the next accepted fix as the trip
     * start, and the trip average is seeded with the current speed when the current fix is
     * navigating.
     */
    public static void reset(boolean recording) {
        Settings.dirty = recording;
        Settings.recording = true;
        Settings.tripPaused = false;
        Settings.tripStartLat = 0;
        Settings.tripStartLon = 0;
        Settings.tripMaxSpeed = 0;
        Settings.noFixCount = 0;
        Settings.weakFixCount = 0;
        Settings.tripDistance = 0;
        recentCount = 0;

        clearTracks();

        Settings.startTime = System.currentTimeMillis();
        Settings.tripEndTime = 0;

        GpsFix fix = Lightpilot.gpsReceiver.position;
        if (fix.isNavigating()) {
            Settings.tripSpeedCount = 1;
            Settings.tripSpeedSum = fix.speed;
        } else {
            Settings.tripSpeedCount = 0;
            Settings.tripSpeedSum = 0;
        }
    }

    /**
     * Sets the trip end: getElapsedSeconds then counts only to tripEndTime. With recording off,
     * update adds no more trip statistics or track points.
     */
    public static void markStart() {
        Settings.tripEndTime = System.currentTimeMillis();
        Settings.tripEndPoint = Lightpilot.gpsReceiver.position;
        Settings.recording = false;
    }

    /**
     * Only the first call of a pause acts. The open run's straight length is committed to
     * tripDistance, scaled by 36, and its last point is added to the current track. turnPending
     * makes the next accepted fix open a new track. While the trip is paused, update records
     * nothing.
     */
    public static void pauseRecording() {
        if (!Settings.tripPaused) {
            Settings.tripPaused = true;
            turnPending = true;
            if (recentCount > 0) {
                GeoPoint start = recentPoints[0];
                GeoPoint end = recentPoints[recentCount - 1];
                recentCount = 0;
                Settings.tripDistance += start.distanceTo(end) * 36;
                addTrackPoint(end, (byte) 3);
            }
        }
    }

    /**
     * Only clears the flag; turnPending, set when pausing, still splits the track at the next
     * accepted fix.
     */
    public static void resumeRecording() {
        Settings.tripPaused = false;
    }

    /**
     * Ends the trip without a successor: times and distance are zeroed, tripOdometer becomes -1
     * and the open run is emptied. The tracks stay until reset clears them.
     */
    public static void clearSession() {
        Settings.recording = false;
        Settings.tripPaused = false;
        Settings.startTime = 0;
        Settings.tripEndTime = 0;
        Settings.lastVersion = null;
        Settings.tripOdometer = -1;
        Settings.tripDistance = 0;
        recentCount = 0;
    }

    /**
     * Restarts session statistics, seeding the average with the current speed when the current fix
     * is navigating.
     */
    public static void resetAverages() {
        topSpeed = 0;
        sessionStartTime = System.currentTimeMillis();

        GpsFix fix = Lightpilot.gpsReceiver.position;
        if (fix.isNavigating()) {
            sampleCount = 1;
            speedSum = fix.speed;
        } else {
            sampleCount = 0;
            speedSum = 0;
        }
    }

    /**
     * The new position is saved with state 2 and then takes the state of the position it replaces,
     * so replacing a state-1 position still reports state 1. A failed write is logged, and the
     * in-memory change still stands.
     */
    public void setPosition(GpsFix newPosition, int newState) {
        byte oldState = position.state;
        newPosition.state = 2;
        position = newPosition;
        state = newState;

        try {
            Lightpilot.writeSetting(2, position.toBytes(), false);
        } catch (IOException ex) {
            Lightpilot.logError("setLastPostion", ex);
        }

        position.state = oldState;
    }

    public boolean isTracking() {
        return state != 0 && state != 1;
    }

    /**
     * Without a driver, runs update again on the current position, which republishes it through
     * deliverPosition.
     */
    public void refresh() {
        if (driver != null) {
            driver.requestDeliver();
        } else {
            update(position, null, null, false);
        }
    }

    /**
     * Lets the drivers drop a connection that has stopped delivering data.
     */
    public void reset() {
        if (driver != null) {
            driver.onReset();
        }
        if (fallbackDriver != null) {
            fallbackDriver.onReset();
        }
    }

    /**
     * State 2 counts as valid at once, and state 1 only after three or more consecutive no-fix
     * updates. Any other state is not valid.
     */
    public boolean hasValidFix() {
        byte state = position.state;
        if (state == 2) return true;
        if (state == 1) return offlineCount >= 3;
        return false;
    }

    /**
     * Dead reckoning: interpolate position along route between GPS fixes.
     */
    private GpsFix interpolatePosition(long elapsed) {
        Locator navigator = Lightpilot.navigator;
        // Returns null unless the navigator state is 3, and the caller then keeps the old
        // position.
        if (navigator.getState() != 3) return null;

        Route route = navigator.getRoute();
        int nodeCursor = navigator.getCursor();
        int distLeft = navigator.getOffset();
        RoutePoint node = route.nodeAt(nodeCursor);

        RouteSegment segment = route.segmentAt(node.flags);
        boolean onCurrentSegment = false;

        // Dead reckoning applies when the previous route segment has kind 1, or when the current
        // one has kind 1 and distLeft + segment.distance - node.distance is under 70.
        if (node.flags > 0) {
            RouteSegment prevSegment = route.segmentAt(node.flags - 1);
            if (prevSegment.kind == 1) {
                onCurrentSegment = true;
            }
        }
        if (!onCurrentSegment && segment.kind == 1) {
            int segmentLen = distLeft + segment.distance;
            if (segmentLen - node.distance < 70) {
                onCurrentSegment = true;
            }
        }

        if (onCurrentSegment) {
            int numNodes = route.nodeCount();
            // Speed is floored at 700 so that a slow or stopped last fix still moves the estimate.
            // With elapsed 1000 ms at 700, it advances 1000 * 700 / 36000 = 19 after truncation.
            int speed = Math.max(position.speed, 700);

            distLeft -= (int) (elapsed * speed / 36000);

            // Moves on through nodes the distance overshoots. At the last node the remainder is
            // clamped to 0, so the estimate stops at the route's end.
            while (distLeft < 0 && nodeCursor < numNodes - 1) {
                nodeCursor++;
                int prevDist = node.distance;
                node = route.nodeAt(nodeCursor);
                distLeft += node.distance - prevDist;
            }

            if (distLeft < 0) {
                distLeft = 0;
            }

            RoutePoint startNode = route.nodeAt(nodeCursor - 1);
            int segLen = node.distance - startNode.distance;
            if (segLen == 0) {
                segLen = 1;
            }
            // Integer percent along the segment, so a length of 200 with 50 left gives 75, and the
            // estimate moves in whole-percent steps.
            int pct = 100 * (segLen - distLeft) / segLen;

            GpsFix interpolated = new GpsFix();
            interpolated.lat = startNode.lat + (node.lat - startNode.lat) * pct / 100;
            interpolated.lon = startNode.lon + (node.lon - startNode.lon) * pct / 100;
            interpolated.heading = startNode.normalizedBearingTo(node);
            // Keeps the last real speed rather than the 700 floor, and marks the result with state
            // 4.
            interpolated.speed = position.speed;
            interpolated.state = 4;
            return interpolated;
        }

        return null;
    }

    /**
     * Main GPS update handler. Distributes positions, handles recording and track logging.
     */
    protected void update(GpsFix update, String time, String date, boolean newerQueued) {
        // Read before update may be replaced, so statistics use the incoming fix's speed even when
        // an interpolated fix is published.
        int fixSpeed = update.speed;
        long now = System.currentTimeMillis();

        // Trip quality counters: state 1 adds a no-fix, and a state-0 fix with a count of 100 or
        // more adds a weak fix.
        if (Settings.recording) {
            if (update.state == 1) {
                Settings.noFixCount++;
            } else if (update.state == 0 && update.count >= 100) {
                Settings.weakFixCount++;
            }
        }

        if (update.isNavigating()) {
            state = 3;
        }

        // An update with state 1 is first replaced by a dead-reckoned state-4 fix, if
        // interpolatePosition gives one for the time since the previous update.
        if (update.state == 1) {
            GpsFix filled = interpolatePosition(now - lastPositionTime);
            if (filled != null) {
                filled.updateTimestamp();
                update = filled;
            }
        }

        // Must come after the interpolation, which measures elapsed time from the previous value.
        lastPositionTime = now;

        // With still no fix, the held position is republished marked as state 1, which changes the
        // stored position object in place.
        if (update.state == 1) {
            offlineCount++;
            update = position;
            update.state = 1;
        } else if (update.state == 0) {
            offlineCount = 0;
        }

        // Only state 0 or 4 fixes with a speed from 0 to 299999 count, and only when they are new
        // objects, so a held position is never counted again.
        if ((update.state == 0 || update.state == 4)
            && fixSpeed >= 0 && fixSpeed < 300000 && update != position) {
            
            topSpeed = Math.max(fixSpeed, topSpeed);
            speedSum += fixSpeed;
            sampleCount++;

            if (Settings.recording && !Settings.tripPaused) {
                Settings.tripMaxSpeed = Math.max(fixSpeed, Settings.tripMaxSpeed);
                Settings.tripSpeedSum += fixSpeed;
                Settings.tripSpeedCount++;

                // Track recording only uses fixes whose count is under 100.
                if (update.count < 100) {
                    // Zero start coordinates, as left by reset, make this fix the trip start and
                    // the anchor of a new track.
                    if (Settings.tripStartLat == 0 && Settings.tripStartLon == 0) {
                        Settings.tripStartLat = update.getLatE5();
                        Settings.tripStartLon = update.getLonE5();
                        recentPoints[0] = update;
                        recentCount = 1;
                        addTrackPoint(update, (byte) 3);
                    } else {
                        // After a pause the run restarts at this fix. addTrackPoint with kind 2
                        // closes the previous track and opens a new one.
                        if (turnPending) {
                            turnPending = false;
                            recentPoints[0] = update;
                            recentCount = 1;
                            addTrackPoint(update, (byte) 2);
                        } else if (recentPoints[recentCount - 1].distanceTo(update) > 5) {
                            GeoPoint anchor = recentPoints[0];
                            boolean newSegment = false;

                            for (int i = 1; i < recentCount; i++) {
                                float dev = recentPoints[i].distanceToSegment(anchor, update);
                                if (dev > 15 || recentCount == 100) {
                                    newSegment = true;
                                    break;
                                }
                            }

                            if (newSegment) {
                                GeoPoint endOfTrack = recentPoints[recentCount - 1];
                                int segDist = anchor.distanceTo(endOfTrack);
                                // Commits the anchor-to-end distance plus 15, scaled by 36; an end
                                // 120 from the anchor adds 4860.
                                Settings.tripDistance += (segDist + 15) * 36;

                                // position is still the previous fix at this point. If it had
                                // state 1 or a count over 100, the end point closes the current
                                // track and this fix opens a new one. Otherwise the end point
                                // becomes a vertex and anchors the next run.
                                if (position.state == 1 || position.count > 100) {
                                    addTrackPoint(endOfTrack, (byte) 3);
                                    addTrackPoint(update, (byte) 2);
                                    recentPoints[0] = update;
                                } else {
                                    addTrackPoint(endOfTrack, (byte) 3);
                                    recentPoints[0] = endOfTrack;
                                }
                                recentCount = 1;
                            }

                            // After a commit recentCount is 1, so the fix lands at index 1. In the
                            // gap case the fix is also the anchor at index 0.
                            recentPoints[recentCount] = update;
                            recentCount++;
                        }
                    }
                }
            }

            // Live fixes are persisted at most every 20 s. With lastPostTime at 0 the first one is
            // written, and the next only after 20000 ms have passed.
            if (update.state == 0) {
                lastUpdateTime = now;
                if (now > lastPostTime + 20000) {
                    lastPostTime = now;
                    try {
                        Lightpilot.writeSetting(2, update.toBytes(), false);
                    } catch (IOException ex) {
                        Lightpilot.logError("parseString", ex);
                    }
                }
            }
        }

        // Night mode needs the time and date strings, so only updates that carry a date check it.
        if (date != null) {
            updateNightMode(update, time, date);
        }

        position = update;

        // Keeps the driver's own last fix in step with the state the tracker settled on, such as 1
        // or 4.
        if (driver != null && driver.lastFix != null) {
            driver.lastFix.state = position.state;
        }

        // When a newer update is already queued, this one is stored but not delivered.
        if (!newerQueued) {
            Lightpilot.deliverPosition(update);
        }
    }

    /**
     * Checks at most once a minute, and only with autoNightColours on. The check time is set
     * before computing, so a failed check also waits a minute. A changed result switches the
     * palette and saves settings; parse errors are caught and printed.
     */
    public void updateNightMode(GpsFix fix, String time, String date) {
        boolean shouldUpdate = Settings.autoNightColours;
        try {
            long now = System.currentTimeMillis();
            if (shouldUpdate && (now - lastCheckTime) > 60000) {
                lastCheckTime = now;
                boolean nightTime = isNightTime(fix, time, date);
                if (Settings.nightColours != nightTime) {
                    Settings.nightColours = nightTime;
                    Settings.refreshPalette();
                    Lightpilot.saveSettings();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads time as hhmmss and date as ddmm from their first characters. A day angle gives the
     * equation of time and the declination, and from these and the latitude comes the hour angle
     * for the fixed zenith term. That yields sunrise and sunset in seconds of the day. Night is
     * any time before sunrise or after sunset.
     */
    private static boolean isNightTime(GeoPoint position, String time, String date) {
        int hour = Integer.parseInt(time.substring(0, 2));
        int minute = Integer.parseInt(time.substring(2, 4));
        int second = Integer.parseInt(time.substring(4, 6));
        int dayOfMonth = Integer.parseInt(date.substring(0, 2));
        int month = Integer.parseInt(date.substring(2, 4));

        float lon = -position.lon;
        float lat = ScreenUtil.degToRad(position.lat);

        // Days before each month in a 365-day year, indexed by month - 1.
        int DAYS_BEFORE_MONTH[] =
            { 0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334 };

        float theta = 0.017214207f * (DAYS_BEFORE_MONTH[month - 1] + dayOfMonth - 1 + (hour - 12) / 24.0f);

        float zenith = -0.01453808f;

        float sin_theta = ScreenUtil.sinRadians(theta);
        float cos_theta = ScreenUtil.cosRadians(theta);
        float sin_2theta = ScreenUtil.sinRadians(2 * theta);
        float cos_2theta = ScreenUtil.cosRadians(2 * theta);
        float sin_3theta = ScreenUtil.sinRadians(3 * theta);
        float cos_3theta = ScreenUtil.cosRadians(3 * theta);
        float eqn = 229.18f * (0.000075f + 0.001868f * cos_theta - 0.032077f * sin_theta - 0.014615f * cos_2theta - 0.040849f * sin_2theta);
        float dec = 0.006918f - 0.399912f * cos_theta + 0.070257f * sin_theta - 0.006758f * cos_2theta + 0.000907f * sin_2theta - 0.002697f * cos_3theta + 0.00148f * sin_3theta;

        float ha = ScreenUtil.radToDeg((float) ScreenUtil.acosApprox(zenith / (ScreenUtil.cosRadians(lat) * ScreenUtil.cosRadians(dec)) - ScreenUtil.tanRadians(lat) * ScreenUtil.tanRadians(dec)));

        // Minutes from a 720-minute midday, shifted by 4 per degree of longitude and by the
        // equation of time, then multiplied by 60 to get seconds.
        int sunrise = (int) (60 * (720 + 4 * (lon - ha) - eqn));
        int sunset = (int) (60 * (720 + 4 * (lon + ha) - eqn));

        int seconds = second + minute * 60 + hour * 3600;
        return seconds < sunrise || seconds > sunset;
    }

    /**
     * Used by the simulation: with no time or date the night check is skipped, and the fix is
     * always delivered.
     */
    protected void updatePosition(GpsFix update) {
        update(update, null, null, false);
    }

    public void sendNow() {
        if (driver != null) {
            driver.requestDeliver();
        }
    }

    /**
     * Kind 0 restamps the last track as 0 and extends it, and kind 3 extends it unchanged. Any
     * other kind, or an empty list, stamps the old last track with the kind and starts a new track
     * with kind 0. This is why a kind-2 point after a pause marks the closed track as 2.
     */
    private static void addTrackPoint(GeoPoint p, byte kind) {
        Track track = null;

        if (tracks.size() > 0) {
            track = (Track) tracks.elementAt(tracks.size() - 1);
        }

        if (kind == 0 && track != null) {
            track.kind = kind;
        } else if (kind == 3 && track != null) {
            // Continue the current track
        } else {
            if (track != null) {
                track.kind = kind;
            }
            track = new Track();
            tracks.addElement(track);
        }
        track.addElement(new float[] {p.lat, p.lon});
    }

    private static void clearTracks() {
        tracks = null;
        tracks = new Vector();
    }

    /**
     * Writes tracks to DataOutputStream with delta encoding:
     * the first point of each track as ints, the following ones as short deltas.
     */
    public void writeTracks(DataOutputStream out, GeoPoint p) throws IOException {
        // While the trip is paused, the given point is appended with kind 0 to the last track if
        // it differs from that track's last point. This changes the recorded tracks, so each call
        // with a new point adds one.
        if (tracks.size() > 0) {
            Track track = (Track) tracks.elementAt(tracks.size() - 1);
            float[] lastPoint = (float[]) track.elementAt(track.size() - 1);
            if (Settings.tripPaused &&
                (p.lat != lastPoint[0] || p.lon != lastPoint[1])) {
                addTrackPoint(p, (byte) 0);
            }
        }

        // Layout: a short with the track count, then for each track a kind byte, a short point
        // count and the points.
        int numTracks = tracks.size();
        out.writeShort(numTracks);

        for (int t = 0; t < numTracks; t++) {
            Track track = (Track) tracks.elementAt(t);
            int numPoints = track.size();
            int prevLatE5 = 0;
            int prevLonE5 = 0;
            out.writeByte(track.kind);
            out.writeShort(numPoints);

            for (int i = 0; i < numPoints; i++) {
                float[] coords = (float[]) track.elementAt(i);
                // Coordinates are scaled by 100000 to ints. The first point of a track is written
                // as a full int (its delta from 0), and later ones as short deltas, so 1.5 then
                // 1.25 writes 150000, then -25000. writeShort keeps the low 16 bits, so each delta
                // has to lie within -32768..32767.
                int latE5 = (int) (coords[0] * 100000.0f);
                int lonE5 = (int) (coords[1] * 100000.0f);

                if (i == 0) {
                    out.writeInt(latE5 - prevLatE5);
                    out.writeInt(lonE5 - prevLonE5);
                } else {
                    out.writeShort(latE5 - prevLatE5);
                    out.writeShort(lonE5 - prevLonE5);
                }

                prevLatE5 = latE5;
                prevLonE5 = lonE5;
            }
        }
    }

    public String getDriverName() {
        return driver == null ? null : driver.sourceName;
    }

    public boolean isDriverReady() {
        return driver == null ? false : driver.isReady();
    }

    public void connect() throws Exception {
        if (driver != null) {
            driver.startProvider();
        }
    }

    public int getState() {
        return driver == null ? 0 : driver.fixMode;
    }

    public int getQuality() {
        return driver == null ? 0 : driver.getStatus();
    }

    /**
     * Accepted only while the position state is 2 or 1, never over a live fix. The cell position
     * inherits that state, the tracker state becomes 2, and the current canvas is repainted.
     */
    public void setCellPosition(GpsFix pos) {
        Lightpilot.logMessage("Cell position " + pos);
        byte previousState = position.state;
        if (previousState == 2 || previousState == 1) {
            pos.updateTimestamp();
            pos.state = previousState;
            state = 2;
            position = pos;
            Lightpilot.getCurrentCanvas().requestRepaint(false, false);
        }
    }
}
