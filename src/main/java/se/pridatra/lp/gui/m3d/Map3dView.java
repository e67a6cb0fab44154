/*
 * Renders a vector map in perspective for one GPS fix. renderMap derives a camera from the fix
 * heading, latitude and speed, then paints in layers: background, tile areas and lines, the route
 * with lane pictograms, a dotted link for walking routes, sorted route, place, traffic and
 * street-name items, and the vehicle marker last. Map points are turned into camera coordinates
 * against the axes built by updateCamera, clipped or clamped on depth, divided by depth and mapped
 * to pixels sized by setBounds. Camera state and the Point3D and ScreenPoint scratch objects are
 * fields that each projection overwrites, so updateCamera must run before any projection in a
 * frame. In world points, .y holds longitude scaled by cos(latitude), .z holds latitude and .x
 * holds height.
 */
package se.pridatra.lp.gui.m3d;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Locator;
import se.pridatra.lp.Palette;
import se.pridatra.lp.Settings;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.route.RoutePoint;
import se.pridatra.lp.route.RouteSegment;
import se.pridatra.lp.route.TurnInstruction;
import se.pridatra.lp.route.RouteGeometry;
import se.pridatra.lp.ui.VectorMapDisplay;
import se.pridatra.lp.util.BoundingBox;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.Place;
import se.pridatra.lp.util.TaggedPoint;
import se.pridatra.lp.util.ScreenUtil;
import se.pridatra.lp.util.ScreenPoint;
import se.pridatra.lp.util.GpsFix;
import se.pridatra.lp.util.PoiCategory;
import se.pridatra.lp.util.TrafficMessage;
import se.pridatra.lp.util.TrafficMessageSet;
import se.pridatra.lp.map.MapCallout;
import se.pridatra.lp.map.MapLayer;
import se.pridatra.lp.map.RoutePath;

/**
 * Map view drawn in perspective from a camera behind the vehicle.
 */
public class Map3dView extends VectorMapDisplay {

    /**
     * Cut-off of 750, compared both with route distance ahead of the current progress
     * (isWithinDistance) and with distanceTo results for places, traffic locations and nothing
     * else in this class.
     */
    private static final int VIEW_RADIUS = 15 * 50;

    /**
     * Copy of the current fix, reused every frame; the camera and all item tests read it.
     */
    private GeoPoint position = new GeoPoint();
    /**
     * Items and callout count from the last collectVisible call, kept after the frame is painted.
     */
    private Vector visibleItems = null;
    private int visibleCount = 0;

    /**
     * Colour most recently looked up from the palette; each paint step overwrites it before use.
     */
    private int colorValue = 0;

    /**
     * Factors for getVisibleTiles, multiplied by scale to give the corner offsets of the tile
     * query area; setBounds assigns them.
     */
    private float carWidth = 0.0f;
    private float carLength = 0.0f;
    private float frontOffset = 0.0f;
    private float rearOffset = 0.0f;


    /**
     * cos(latitude) of the current position; longitudes are multiplied by it so one unit east and
     * one unit north cover roughly the same ground distance.
     */
    private float aspectScale = 1.0f;
    /**
     * Fix heading converted to radians and kept non-negative.
     */
    private float headingRadians;
    /**
     * computeStep result times 80/110, in the same units as latitude; it sets camera height, look
     * distance and the tile query size.
     */
    private float scale;
    private float worldX;
    private float worldY;
    /**
     * Sine of tilt, recomputed each frame and public so other classes can read it.
     */
    public float sinTilt = 0;

    /**
     * Camera position and the ground point it looks at; headingVector only serves as the second
     * operand when building axisRight.
     */
    private Point3D cameraOrigin = new Point3D();
    private Point3D targetPoint = new Point3D();
    private Point3D headingVector = new Point3D();
    /**
     * Perspective factor used by scaleProject; setBounds replaces this initial value with 1.1.
     */
    private float zoom = 1.15f;
    /**
     * Half screen size in pixels and their ratio; toScreen scales both axes by halfHeight, so the
     * visible projected range is ±aspect sideways and ±1 vertically.
     */
    private float halfWidth;
    private float halfHeight;
    private float aspect;
    /**
     * Depth at or below which a camera-space point counts as not in front of the viewer.
     */
    private float nearClip;

    /**
     * cameraPitch is added to tilt to place the camera behind the position; tilt is the angle of
     * the view direction below horizontal.
     */
    private float cameraPitch;
    private float tilt = 0.69f;
    /**
     * Camera basis from updateCamera: toCameraSpace dots a world offset with axisRight, axisUp and
     * axisDepth to get the output .y, .z (depth) and .x.
     */
    private Point3D axisRight = new Point3D();
    private Point3D axisUp = new Point3D();
    private Point3D axisDepth = new Point3D();
    /**
     * Scratch points shared by the projection and clipping methods; their values only hold until
     * the next such call.
     */
    private Point3D cameraPosition = new Point3D();
    private Point3D segmentStart = new Point3D();
    private Point3D cameraTemp = new Point3D();
    private Point3D cameraTemp2 = new Point3D();
    private ScreenPoint startPoint = new ScreenPoint();
    private ScreenPoint endPoint = new ScreenPoint();
    private ScreenPoint projectedTemp = new ScreenPoint();

