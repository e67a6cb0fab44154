/*
 * Holds a navigable route. read() parses a binary stream into an array of nodes, where a
 * RouteSegment or TurnInstruction starts each segment and plain RoutePoint objects follow with
 * delta-coded coordinates, then derives cumulative distances, times and road-sign ranges. Index
 * arrays map segments, junctions and destination items to positions in that node array, and the
 * accessors read through them. The destination vector is shared with the caller, and startIndex
 * marks how many of its items lie behind. buildInstructions turns the segments into a cached list
 * of RouteInstruction rows that paint draws, scrolling to the row that matches the navigator's
 * current junction.
 */
package se.pridatra.lp.route;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Locator;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.BoundingBox;
import se.pridatra.lp.util.CsvTokenizer;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.Place;
import se.pridatra.lp.util.PoiCategory;
import se.pridatra.lp.util.ScreenUtil;
import se.pridatra.lp.util.StringIo;
import se.pridatra.lp.util.TrafficMessage;
import se.pridatra.lp.util.TrafficMessageSet;
import se.pridatra.lp.util.Waypoint;

/**
 * The route to follow for a set of places, read from a stream. A list of
 * coordinates describes the route, and traffic restrictions can be
 * associated with ranges of nodes along the route.
 */
public class Route {
    // Header infos
    public String name = null;
    public String description = null;
    public RoutePoint[] nodes = null;
    /**
     * Node index of the first node of each segment, indexed by segment number and filled by
     * read().
     */
    private int[] segmentStarts = null;
    /**
     * Node index of each TurnInstruction in route order; plain segments have no entry here.
     */
    private int[] junctionIndexes = null;
    /**
     * Node index at which each destination item is reached, indexed by position in items, so
     * entries below the startIndex used at read time stay zero.
     */
    private int[] linkIndexes = null;
    // Instructions
    private Vector instructions = null;
    private int totalHeight = 0;
    private int layoutWidth = 0;
    private int viewHeight = 0;
    /**
     * Segment number of the highlighted row; buildInstructions sets -1, which matches no segment,
     * so the next paint sees a change and scrolls to the current row.
     */
    private int highlightIndex = 0;
    /**
     * Row index the scroll position was last moved to, changed only through adjustScroll.
     */
    private int selectedIndex = 0;
    // Meta-information
    public BoundingBox bounds = null;
    /**
     * Mode code; 7 is treated as walking by isWalking and buildInstructions.
     */
    public int mode = 0;
    public int vehicleType = 0;
    public int totalTime = 0;
    public int totalDistance = 0;
    public int remainingDistance = 0;
    /**
     * Entries before startIndex count as already passed, and advancePast moves startIndex forward.
     */
    private Vector items = null;
    private int startIndex = 0;
    public PoiCategory guide = null;
    public boolean finished = false;
    public TrafficMessageSet restrictions = null;
    public boolean dirty = false;
    public Hashtable passedTimes;
    public Hashtable missedTimes;
    public int lastIndex = -1;

    /**
     * Keeps the destinations vector itself, so changes made by the caller or through getItems are
     * seen here; null time tables are replaced by empty ones so reset() can clear them.
     */
    public Route(Vector destinations, int mode, int start, Hashtable passedTimes,
            Hashtable missedTimes) {
        this.mode = mode;
        items = destinations;
        startIndex = start;
        this.passedTimes = passedTimes != null ? passedTimes : new Hashtable();
        this.missedTimes = missedTimes != null ? missedTimes : new Hashtable();
    }