    /**
     * The latest three strip vertices in camera space, indexed by vertex number mod 3, with their
     * screen projections.
     */
    private Point3D[] triangleVertices = {
        new Point3D(), new Point3D(), new Point3D()
    };
    private ScreenPoint[] screenPoints = {
        new ScreenPoint(), new ScreenPoint(), new ScreenPoint()
    };


    /**
     * true when the vertex in that slot has depth greater than nearClip, that is, in front of the
     * near plane.
     */
    private boolean[] vertexBehind = new boolean[3];


    /**
     * Derives screen geometry from the new size: 240 by 320 gives halfWidth 120, halfHeight 160
     * and aspect 0.75. It also fixes zoom, nearClip and the tile-area factors, all of which
     * renderMap relies on.
     */
    public void setBounds(int x, int y, int w, int h) {
        super.setBounds(x, y, w, h);
        zoom = 1.1f;
        nearClip = 0.00002f;
        halfWidth = w / 2f;
        halfHeight = h / 2f;
        aspect = halfWidth / halfHeight;
        carWidth = 7;
        carLength = 5;
        frontOffset = 0.31f;
        rearOffset = 0.78f;
    }


    /**
     * North-up mode uses a fixed 0.0027; otherwise 0.001 plus 4e-7 per unit of speed, capped at
     * 0.0015. Speed 500 gives 0.0012, and any speed of 1250 or more gives the cap.
     */
    private float computeStep(float speed) {
        float baseStep;
        if (northUp) {
            baseStep = 0.0027f;
        } else {
            baseStep = 0.001f + (speed * 4.0E-7f);
            if (baseStep > 0.0015f) {
                baseStep = 0.0015f;
            }
        }
        return baseStep;
    }


    /**
     * Paints one frame for the fix in painter's order, so later layers cover earlier ones. stage
     * records the last step reached and is logged with any Throwable, which is not rethrown.
     */
    public void renderMap(Graphics g, GpsFix fix) {
        int stage = 0;
        try {
            position.copyFrom(fix);
            // Degrees to radians; a negative heading gets about 2π added, so -90 becomes about
            // 4.712.
            float headingRad = fix.heading * 0.017452778f;
            headingRadians = headingRad < 0.0 ? headingRad + 6.283f : headingRad;

            // At speed 0 outside north-up mode: 0.001 * 80 / 110 ≈ 0.000727.
            scale = computeStep(fix.speed) * 80 / 110.0f;
            aspectScale = ScreenUtil.cosAbsDegrees(position.lat);
            worldX = position.lon * aspectScale;
            worldY = position.lat;

            cameraPitch = 0.4f;
            // 3D mode looks 0.70 rad below horizontal; otherwise about π/2, straight down.
            tilt = Settings.map3d ? 0.70f : 1.570795f;
            sinTilt = ScreenUtil.sinRadians(tilt);
            centerLat = position.lat;
            centerLon = position.lon;

            stage = 1;
            // Must follow the scale, worldX/worldY and tilt assignments above, because the camera
            // axes are built from them and every later projection uses those axes.
            updateCamera();

            Locator locator = Lightpilot.navigator;
            Route route = locator.getRoute();
            boolean walking = locator.isWalkingMode();


            stage = 2;
            // The query area depends on headingRadians and scale set above.
            MapLayer[] tiles = getVisibleTiles();

            stage = 3;
            Vector items = new Vector();

            g.setColor(Palette.palette[136 + paletteOffset]);
            g.fillRect(0, 0, width, height);

            int actualCount = 0;
            // Stops at the first null entry, so the array from getVisibleTiles must end with a
            // null slot. A tile whose leading highlight shapes drew nothing is nulled and skipped
            // by the later passes, while actualCount still counts it.
            for (int i = 0; tiles[i] != null; i++) {
                tiles[i].decode();
                if (!paintBlockHighlight(g, tiles[i])) {
                    tiles[i] = null;
                }
                actualCount++;
            }

            stage = 4;
            for (int i = 0; i < actualCount; i++) {
                if (tiles[i] != null) {
                    paintBlockLines(g, tiles[i]);
                }
            }

            // Runs only after every tile's paintBlockLines pass, so the fills made here lie above
            // those of all tiles. It also queues street-name callouts as mode-5 items, which
            // collectVisible then extends.
            for (int i = 0; i < actualCount; i++) {
                if (tiles[i] != null) {
                    collectBlockItems(g, tiles[i], items, walking);
                }
            }

            stage = 5;
            if (route != null) {

                drawRoute(g, route, locator.getCursor());
            }

            stage = 6;
            // Walking routes get a dotted link from the vehicle to the segment returned by
            // itemSegmentAt(0).
            if (route != null && route.isWalking()) {
                paintBlockLinesSegment(g, route.itemSegmentAt(0));
            }


            // items already holds the callouts; collectVisible adds the rest, projects and sorts
            // them, and the returned count limits callout gating in paintItems.
            visibleCount = collectVisible(items);
            visibleItems = items;
            items = null;

            stage = 7;
            paintItems(g, visibleItems, visibleCount);


            stage = 8;
            // The vehicle is painted last so it stays on top.
            paintVehicle(g);

            stage = 9;
        } catch (Throwable z) {
            Lightpilot.logError("VM3dD.paintDisplay " + stage, z);
        }
    }