    /**
     * Parses in stream order: header, then for each segment its start point, attributes and
     * delta-coded follow points, then the bounding box and the finished flag. Any count or index
     * that would fall outside the arrays raises IOException, and the point total must match
     * exactly. TurnInstruction reads its own extra fields from the same stream, so the order of
     * reads here must stay exactly as it is.
     */
    public void read(DataInputStream in, StringIo strings)
            throws IOException {
        vehicleType = in.readByte();
        name = strings.readByteString(in);
        description = strings.readShortString(in);
        byte itemCount = in.readByte();
        short junctionCount = in.readShort();
        short segCount = in.readShort();
        int pointCount = in.readInt();
        // Negative counts or an empty route are rejected before any array is sized from them.
        if (itemCount < 0 || junctionCount < 0 || segCount <= 0
                || pointCount <= 0) {
            throw new IOException("Malformed route data");
        }
        RouteSegment segment;
        short segmentPoints;
        int lastX, lastY;
        int currentNode = 0;
        int currentJunction = 0;
        // Item numbering continues from startIndex, which is why linkIndexes is sized to include
        // the already passed items.
        int currentItem = startIndex;
        linkIndexes = new int[itemCount + startIndex];
        junctionIndexes = new int[junctionCount];
        segmentStarts = new int[segCount];
        nodes = new RoutePoint[pointCount];
        ServerRequest.bytesRead += 10;
        String nextStreets = null;
        for (short s = 0; s < segCount; s++) {
            int x = in.readInt();
            int y = in.readInt();
            String name = strings.readByteString(in);
            int kind = in.readByte();
            int weight = in.readByte() * 2;
            int level = in.readByte() * 2;
            // The turn code is read unsigned, unlike the signed bytes around it.
            int turn = in.read();
            String street = strings.readByteString(in);
            nextStreets = strings.readByteString(in);
            int linkIndex = in.readByte();
            // Weight and level arrive halved and are doubled above; two doubled levels are
            // remapped: raw -1 gives -2 and becomes -1, raw 2 gives 4 and becomes 5.
            if (level == -2) {
                level = -1;
            } else if (level == 4) {
                level = 5;
            }
            String[] signs = null;
            // A sign pair is built when either string is non-null, so one of its slots may still
            // be null.
            if (street != null || nextStreets != null) {
                signs = new String[2];
                signs[0] = street;
                signs[1] = nextStreets;
            }
            Place destination = null;
            // The item counter before this segment's own link is what the segment receives as its
            // segIdx.
            int startNode = currentItem;
            // A non-negative linkIndex means this segment reaches item linkIndex counted from
            // startIndex; its node index is recorded and the item counter advances.
            if (linkIndex >= 0) {
                if (linkIndex + startIndex >= items.size()
                        || currentItem >= linkIndexes.length) {
                    throw new IOException("Malformed route data");
                }
                destination = (Place) items.elementAt(linkIndex + startIndex);
                linkIndexes[currentItem] = currentNode;
                currentItem++;
            }
            // Checked before the store; a turn segment also needs a free slot in junctionIndexes.
            if (currentNode >= nodes.length
                    || (turn != 52 && currentJunction >= junctionIndexes.length)) {
                throw new IOException("Malformed route data");
            }
            // Turn code 52 marks a plain segment; any other code builds a TurnInstruction and
            // registers its node in junctionIndexes.
            if (turn == 52) {
                segment = new RouteSegment(x, y, name, kind, weight, level,
                        signs, s, currentJunction, startNode, destination);
                // index is the last item reached so far, or startIndex - 1 before the first link.
                segment.index = currentItem - 1;
            } else {
                segment = new TurnInstruction(x, y, name, kind, weight, level,
                        signs, s, currentJunction, startNode, destination, turn,
                        strings, in);
                junctionIndexes[currentJunction] = currentNode;
                currentJunction++;
                segment.index = currentItem - 1;
            }
            nodes[currentNode] = segment;
            segmentStarts[s] = currentNode;
            currentNode++;
            // Follow points are deltas from the previous point, starting at the segment's own x
            // and y; example: start 1000 with deltas 5 and -3 gives 1005 then 1002.
            segmentPoints = in.readShort();
            lastX = x;
            lastY = y;
            for (int p = 0; p < segmentPoints; p++) {
                x = lastX + readVarInt(in);
                y = lastY + readVarInt(in);
                lastX = x;
                lastY = y;
                if (currentNode >= nodes.length) {
                    throw new IOException("Malformed route data");
                }
                nodes[currentNode] = new RoutePoint(x, y, s + 1);
                currentNode++;
            }
            // Adds a fixed amount per segment to the shared byte counter, then reports progress as
            // segments done out of segCount.
            ServerRequest.bytesRead += 15;
            Lightpilot.updateProgress(s + 1, segCount);
        }
        // Every node slot must be filled, which the distance loop and the accessors rely on.
        if (currentNode != pointCount) {
            throw new IOException("Malformed route data");
        }
        int nwX = in.readInt();
        int nwY = in.readInt();
        int seX = in.readInt();
        int seY = in.readInt();
        bounds = new BoundingBox(nwX, nwY, seX, seY);
        // Compute cumulative distances and estimated times
        int dist = 0;
        GeoPoint prev = nodes[0];
        // Each node's distance is the running sum of straight-line distances from node 0; node 0
        // itself is not assigned here.
        for (int j = 1; j < pointCount; j++) {
            RoutePoint cur = nodes[j];
            dist += prev.distanceTo(cur);
            cur.distance = dist;
            prev = cur;
        }
        totalDistance = remainingDistance = dist;
        // Each segment start's cumulativeTime sums, over earlier segments, length * 36 / (10 *
        // weight); example: a preceding segment 1000 long with weight 50 adds 36000 / 500 = 72.
        // Weight is never zero because RouteSegment turns 0 into 1, and integer division truncates
        // each step.
        int seconds = 0;
        segment = (RouteSegment) nodes[segmentStarts[0]];
        for (int j = 1; j < segCount; j++) {
            RouteSegment cur = (RouteSegment) nodes[segmentStarts[j]];
            // Add the previous segment's time
            seconds += 36 * (cur.distance - segment.distance)
                    / (10 * segment.weight);
            cur.cumulativeTime = seconds;
            segment = cur;
            // Set the road signs for preceding plain segments within range
            if (cur.signs != null) {
                RouteSegment prevSeg;
                for (int s = j - 1; s >= 0; s--) {
                    prevSeg = segmentAt(s);
                    if ((prevSeg instanceof TurnInstruction)
                            || prevSeg.signs != null) {
                        break;
                    }
                    int range = 2000 - (cur.distance - prevSeg.distance);
                    if (range <= 0) {
                        break;
                    }
                    prevSeg.setSigns(cur.signs, range);
                }
            }
        }
        // Each step adds the segment before, so totalTime ends at the start of the last segment.
        totalTime = seconds;
        finished = in.readBoolean();
        ServerRequest.bytesRead += 17;
    }

    /**
     * If the low bit of the first signed byte is 0, the value is that byte shifted right by one,
     * e.g. 6 gives 3 and -4 gives -2. If it is 1, the byte without that bit, shifted left 7, is
     * combined with the next unsigned byte, e.g. 3 then 16 gives 256 | 16 = 272, and -3 then 16
     * gives -496.
     */
    public static int readVarInt(DataInputStream in) throws IOException {
        int val = in.readByte();
        if ((val & 1) == 1) {
            ServerRequest.bytesRead += 2;
            int val2 = in.read();
            val = ((val & ~1) << 7) | val2;
        } else {
            ServerRequest.bytesRead++;
            val = val >> 1;
        }
        return val;
    }

    /**
     * Last entry of the whole vector regardless of startIndex; an empty vector makes elementAt
     * throw.
     */
    public Place lastItem() {
        return (Place) items.elementAt(items.size() - 1);
    }

    /**
     * Searches only the remaining items with equals, whereas contains below also checks passed
     * ones.
     */
    public boolean containsItem(Place p) {
        for (int i = startIndex, l = items.size(); i < l; i++) {
            if (((Place) items.elementAt(i)).equals(p)) {
                return true;
            }
        }
        return false;
    }

    public boolean contains(Place p) {
        return items.contains(p);
    }

    public int itemCount() {
        return items.size() - startIndex;
    }

    /**
     * i counts from the first remaining item.
     */
    public Place itemAt(int i) {
        return (Place) items.elementAt(i + startIndex);
    }

    /**
     * Returns a new vector, so changing it leaves the route's items untouched.
     */
    public Vector remainingItems() {
        Vector remaining = new Vector();
        for (int i = startIndex, l = items.size(); i < l; i++) {
            remaining.addElement(items.elementAt(i));
        }
        return remaining;
    }

    /**
     * Returns the shared vector itself, passed items included.
     */
    public Vector getItems() {
        return items;
    }

    /**
     * Advances only when p is the same object as the first remaining item; an equal but distinct
     * place, or a later one, leaves startIndex as is.
     */
    public void advancePast(Place p) {
        if (itemAt(0) == p) {
            startIndex++;
        }
    }

    public boolean isWalking() {
        return mode == 7;
    }