    /**
     * Collects route, POI and traffic items near the position for display
     * in sorted order. Returns the number of map callouts in front of the camera.
     */
    public int collectVisible(Vector output) {
        int progress = Lightpilot.navigator.getRouteProgress();
        Locator locator = Lightpilot.navigator;
        Route route = locator.getRoute();

        if (route != null) {
            int mode = locator.getState();
            boolean walking = locator.isWalkingMode();

            // States 2, 3 and 4 add upcoming segments and the last junction; state 5 adds only the
            // last junction; other states add no route entries.
            if (mode == 4 || mode == 3 || mode == 2) {
                int count = route.segmentCount();
                int cursor = locator.getSegmentIndex();
                // Looks at up to 7 segments from the cursor and never the final one; the loop ends
                // at the first one beyond VIEW_RADIUS ahead, so with progress 1000 a segment at
                // 1700 is kept and one at 1800 stops it.
                int limit = Math.min(cursor + 7, count - 1);
                boolean found = false;

                for (int i = cursor; i < limit; i++) {
                    RouteSegment item = route.segmentAt(i);
                    if (!isWithinDistance(progress, item)) {
                        break;
                    }

                    // Segments with a place become mode-1 items.
                    if (item.place != null) {
                        output.addElement(new SceneItem(1, item, null));
                        if (item.index >= route.getStartIndex()) {
                            found = true;
                        }
                    } else if (item instanceof TurnInstruction && !walking) {
                        if (!found) {

                        }
                    }
                }

                if (isWithinDistance(progress, route.lastJunction())) {
                    output.addElement(new SceneItem(0, route.lastJunction(), null));
                }
            } else if (mode == 5) {
                if (isWithinDistance(progress, route.lastJunction())) {
                    output.addElement(new SceneItem(0, route.lastJunction(), null));
                }
            }

            if (route.guide != null) {
                PoiCategory guide = route.guide;
                // Keyed by position, so guide places whose positions are equal keys share the
                // first item created and add nothing more.
                Hashtable seen = new Hashtable();
                for (int i = 0; i < guide.size(); i++) {
                    Place place = guide.getItem(i);
                    if (place.position.distanceTo(position) < VIEW_RADIUS) {
                        SceneItem item = (SceneItem) seen.get(place.position);
                        if (item == null) {
                            item = new SceneItem(3, place.position, place);
                            output.addElement(item);
                            seen.put(place.position, item);
                        }
                    }
                }
            }

            // Shared places are added without that de-duplication and, like everything in this
            // block, only when a route exists.
            if (Locator.poiCategory != null) {
                PoiCategory shared = Locator.poiCategory;
                for (int i = 0; i < shared.size(); i++) {
                    Place place = shared.getItem(i);
                    if (place.position.distanceTo(position) < VIEW_RADIUS) {
                        output.addElement(new SceneItem(3, place.position, place));
                    }
                }
            }

            TrafficMessageSet restrictions = route.restrictions;
            if (restrictions != null) {
                for (int i = 0; i < restrictions.size(); i++) {
                    TrafficMessage message = restrictions.getMessage(i);
                    TaggedPoint[] locations = message.locations;
                    if (locations == null) continue; // an area message has no points
                    for (int j = 0; j < locations.length; j++) {
                        if (locations[j].distanceTo(position) < VIEW_RADIUS) {
                            output.addElement(new SceneItem(4, locations[j], message));
                        }
                    }
                }
            }
        }


        // The vehicle's own depth is the reference for counting callouts below.
        toCameraSpace(position, cameraPosition);

        int size = output.size();
        float cameraZ = cameraPosition.z;
        int movingCount = 0;
        for (int i = 0; i < size; i++) {
            SceneItem item = (SceneItem) output.elementAt(i);
            // Writes each item's camera-space coordinates into the item itself, which is a
            // Point3D; callouts queued earlier in renderMap are projected here too.
            toCameraSpace(item.routePoint, item);

            // Counts mode-5 callouts whose depth exceeds the vehicle's, that is, farther along the
            // view direction.
            if (item.mode == 5 && item.z > cameraZ) {
                movingCount++;
            }
        }

        // The sorted order is the drawing order paintItems follows.
        ScreenUtil.sortVector(output, 0);
        return movingCount;
    }

    /**
     * True when the entry lies at most VIEW_RADIUS ahead of progress; entries already passed give
     * a negative difference and also count.
     */
    private boolean isWithinDistance(int progress, RoutePoint item) {
        return (item.distance - progress) <= VIEW_RADIUS;
    }

    /**
     * Draws 2-pixel dots 6 pixels apart from the vehicle toward the segment. Both ends are clipped
     * at the near plane, then clipped to the view rectangle after projection, so the unclamped
     * toScreen is enough.
     */
    private void paintBlockLinesSegment(Graphics g, RouteSegment segment) {
        g.setColor(Palette.palette[176]);
        toCameraSpace(position, cameraPosition);

        toCameraSpace(segment, segmentStart);

        // clipNear may move either endpoint onto the near plane, changing cameraPosition or
        // segmentStart in place.
        if (clipNear(cameraPosition, segmentStart)) {
            scaleProject(cameraPosition, cameraTemp);
            scaleProject(segmentStart, cameraTemp2);
            if (clipFrustum(cameraTemp, cameraTemp2)) {
                toScreen(cameraTemp, startPoint);
                toScreen(cameraTemp2, endPoint);

                int dy = endPoint.y - startPoint.y;
                int dx = endPoint.x - startPoint.x;
                // dx 30 and dy 40 give distance 50 and dots at steps 0, 6, ..., 48, nine in all.
                float distance = ScreenUtil.sqrtNewtonFloat(dy * dy + dx * dx, 12);

                // dotted line from the vehicle to the segment
                for (int step = 0; step < distance; step += 6) {
                    g.fillRect(startPoint.x + ScreenUtil.roundToInt(step * dx / distance),
                            startPoint.y + ScreenUtil.roundToInt(step * dy / distance),
                            2, 2);
                }
            }
        }
    }