    public int nodeCount() {
        return nodes.length;
    }

    public RoutePoint nodeAt(int i) {
        return nodes[i];
    }

    public int segmentCount() {
        return segmentStarts.length;
    }

    public RouteSegment segmentAt(int i) {
        return (RouteSegment) nodes[segmentStarts[i]];
    }

    public int junctionCount() {
        return junctionIndexes.length;
    }

    public TurnInstruction junctionAt(int i) {
        return (TurnInstruction) nodes[junctionIndexes[i]];
    }

    public TurnInstruction lastJunction() {
        return (TurnInstruction) nodes[junctionIndexes[junctionIndexes.length - 1]];
    }

    /**
     * Takes a junction number and returns the node index of that junction.
     */
    public int junctionIndexAt(int node) {
        return junctionIndexes[node];
    }

    /**
     * Returns the number of the segment whose first node is the given junction's node, or -1 if
     * none matches; linear in the segment count.
     */
    public int segmentIndexOf(int node) {
        int result = -1;
        for (int j = 0; j < segmentStarts.length; j++) {
            if (segmentStarts[j] == junctionIndexes[node]) {
                result = j;
                break;
            }
        }
        return result;
    }

    public int nodeTypeAt(int node) {
        return nodes[node].flags;
    }

    /**
     * Uses the node's flags as a segment number and returns that segment's junctionIndex field.
     */
    public int segmentSpeedAt(int node) {
        return segmentAt(nodes[node].flags).junctionIndex;
    }

    public int getMode() {
        return mode;
    }

    /**
     * i counts from the first remaining item, while pointSegmentAt and pointIndex take a position
     * in the whole items list.
     */
    public RouteSegment itemSegmentAt(int i) {
        return (RouteSegment) nodes[linkIndexes[startIndex + i]];
    }

    public RouteSegment pointSegmentAt(int i) {
        return (RouteSegment) nodes[linkIndexes[i]];
    }

    public int pointIndex(int i) {
        return linkIndexes[i];
    }

    public int pointIndexFrom(int i) {
        return linkIndexes[startIndex + i];
    }

    public int bearingAt(int junction) {
        // Find the third next point, or the second next if that is less than
        // 20m away, or the next, in order to provide a bearing compensated for
        // turns after intersections
        int start = junctionIndexAt(junction);
        int nodeCount = nodes.length;
        GeoPoint o = nodes[start];
        // Example: if the point two ahead lies 12 from the junction, the bearing aims three points
        // ahead; if only the next point is within 20, it aims two ahead; the last node gives 0.
        if ((start + 3 < nodeCount)
                && (o.distanceTo(nodes[start + 2]) < 20)) {
            return nodes[start].bearingTo(nodes[start + 3]);
        } else if ((start + 2 < nodeCount)
                && (o.distanceTo(nodes[start + 1]) < 20)) {
            return o.bearingTo(nodes[start + 2]);
        } else if (start + 1 < nodeCount) {
            return o.bearingTo(nodes[start + 1]);
        } else {
            return 0;
        }
    }

    public int bearingAfter(int start) {
        // Find the third next point, or the second next if that is less than
        // 20m away, or the next, in order to provide a bearing compensated for
        // turns after intersections
        int nodeCount = nodes.length;
        GeoPoint o = nodes[start];
        // A null node, such as one cleared by release, gives 0 instead of throwing.
        if (o == null) {
            return 0;
        } else if ((start + 3 < nodeCount)
                && (o.distanceTo(nodes[start + 2]) < 20)) {
            return o.bearingTo(nodes[start + 3]);
        } else if ((start + 2 < nodeCount)
                && (o.distanceTo(nodes[start + 1]) < 20)) {
            return o.bearingTo(nodes[start + 2]);
        } else if (start + 1 < nodeCount) {
            return o.bearingTo(nodes[start + 1]);
        } else {
            return 0;
        }
    }

    public boolean hasRestrictions() {
        return ((restrictions != null) && (restrictions.size() > 0));
    }

    public TrafficMessage restrictionText() {
        return (restrictions != null) ? restrictions.nearestWarning : null;
    }

    /**
     * Restriction ranges hold node indexes in startTime and endTime and a penalty in kind: a range
     * still ahead adds its full kind, a range around the node adds a share scaled by distance, and
     * a range already passed adds nothing.
     */
    public int penaltyAt(int node, int distance) {
        int penalty = 0;
        if (restrictions != null) {
            for (Waypoint warn : restrictions.segments) {
                if (node <= warn.startTime) {
                    penalty += warn.kind;
                } else if (node <= warn.endTime) {
                    int startDist = nodes[warn.startTime].distance;
                    int endDist = nodes[warn.endTime].distance;
                    // Example: kind 100, range distances 1000 to 2000, node at 1600 and distance
                    // 100 give a position of 1500 and add 100 * 500 / 1000 = 50.
                    int dist = nodes[node].distance - distance;
                    // Scale linearly within the range
                    penalty += warn.kind * (endDist - dist)
                            / (endDist - startDist);
                }
            }
        }
        return penalty;
    }

    /**
     * Resets and drops every node and clears the references; afterwards the node, segment and
     * junction accessors throw NullPointerException, so the route must not be used again.
     */
    public void release() {
        if (nodes != null) {
            for (int i = 0; i < nodes.length; i++) {
                if (nodes[i] != null) {
                    nodes[i].reset();
                    nodes[i] = null;
                }
            }
        }
        nodes = null;
        segmentStarts = null;
        junctionIndexes = null;
        bounds = null;
        items = null;
        guide = null;
        restrictions = null;
    }

    /**
     * Maps a mode code to its French display label; any other code gives "Unknown".
     */
    public static String modeName(int mode) {
        switch (mode) {
            case 0:
                return "Le plus rapide";
            case 1:
                return "Le plus simple";
            case 2:
                return "Le plus court";
            case 3:
                return "Sans autoroute";
            case 4:
                return "Pr\u00e9f\u00e9rer l'autoroute";
            case 5:
                return "\u00c9viter l'autoroute";
            case 7:
                return "Pi\u00e9ton";
            case 8:
                return "Sans p\u00e9ages (Stockholm)";
            case -1:
                return "Mode boussole";
            case 9:
                return "Eviter les incidents de la route/circulation";
            default:
                return "Unknown";
        }
    }

    /**
     * Picks a French prompt for the mode and puts the destination text into its %1 placeholder;
     * modes 8 and -1 and unlisted codes return "Unknown" without filling.
     */
    public static String instructionText(int mode, String to) {
        String message = null;
        switch (mode) {
            case 0:
                message = "Calculer l'itin\u00e9raire le plus rapide pour aller \u00e0 %1";
                break;
            case 1:
                message = "Calculer l'itin\u00e9raire le plus simple pour aller \u00e0 %1";
                break;
            case 2:
                message = "Calculer l'itin\u00e9raire le plus court pour aller \u00e0 %1";
                break;
            case 3:
                message = "Calculer l'itin\u00e9raire pour aller \u00e0 %1 (sans autoroute)";
                break;
            case 4:
                message = "Calculer l'itin\u00e9raire pour aller \u00e0 %1 (pr\u00e9f\u00e9rer l'autoroute)";
                break;
            case 5:
                message = "Calculer l'itin\u00e9raire pour aller \u00e0 %1 (\u00e9viter l'autoroute)";
                break;
            case 7:
                message = "Calculer l'itin\u00e9raire pi\u00e9ton pour aller \u00e0 %1";
                break;
            case 9:
                message = "Calculer l'itin\u00e9raire pour aller \u00e0 %1 en \u00e9vitant les incidents de la route/circulation";
                break;
            default:
                return "Unknown";
        }
        return ScreenUtil.fillPlaceholder(message, to);
    }

    /**
     * Adds startIndex and the restriction set's hash to the identity hash, so the value changes as
     * items are passed.
     */
    public int hashCode() {
        return super.hashCode()
                + (hasRestrictions() ? restrictions.hashCode() : 0) + startIndex;
    }

    public int getStartIndex() {
        return startIndex;
    }

    /**
     * Returns to the first item and empties both time tables, which may be the ones the caller
     * passed in.
     */
    public void reset() {
        startIndex = 0;
        passedTimes.clear();
        missedTimes.clear();
    }