    /**
     * projectPosition returns the shared projectedTemp point, read here before any other
     * projection.
     */
    private void paintVehicle(Graphics g) {
        ScreenPoint screen = projectPosition(position);
        Locator locator = Lightpilot.navigator;
        if (locator.isWalkingMode()) {
            ScreenUtil.drawCarMarker(g, -1, screen.x, screen.y, -1, true, false);
        } else {
            g.drawImage(ScreenUtil.getImage(Settings.map3d ? "/vehicle3d.png" : "/vehicle2d.png"), screen.x, screen.y, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    /**
     * Builds four corners around the position, rotated by heading, and asks the navigator for the
     * layers covering their bounding box. Longitude offsets are divided by aspectScale to undo the
     * cos(latitude) factor. With heading 0 the corners sit at latitude ±halfL, longitude
     * +halfW/aspectScale and at latitude ±offsetRear, longitude -offsetFront/aspectScale.
     */
    private MapLayer[] getVisibleTiles() {
        float sinHeading = ScreenUtil.sinRadians(headingRadians);
        float cosHeading = ScreenUtil.cosRadians(headingRadians);

        // Points are passed to the box as (latitude, longitude), the same order as the pairs in
        // path coordinate arrays.
        float centerX = position.lat;
        float centerY = position.lon;

        float halfW = scale * carWidth;
        float halfL = scale * carLength;
        float offsetFront = scale * frontOffset;
        float offsetRear = scale * rearOffset;

        BoundingBox bounds = new BoundingBox();

        bounds.extend(centerX + sinHeading * halfW - cosHeading * halfL,
                centerY + (cosHeading * halfW + sinHeading * halfL) / aspectScale);

        bounds.extend(centerX + sinHeading * halfW + cosHeading * halfL,
                centerY + (cosHeading * halfW - sinHeading * halfL) / aspectScale);

        bounds.extend(centerX - sinHeading * offsetFront - cosHeading * offsetRear,
                centerY + (-cosHeading * offsetFront + sinHeading * offsetRear) / aspectScale);

        bounds.extend(centerX - sinHeading * offsetFront + cosHeading * offsetRear,
                centerY + (-cosHeading * offsetFront - sinHeading * offsetRear) / aspectScale);

        return Lightpilot.navigator.getMapLayers(position, bounds);
    }

    /**
     * Picks the route nodes near the position, hands that range to RoutePath.drawRoute and then
     * paints lane pictograms over it.
     */
    private void drawRoute(Graphics g, Route route, int cursor) {
        colorValue = Palette.palette[140 + paletteOffset];
        if (g != null) {
            g.setColor(colorValue);
        }

        int endIndex = cursor;
        int startIndex = cursor;

        int i;
        // Forward from cursor up to and including the first node whose squared distance exceeds
        // 1,000,000 (distance 1000), or up to the last node.
        for (i = cursor; i < route.nodeCount(); i++) {
            RoutePoint item = route.nodeAt(i);
            endIndex = i;
            if (position.distanceSquaredTo(item) > 1000000.0f) {
                break;
            }
        }

        // Backward likewise to squared distance 2,500,000 (about 1581), a wider reach behind than
        // ahead.
        for (i = cursor; i >= 0; i--) {
            RoutePoint item = route.nodeAt(i);
            startIndex = i;
            if (position.distanceSquaredTo(item) > 2500000.0f) {
                break;
            }
        }

        RoutePath.drawRoute(route.nodes, startIndex, endIndex, 0.000018f, this, g);
        paintInlinePictogramsLegacy(g, route);
    }

    /**
     * In the active states, fills the first lane geometry of each nearby junction and outlines its
     * coords. Junctions are drawn from farthest to nearest so nearer ones end on top; exceptions
     * are logged and the frame goes on.
     */
    private void paintInlinePictogramsLegacy(Graphics g, Route route) {
        try {
            Locator locator = Lightpilot.navigator;
            int mode = locator.getState();
            int progress = Lightpilot.navigator.getRouteProgress();

            if (mode == 4 || mode == 3 || mode == 2) {
                int start = locator.getCurrentJunction();
                // At most four junctions from the current one, never the final junction, since the
                // loop stops before limit.
                int limit = Math.min(start + 4, route.junctionCount() - 1);
                int startSegmentIndex = route.getStartIndex();

                // A junction passed less than 50 ago stays drawn: progress 1040 against a junction
                // at 1000 gives 40, so start moves back one.
                if (start > 1) {
                    TurnInstruction previous = route.junctionAt(start - 1);
                    int distance = progress - previous.distance;
                    if (distance < 50) {
                        start--;
                    }
                }

                for (int i = limit - 1; i >= start; i--) {
                    TurnInstruction command = route.junctionAt(i);
                    // Junctions whose segmentIndex is past route.getStartIndex() are skipped.
                    if (command.segmentIndex > startSegmentIndex) {
                        continue;
                    }

                    if (isWithinDistance(progress, command) && command.lanes != null) {
                        int fillColor = Palette.palette[152 + paletteOffset];
                        g.setColor(fillColor);

                        // Only the first lane geometry is drawn.
                        RouteGeometry geo0 = (RouteGeometry) command.lanes.elementAt(0);
                        for (int j = 0; j < geo0.segments.length; j++) {
                            float[] coordinates = geo0.segments[j];
                            fillPolygon(g, coordinates, coordinates.length / 2);
                        }

                        int outlineColor = Palette.palette[153 + paletteOffset];
                        g.setColor(outlineColor);
                        drawPolyline(g, geo0.coords, geo0.coords.length / 2);
                    }
                }
            }
        } catch (Exception e) {
            Lightpilot.logErrorFlagged("drawInlinePictogram", e, false);
        }
    }

    /**
     * Fills the run of type-10 shape paths at the start of the object list, stopping at the first
     * object that is not one. Returns true only if some triangle was filled; renderMap drops tiles
     * for which it returns false.
     */
    private boolean paintBlockHighlight(Graphics g, MapLayer layer) {
        short count = layer.count;
        boolean drawn = false;

        for (int i = 0; i < count; i++) {
            Object item = layer.objects[i];
            if (!(item instanceof RoutePath)) {
                break;
            }

            RoutePath line = (RoutePath) item;
            if (line.type != 10 || !line.shape) {
                break;
            }

            float[] coordinates = line.points;
            colorValue = Palette.palette[135 + paletteOffset];
            if (g != null) {
                g.setColor(colorValue);
            }

            if (fillPolygon(g, coordinates, coordinates.length / 2)) {
                drawn = true;
            }
        }

        return drawn;
    }

    /**
     * Fills areas from object 1 on; object 0 is skipped whenever the layer is non-empty. Type-10
     * shapes are not filled here, and non-shape paths fill their outline array in the getEndSymbol
     * colour.
     */
    private void paintBlockLines(Graphics g, MapLayer layer) {
        short count = layer.count;

        for (int i = count > 0 ? 1 : 0; i < count; i++) {
            Object item = layer.objects[i];
            if (item instanceof RoutePath) {
                RoutePath path = (RoutePath) item;

                if (path.shape) {
                    if (path.type != 10) {
                        float[] coordinates = path.points;

                        colorValue = Palette.palette[path.getIconId() + paletteOffset];
                        g.setColor(colorValue);
                        fillPolygon(g, coordinates, coordinates.length / 2);
                    }
                } else {
                    float[] coordinates2 = path.outline;

                    colorValue = Palette.palette[path.getEndSymbol() + paletteOffset];
                    g.setColor(colorValue);
                    fillPolygon(g, coordinates2, coordinates2.length / 2);
                }
            }
        }
    }

    /**
     * Fills each non-shape path's points in the getLineSymbol colour and, when street names are
     * on, queues every other object as a MapCallout mode-5 item if it lies within 100 (walking) or
     * 200. Starts at object 1 like paintBlockLines.
     */
    private void collectBlockItems(Graphics g, MapLayer layer, Vector output, boolean walking) {
        short count = layer.count;
        int start = count > 0 ? 1 : 0;
        int maxDistance = walking ? 100 : 200;

        for (int i = start; i < count; i++) {
            Object item = layer.objects[i];
            if (item instanceof RoutePath) {
                RoutePath path = (RoutePath) item;
                float[] coordinates = path.points;

                if (!path.shape) {
                    colorValue = Palette.palette[path.getLineSymbol() + paletteOffset];
                    g.setColor(colorValue);
                    fillPolygon(g, coordinates, coordinates.length / 2);
                }
            } else if (Settings.streetNames) {
                MapCallout callout = (MapCallout) item;
                if (callout.distanceTo(position) < maxDistance) {
                    output.addElement(new SceneItem(5, callout, callout));
                }
            }
        }
    }

    /**
     * Draws a closed outline through count lat/lon pairs: the loop runs count+1 times and resets
     * index to 0 on the last pass, joining the last point to the first. Points use the clamped
     * projection and are not clipped at the near plane.
     */
    public void drawPolyline(Graphics g, float[] coordinates, int count) {
        int index = 0;
        ScreenPoint swap;
        ScreenPoint current = startPoint;
        ScreenPoint previous = endPoint;

        for (int i = 0; i <= count; i++) {
            if (i == count) {
                index = 0;
            }

            // Arguments are evaluated left to right, so the even index is read as latitude and the
            // odd one as longitude.
            toCameraSpaceXY(coordinates[index++], coordinates[index++], cameraPosition);
            scaleProjectClamped(cameraPosition, cameraTemp);
            toScreenClamped(cameraTemp, previous);

            // current holds the point from the previous pass and previous the one just projected;
            // the swap below reuses startPoint and endPoint instead of allocating.
            if (i > 0) {
                g.drawLine(current.x, current.y, previous.x, previous.y);
            }

            swap = current;
            current = previous;
            previous = swap;
        }
    }

    /**
     * Fills the coordinates as a triangle strip, clipping each triangle
     * against the near plane. Returns whether anything was drawn.
     */
    public boolean fillPolygon(Graphics g, float[] coordinates, int count) {
        boolean filled = false;
        int consecutiveOutside = 0;
        ScreenPoint previous = null;
        int index = 0;

        // Vertex i goes into slot i % 3, so from i = 2 on the three slots hold the strip's latest
        // triangle (vertices i-2, i-1, i).
        for (int i = 0; i < count; i++) {
            int slot = i % 3;

            ScreenPoint current = screenPoints[slot];
            Point3D vertex = triangleVertices[slot];

            toCameraSpaceXY(coordinates[index++], coordinates[index++], vertex);
            // Only vertices in front are projected; slots of the others keep stale screen points
            // that the clipping branches below overwrite.
            vertexBehind[slot] = vertex.z > nearClip;

            if (vertexBehind[slot]) {
                scaleProject(vertex, cameraTemp);
                toScreenClamped(cameraTemp, current);
            }

            if (i >= 2) {
                // mask counts vertices in front: 3 draws the triangle as it is, 0 draws nothing, 1
                // and 2 draw only the part in front of the near plane.
                int mask = (vertexBehind[0] ? 1 : 0) + (vertexBehind[1] ? 1 : 0) + (vertexBehind[2] ? 1 : 0);

                if (mask == 3) {
                    // consecutiveOutside counts successive all-front triangles whose newest point
                    // fails crossesEdge against the previous point; from the third such in a row
                    // they are skipped until the test passes again.
                    if (current.crossesEdge(previous)) {
                        consecutiveOutside = 0;
                    } else {
                        consecutiveOutside++;
                    }

                    if (consecutiveOutside < 3) {
                        g.fillTriangle(screenPoints[0].x, screenPoints[0].y, screenPoints[1].x, screenPoints[1].y, screenPoints[2].x, screenPoints[2].y);
                        filled = true;
                    }
                } else if (mask == 0) {
                    // A triangle wholly behind sets the counter to 3, so the next all-front
                    // triangle is drawn only if crossesEdge passes.
                    consecutiveOutside = 3;
                } else if (mask == 1) {
                    // One vertex in front: the other two slots are replaced by the points where
                    // its edges reach the near plane. With depths 0.5, -0.2, -0.4, slot 0 stays
                    // and slots 1 and 2 take the crossings on edges 0-1 and 0-2.
                    if (vertexBehind[0]) {
                        intersectNear(triangleVertices[0], triangleVertices[1], screenPoints[1]);
                        intersectNear(triangleVertices[0], triangleVertices[2], screenPoints[2]);
                    } else if (vertexBehind[1]) {
                        intersectNear(triangleVertices[0], triangleVertices[1], screenPoints[0]);
                        intersectNear(triangleVertices[1], triangleVertices[2], screenPoints[2]);
                    } else if (vertexBehind[2]) {
                        intersectNear(triangleVertices[2], triangleVertices[0], screenPoints[0]);
                        intersectNear(triangleVertices[2], triangleVertices[1], screenPoints[1]);
                    }

                    g.fillTriangle(screenPoints[0].x, screenPoints[0].y, screenPoints[1].x, screenPoints[1].y, screenPoints[2].x, screenPoints[2].y);
                    filled = true;
                    consecutiveOutside = 0;
                } else if (mask == 2) {
                    // Two vertices in front: the visible quadrilateral is split into two
                    // triangles, with startPoint as fourth corner. Depths 0.5, -0.2, 0.3 take the
                    // second branch: slot 1 becomes the crossing on edge 1-2 (factor about 0.2/0.5
                    // = 0.4), startPoint the crossing on edge 1-0, giving triangles (0,
                    // crossing12, 2) and (0, crossing12, crossing10).
                    if (!vertexBehind[0]) {
                        intersectNear(triangleVertices[0], triangleVertices[1], screenPoints[0]);
                        g.fillTriangle(screenPoints[0].x, screenPoints[0].y, screenPoints[1].x, screenPoints[1].y, screenPoints[2].x, screenPoints[2].y);
                        intersectNear(triangleVertices[0], triangleVertices[2], startPoint);
                        g.fillTriangle(screenPoints[0].x, screenPoints[0].y, startPoint.x, startPoint.y, screenPoints[2].x, screenPoints[2].y);
                    } else if (!vertexBehind[1]) {
                        intersectNear(triangleVertices[1], triangleVertices[2], screenPoints[1]);
                        g.fillTriangle(screenPoints[0].x, screenPoints[0].y, screenPoints[1].x, screenPoints[1].y, screenPoints[2].x, screenPoints[2].y);
                        intersectNear(triangleVertices[1], triangleVertices[0], startPoint);
                        g.fillTriangle(screenPoints[0].x, screenPoints[0].y, screenPoints[1].x, screenPoints[1].y, startPoint.x, startPoint.y);
                    } else if (!vertexBehind[2]) {
                        intersectNear(triangleVertices[2], triangleVertices[1], screenPoints[2]);
                        g.fillTriangle(screenPoints[0].x, screenPoints[0].y, screenPoints[1].x, screenPoints[1].y, screenPoints[2].x, screenPoints[2].y);
                        intersectNear(triangleVertices[2], triangleVertices[0], startPoint);
                        g.fillTriangle(screenPoints[0].x, screenPoints[0].y, startPoint.x, startPoint.y, screenPoints[2].x, screenPoints[2].y);
                    }

                    filled = true;
                    consecutiveOutside = 0;
                }
            }

            // The next pass compares its new point against this one.
            previous = current;
        }

        return filled;
    }

    /**
     * Returns the shared projectedTemp, overwritten by the next call, or null for a point at or
     * behind nearClip.
     */
    public ScreenPoint projectToScreen(Point3D point) {
        if (point.z > nearClip) {
            scaleProject(point, cameraTemp);
            toScreenClamped(cameraTemp, projectedTemp);
            return projectedTemp;
        } else {
            return null;
        }
    }

    private ScreenPoint projectPosition(GeoPoint geo) {
        toCameraSpace(geo, cameraPosition);
        return projectToScreen(cameraPosition);
    }

    /**
     * Draws every overlay first, then every item, so no overlay covers an item. In list order, the
     * first movingCount - 2 mode-5 callouts are drawn only when visible and later ones regardless;
     * movingCount 5 gates the first three. allowance is reset so both passes gate the same
     * callouts.
     */
    private void paintItems(Graphics g, Vector items, int movingCount) {
        int size = items.size();
        int allowance = movingCount - 2;

        for (int i = 0; i < size; i++) {
            SceneItem item = (SceneItem) items.elementAt(i);
            if (item.mode == 5 && allowance > 0) {
                allowance--;
                MapCallout callout = (MapCallout) item.target;

                if (callout.visible) {
                    item.drawOverlay(g, this, paletteOffset);
                }
            } else {
                item.drawOverlay(g, this, paletteOffset);
            }
        }

        allowance = movingCount - 2;
        for (int i = 0; i < size; i++) {
            SceneItem item = (SceneItem) items.elementAt(i);
            if (item.mode == 5 && allowance > 0) {
                allowance--;
                MapCallout callout = (MapCallout) item.target;

                if (callout.visible) {
                    item.draw(g, this, paletteOffset);
                }
            } else {
                item.draw(g, this, paletteOffset);
            }
        }
    }


    /**
     * The camera stands at height scale*sin(tilt), offset by height*horizon from the position
     * along -(cos heading, sin heading). Its target lies scale*cos(tilt) further along that
     * direction at height 0, so axisUp becomes the unit view direction, tilt below horizontal.
     */
    private void updateCamera() {
        float headingCos = ScreenUtil.cosRadians(headingRadians);
        float headingSin = ScreenUtil.sinRadians(headingRadians);
        float tiltCos = ScreenUtil.cosRadians(tilt);

        // With tilt 0.70 and pitch 0.4 this is tan(about 0.47) ≈ 0.51, putting the camera about
        // half its height back from the position.
        float horizon = ScreenUtil.tanRadians(1.57075f - (cameraPitch + tilt));

        cameraOrigin.x = scale * ScreenUtil.sinRadians(tilt);
        cameraOrigin.y = worldX - cameraOrigin.x * horizon * headingCos;
        cameraOrigin.z = worldY - cameraOrigin.x * horizon * headingSin;

        targetPoint.y = cameraOrigin.y + scale * tiltCos * headingCos;
        targetPoint.z = cameraOrigin.z + scale * tiltCos * headingSin;
        targetPoint.x = 0;

        headingVector.y = headingCos;
        headingVector.z = headingSin;
        headingVector.x = tiltCos;

        axisUp.y = targetPoint.y - cameraOrigin.y;
        axisUp.z = targetPoint.z - cameraOrigin.z;
        axisUp.x = targetPoint.x - cameraOrigin.x;
        axisUp.normalize();

        // axisRight is perpendicular to the view direction and to headingVector; axisDepth, the
        // cross of two perpendicular unit vectors, completes a unit basis.
        cross(headingVector, axisUp, axisRight);
        axisRight.normalize();

        cross(axisUp, axisRight, axisDepth);
    }

    /**
     * The ground point's offset from the camera, at height 0, dotted with each axis: .y is
     * sideways, .z is depth along the view direction, .x is vertical.
     */
    private void toCameraSpace(GeoPoint input, Point3D output) {
        float worldXLocal = input.lon * aspectScale;
        float worldYLocal = input.lat;
        float worldZLocal = 0.0f;

        float sx = worldXLocal - cameraOrigin.y;
        float sy = worldYLocal - cameraOrigin.z;
        float sz = worldZLocal - cameraOrigin.x;

        output.y = sx * axisRight.y + sy * axisRight.z + sz * axisRight.x;
        output.z = sx * axisUp.y + sy * axisUp.z + sz * axisUp.x;
        output.x = sx * axisDepth.y + sy * axisDepth.z + sz * axisDepth.x;
    }

    /**
     * Same transform for a raw pair with x as latitude and y as longitude, as stored in path
     * coordinate arrays.
     */
    private void toCameraSpaceXY(float x, float y, Point3D output) {
        float worldXLocal = y * aspectScale;
        float worldYLocal = x;
        float worldZLocal = 0.0f;

        float sx = worldXLocal - cameraOrigin.y;
        float sy = worldYLocal - cameraOrigin.z;
        float sz = worldZLocal - cameraOrigin.x;

        output.y = sx * axisRight.y + sy * axisRight.z + sz * axisRight.x;
        output.z = sx * axisUp.y + sy * axisUp.z + sz * axisUp.x;
        output.x = sx * axisDepth.y + sy * axisDepth.z + sz * axisDepth.x;
    }

    // Clips the segment against the near plane; false if it lies wholly behind it.
    private boolean clipNear(Point3D a, Point3D b) {
        if (a.z <= nearClip && b.z <= nearClip) {
            return false;
        } else {
            if ((a.z < nearClip && b.z > nearClip) ||
                    (a.z > nearClip && b.z < nearClip)) {
                // The endpoint that is behind moves along the segment onto the plane, changing the
                // argument in place. Depths -0.1 and 0.3 give factor about 0.1/0.4 = 0.25, so a
                // moves a quarter of the way toward b.
                float factor = (nearClip - a.z) / (b.z - a.z);
                if (a.z < nearClip) {
                    a.y += factor * (b.y - a.y);
                    a.x += factor * (b.x - a.x);
                    a.z = nearClip;
                } else {
                    b.y = a.y + factor * (b.y - a.y);
                    b.x = a.x + factor * (b.x - a.x);
                    b.z = nearClip;
                }
            }

            return true;
        }
    }

    /**
     * Writes the screen position where segment a-b reaches depth nearClip; a and b need different
     * depths for the factor to be defined. Uses cameraTemp and cameraTemp2 as scratch.
     */
    private void intersectNear(Point3D a, Point3D b, ScreenPoint screen) {
        float factor = (nearClip - a.z) / (b.z - a.z);

        cameraTemp.y = a.y + factor * (b.y - a.y);
        cameraTemp.x = a.x + factor * (b.x - a.x);
        cameraTemp.z = nearClip;

        scaleProject(cameraTemp, cameraTemp2);
        toScreenClamped(cameraTemp2, screen);
    }

    /**
     * Perspective divide: sideways and vertical values are multiplied by zoom/depth and depth is
     * kept; zoom 1.1 at depth 2 gives factor 0.55. Callers pass only points in front of nearClip.
     */
    private void scaleProject(Point3D src, Point3D dst) {
        float scale = zoom / src.z;
        dst.y = scale * src.y;
        dst.z = src.z;
        dst.x = scale * src.x;
    }

    /**
     * Depth is raised to at least 0.00001 first, so points at or behind the camera give large
     * finite values instead of a division by zero or a flipped sign.
     */
    private void scaleProjectClamped(Point3D src, Point3D dst) {
        float z = src.z < 0.00001f ? 0.00001f : src.z;
        float scale = zoom / z;
        dst.y = scale * src.y;
        dst.z = src.z;
        dst.x = scale * src.x;
    }

    // Clips the projected segment to the view rectangle; false if it lies wholly outside.
    private boolean clipFrustum(Point3D a, Point3D b) {
        // Sideways values are kept within ±aspect and vertical values within ±1, the ranges
        // toScreen maps to the screen edges. Each crossed edge moves the outside end onto it; the
        // segment is rejected when both ends lie beyond the same edge.
        float limit = aspect;
        float factor;

        if ((a.y < limit || b.y < limit) && (a.y > -limit || b.y > -limit)) {
            if ((a.y > limit && b.y < limit) || (a.y < limit && b.y > limit)) {
                factor = (limit - a.y) / (b.y - a.y);
                if (a.y < limit) {
                    b.x = a.x + factor * (b.x - a.x);
                    b.y = limit;
                } else {
                    a.x += factor * (b.x - a.x);
                    a.y = limit;
                }
            }

            if ((a.y < -limit && b.y > -limit) || (a.y > -limit && b.y < -limit)) {
                factor = (-limit - a.y) / (b.y - a.y);
                if (a.y > -limit) {
                    b.x = a.x + factor * (b.x - a.x);
                    b.y = -limit;
                } else {
                    a.x += factor * (b.x - a.x);
                    a.y = -limit;
                }
            }

            if (a.x < 1 || b.x < 1) {
                if (a.x > -1 || b.x > -1) {
                    if ((a.x > 1 && b.x < 1) || (a.x < 1 && b.x > 1)) {
                        factor = (1 - a.x) / (b.x - a.x);
                        if (a.x < 1) {
                            b.y = a.y + factor * (b.y - a.y);
                            b.x = 1;
                        } else {
                            a.y += factor * (b.y - a.y);
                            a.x = 1;
                        }
                    }

                    if ((a.x < -1 && b.x > -1) || (a.x > -1 && b.x < -1)) {
                        factor = (-1 - a.x) / (b.x - a.x);
                        if (a.x > -1) {
                            b.y = a.y + factor * (b.y - a.y);
                            b.x = -1;
                        } else {
                            a.y += factor * (b.y - a.y);
                            a.x = -1;
                        }
                    }

                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Both axes are scaled by halfHeight; larger .y goes left and larger .x goes up. At 240 by
     * 320, .y = 0.75 gives x 0 and .x = -1 gives y 320.
     */
    private void toScreen(Point3D input, ScreenPoint output) {
        output.x = (int) (halfWidth - halfHeight * input.y);
        output.y = (int) (halfHeight - halfHeight * input.x);
    }

    /**
     * Same mapping, but the pixel values pass through setX and setY with the screen size after
     * clearOutcode, for points that may lie off screen.
     */
    private void toScreenClamped(Point3D input, ScreenPoint output) {
        output.clearOutcode();
        float fx = (halfWidth - halfHeight * input.y);
        float fy = (halfHeight - halfHeight * input.x);
        output.setX((int) fx, width);
        output.setY((int) fy, height);
    }

    /**
     * Cross product with components read in the order (.y, .z, .x), matching how world axes are
     * stored here.
     */
    private void cross(Point3D a, Point3D b, Point3D result) {
        result.y = a.z * b.x - a.x * b.z;
        result.z = a.x * b.y - a.y * b.x;
        result.x = a.y * b.z - a.z * b.y;
    }
}