    /**
     * Builds rows once per width: an opening row from the first junction, rows for later
     * TurnInstructions and street-name changes on segments between the first and last, then an
     * arrival row at the last junction. Each row's offsetY is the sum of the heights above it.
     * Needs at least one junction.
     */
    public Vector buildInstructions(int width) {
        if ((instructions == null) || (layoutWidth != width)) {
            // Set before any row is created, since each RouteInstruction lays out its text with
            // Route.getLayoutWidth.
            layoutWidth = width;
            instructions = new Vector();
            boolean walking = mode == 7;
            TurnInstruction turn = junctionAt(0);
            // The first junction's turn type picks the opening row: 28 uses its own instruction
            // text, 40 and 48 build a heading and street sentence, any other uses its description.
            if (turn.getTurnType() == 28) {
                instructions.addElement(new RouteInstruction(this, null,
                        turn.getInstructionText(), null, turn, null, 0));
            } else if ((turn.getTurnType() == 40)
                    || (turn.getTurnType() == 48)) {
                StringBuffer text = new StringBuffer();
                String street = turn.name;
                if ((street == null) || (street.equals(""))) {
                    street = "route";
                }
                text.append(ScreenUtil.fillPlaceholders(walking ? "Marchez"
                        + " %1 sur %2" : "Naviguer %1 sur %2", ScreenUtil
                                .compassPoint(bearingAt(0)), street));
                text.append(".");
                String detail = null;
                // A distance detail to the next junction is added only when there are more than
                // two junctions.
                if (junctionCount() > 2) {
                    int dist = junctionAt(1).distance - turn.distance;
                    detail = ScreenUtil.fillPlaceholder((walking ? "Avancer"
                            + " %1" : "Conduire %1"), ScreenUtil
                                    .formatDistance(dist))
                            + ".";
                }
                instructions.addElement(new RouteInstruction(this, null, text
                        .toString(), detail, null, null, 0));
            } else {
                StringBuffer text = new StringBuffer();
                text.append(turn.getDescription());
                String detail = null;
                if (junctionCount() > 2) {
                    detail = turn.getDistanceText(this);
                }
                instructions.addElement(new RouteInstruction(this, null, text
                        .toString(), detail, turn, null, 0));
            }
            Vector prevNames = new Vector();
            for (int i = 1; i < segmentCount() - 1; i++) {
                RouteSegment segment = segmentAt(i);
                if (segment instanceof TurnInstruction) {
                    turn = (TurnInstruction) segment;
                    StringBuffer text = new StringBuffer();
                    // Turn type 44 gets a row with title and distance detail but no description.
                    if (turn.getTurnType() != 44) {
                        text.append(turn.getDescription());
                    }
                    String title = ScreenUtil
                            .formatDistance(turn.distance)
                            + ":";
                    String detail = turn.getDistanceText(this);
                    instructions.addElement(new RouteInstruction(this, title,
                            text.toString(), detail, turn, turn.signs, i));
                    // A turn's names, split on '/', become the set the next street-name change is
                    // compared with.
                    CsvTokenizer tokens = new CsvTokenizer(turn.name, '/');
                    prevNames = new Vector();
                    while (tokens.hasMoreTokens()) {
                        prevNames.addElement(tokens.nextToken().trim());
                    }
                } else {
                    // Unnamed segments and those named "ramp" in any letter case never get a row.
                    if ((segment.name == null) || (segment.name.equals(""))
                            || (segment.name.toLowerCase().equals("ramp"))) {
                        continue;
                    }
                    CsvTokenizer tokens = new CsvTokenizer(segment.name, '/');
                    Vector names = new Vector();
                    boolean isNew = true;
                    while (tokens.hasMoreTokens()) {
                        String name = tokens.nextToken().trim();
                        // A change counts only if none of the segment's names is in the previous
                        // set; example: previous {A, B} and "B / C" gives no row, while "C / D"
                        // gives a row and becomes the new set.
                        isNew = isNew && !prevNames.contains(name);
                        names.addElement(name);
                    }
                    if (isNew) {
                        prevNames = names;
                        String title = ScreenUtil.formatDistance(segment
                                .distance)
                                + ":";
                        String text = ScreenUtil.fillPlaceholder(("Le nom de "
                                + "rue devient %1."), segment.name);
                        instructions.addElement(new RouteInstruction(this,
                                title, text, null, null, null, i));
                    }
                }
            }
            String title = ScreenUtil.formatDistance(lastJunction().distance)
                    + ":";
            String message = "Vous \u00e9tes arriv\u00e9.";
            instructions.addElement(new RouteInstruction(this, title, message,
                    null, lastJunction(), null, segmentCount() - 1));
            totalHeight = 0;
            for (int i = 0; i < instructions.size(); i++) {
                RouteInstruction ri = (RouteInstruction) instructions
                        .elementAt(i);
                ri.offsetY = totalHeight;
                totalHeight += ri.height;
            }
            highlightIndex = -1;
        }
        return instructions;
    }

    /**
     * Steps the selection back one row at a time until a step changes the scroll position or the
     * first row is reached, so selectedIndex can move several rows; returns the resulting scroll.
     */
    public int previousInstruction(int scroll) {
        // Go to previous instruction which changes the scroll position, if any
        int result = scroll;
        while ((selectedIndex > 0)
                && ((result = adjustScroll(scroll, selectedIndex - 1)) == scroll)) {
        }
        return result;
    }

    /**
     * Moves forward exactly one row if there is one, even when the scroll position stays the same.
     */
    public int nextInstruction(int scroll) {
        if (selectedIndex < instructions.size() - 1) {
            scroll = adjustScroll(scroll, selectedIndex + 1);
        }
        return scroll;
    }

    /**
     * Puts the row's top at the top of the view, clamped so the view stops at the list's end;
     * example: total 500, view 200 and a row at 400 give 300. Selecting the already selected row
     * leaves scroll unchanged.
     */
    private int adjustScroll(int scroll, int newIndex) {
        if (selectedIndex != newIndex) {
            selectedIndex = newIndex;
            RouteInstruction instruction = (RouteInstruction) instructions
                    .elementAt(newIndex);
            scroll = Math.min(totalHeight - viewHeight, instruction.offsetY);
        }
        return scroll;
    }

    /**
     * Returns the new scroll position and the total list height. Navigator state 3 targets the
     * segment of the current junction, state 5 the last segment, and any other state leaves the
     * highlight as it was.
     */
    public int[] paint(Graphics g, int scroll, int x, int y, int w, int h) {
        buildInstructions(w);
        viewHeight = h;
        Locator loc = Lightpilot.navigator;
        int pos = loc.getCurrentJunction();
        int navState = loc.getState();
        int nextIndex = -1;
        if (navState == 3) {
            nextIndex = segmentIndexOf(pos);
        } else if (navState == 5) {
            nextIndex = segmentCount() - 1;
        }
        // Scrolling is forced only when the target differs from the current highlight, so manual
        // scrolling is kept until the navigator moves on.
        if (nextIndex != highlightIndex) {
            if (navState == 5) {
                highlightIndex = nextIndex;
                scroll = adjustScroll(scroll, instructions.size() - 1);
            } else if (navState == 3) {
                RouteInstruction instr;
                highlightIndex = segmentIndexOf(pos);
                // nextIndex is reused as the row count; the first row whose segment number matches
                // the highlight is scrolled to.
                nextIndex = instructions.size();
                for (int j = 0; j < nextIndex; j++) {
                    instr = (RouteInstruction) instructions.elementAt(j);
                    if (instr.instructionIndex == highlightIndex) {
                        scroll = adjustScroll(scroll, j);
                        break;
                    }
                }
            }
        }
        int offsetY = y - scroll;
        RouteInstruction instruction;
        int j = 0, l = instructions.size();
        // Rows ending at or above 0 are skipped, drawing stops once a row ends below y + h, and
        // the last row is drawn without a separator.
        while (j < l) {
            instruction = (RouteInstruction) instructions.elementAt(j);
            int height = instruction.height;
            if ((offsetY + height) > 0) {
                instruction.paint(g, offsetY,
                        instruction.instructionIndex == highlightIndex,
                        j != (l - 1));
            }
            offsetY += height;
            if (offsetY > (y + h)) {
                break;
            }
            j++;
        }
        return new int[] {
                scroll, totalHeight
        };
    }

    /**
     * Package-level access for RouteInstruction, which sizes its text and sign blocks from this
     * width.
     */
    static int getLayoutWidth(Route r) {
        return r.layoutWidth;
    }
}
