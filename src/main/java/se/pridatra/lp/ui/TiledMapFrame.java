/*
 * Shows a pannable, zoomable map built from raster tiles fetched through ServerRequest, in a
 * Mercator pixel space where x is longitude times zoom and y grows northward. applyCenter and
 * panBy move the view target under stateLock. paint copies that target into the centre, moves in
 * the tiles that sendPacket queued, draws the cached tiles that match the current zoom, requests
 * the missing ones and then trims the cache. Key presses either pan or are turned into commands
 * for handleCommand; command 119, scheduled 3 s after the last pan, ends the pan state so that GPS
 * following can move the view again. Every overlay hit test compares a squared pixel distance from
 * a screen point against hitRadius.
 */
package se.pridatra.lp.ui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Locator;
import se.pridatra.lp.Palette;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.route.TurnInstruction;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.route.RouteSegment;
import se.pridatra.lp.util.BoundingBox;
import se.pridatra.lp.util.Box;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.GpsFix;
import se.pridatra.lp.util.MapLayer;
import se.pridatra.lp.util.MapRenderer;
import se.pridatra.lp.util.Place;
import se.pridatra.lp.util.PoiCategory;
import se.pridatra.lp.util.ScreenPoint;
import se.pridatra.lp.util.ScreenUtil;
import se.pridatra.lp.util.TaggedPoint;
import se.pridatra.lp.util.TextPanel;
import se.pridatra.lp.util.TrafficMessage;
import se.pridatra.lp.util.TrafficMessageSet;
import se.pridatra.lp.widget.ListItem;

public class TiledMapFrame extends BaseMapScreen {

    /**
     * The tile request in flight. sendPacket ignores tile replies from any other task, so nulling
     * or replacing this field drops a stale reply. While it is non-null, paint also issues no
     * further tile request.
     */
    private ServerRequest serverTask = null;
    /**
     * Handoff list: sendPacket appends each received MapRenderer here, and paint moves them all
     * into visibleTiles before drawing.
     */
    private Vector pendingTiles = new Vector();
    /**
     * Tile cache for every scale received. paint draws only tiles whose scale equals zoom and
     * stamps their sortRank; trimTiles cuts the cache back to maxCachedTiles.
     */
    private Vector visibleTiles = new Vector();
    /**
     * Recomputed by updateTileCount from the tile width of each tile response.
     */
    private int maxCachedTiles = 20;

    private boolean cursorCentered = true;        // Cursor is in the center of the map

    private Place selectedItem = null;

    private int keyRepeatCount = 1;

    private int viewHeight = 0;
    private int viewWidth = 0;
    private int hitRadius = 0;
    private boolean firstKeyPress = true;
    /**
     * Set by cancelTask so that send swallows, once, the 1003 error that the cancelled request
     * reports.
     */
    private boolean taskCancelled = false;
    /**
     * While true, paint issues no new tile request. send sets it after a failed request;
     * navigation calls, setZoom, layer changes and startPanAnimation clear it. This keeps a
     * failing request from being reissued on every frame.
     */
    private boolean redrawPending = false;
    private String copyrightText = null;
    private String lastSourceName = null;
    private String attributionText = null;
    private MapLayer[] mapLayers = null;
    /**
     * Added to the one-second grace window in handleKeyPress, so slow frames widen the window.
     */
    private int frameMillis = 10;          // Last frame time in millis

    /**
     * Remember the last vertical key and the last horizontal key seen inside the legacy-device
     * grace window. A second press of the same key inside that window counts as held down.
     */
    private int lastKey  = 0;                   // Filters auto repeat
    private int repeatKey = 0;                  // Filters auto repeat
    private boolean ready = false;

    /**
     * Pixels per degree of longitude. Settings.mapZoom stores it times 100, so the default 1048576
     * gives 10485.76.
     */
    private float zoom = 0;
    /**
     * centerX and centerY are the view centre in Mercator pixels, with y growing northward.
     * targetX and targetY are where panning or following wants the centre to be; paint copies them
     * over on every frame. These four and zoom are written under stateLock.
     */
    private int centerX = 0;
    private int centerY = 0;
    private Object stateLock = new Object();
    private int targetX = 0;
    private int targetY = 0;
    /**
     * panning and zoomRequested are set by startPanAnimation. While zoomRequested is true, paint
     * does not move the target to the GPS fix, traffic queries are skipped, and setZoom leaves
     * follow mode.
     */
    private boolean panning = false;
    private boolean zoomRequested = false;
    /**
     * Set by command 119. paint then clears the pan flags, provided no zoom preview is active.
     */
    private boolean zoomPending = false;
    private TrafficMessageSet routeOverlay = null;
    /**
     * Time of the last traffic query, used by updateTraffic as a throttle. Tile and traffic
     * replies reset it to 0 so that the next check may query at once.
     */
    private long lastQueryTime = 0;
    private ServerRequest trafficTask = null;
    /**
     * Refreshed on enter, on every key press and by command 41. updateTraffic stops querying after
     * five minutes with no refresh.
     */
    private long lastInteractionTime = 0;
    /**
     * Scratch points reused by the projection helpers during paint and hit tests, so no object is
     * allocated per item.
     */
    private ScreenPoint tileRect = new ScreenPoint();
    private ScreenPoint tempRect = new ScreenPoint();
    private boolean myLocationMarked = false;

    private int tileCounter = 0;
    private int panDelta = 0;

    private int markerX = 0;
    private int markerY = 0;

    /**
     * A zoom that was never saved starts at 1048576 hundredths. At this point mapLayers is still
     * null, so setLayerId finds no layer and the scale limits are set only after sendPacket
     * delivers the layer list.
     */
    public TiledMapFrame(PaintCanvas owner) {
        super(owner, 3);
        visible = false;
        BaseMapScreen.minScale = 256.0F;
        menuIconType = 2;
        if (Settings.mapZoom == 0) {
            Settings.mapZoom = 1048576;
        }
        zoom = Settings.mapZoom / 100f;
        init();
        setLayerId(Settings.mapLayer);
    }

    /**
     * viewHeight is the map band between contentTop and bottomOffset. hitRadius holds
     * getCellArea(), and every hit test compares squared pixel distances against it, so it acts as
     * a squared radius.
     */
    public boolean updateLayout() {
        viewHeight = height - contentTop - bottomOffset;
        viewWidth = getWidth();
        hitRadius = getCellArea();
        return true;
    }
    /**
     * Holds twice the number of tiles that can overlap the view, counting one extra row and column
     * for partly visible edges. Example: tile 256, view 240×300 gives (2+1)×(2+0)×2 = 12.
     */
    private void updateTileCount(int tileSize) {
        maxCachedTiles = (2 + viewHeight / tileSize) * (2 + viewWidth / tileSize) * 2;
    }

    /**
     * Clears the transient pan, preview and error-block state so that the first paint after
     * entering follows the normal flow and may request tiles again.
     */
    public void onEnter() {
        lastInteractionTime = System.currentTimeMillis();
        firstKeyPress = true;
        zoomPreview = false;
        panning = false;
        zoomRequested = false;
        cursorCentered = false;
        redrawPending = false;
        Lightpilot.getScreen(2);
    }


    private void init() {
    }

    /**
     * Saves the centre (latitude and longitude in E5 units) and the zoom times 100 to Settings.
     * Any failure is logged instead of thrown.
     */
    public void onShow() {
        try {
            GeoPoint point = getCenterPoint();
            Settings.mapZoom = (int) (zoom * 100);
            Settings.mapLat = point.getLatE5();
            Settings.mapLon = point.getLonE5();
        } catch (Throwable th) {
            Lightpilot.logError("TiledMapFrame.shutdown", th);
        }
    }

    public float getDistance() {
        return zoom;
    }

    /**
     * Forgets the selection only when the given place is the one currently selected; any other
     * place leaves it unchanged.
     */
    public void showMarker(Place item) {
        if (item == selectedItem) {
            selectedItem = null;
        }
    }

    /**
     * Selects the place and leaves follow mode. The boolean parameter shadows the zoom field,
     * hence this.zoom. When it is true, the map is centred on the place at no less than 10485.76,
     * the default zoom, and a closer current zoom is kept.
     */
    public void setMarker(Place item, boolean zoom) {
        selectedItem = item;
        mode = 1;
        setFollowMode(false, true);
        if (zoom) {
            Lightpilot.navigateTo(3, false);
            applyCenter(item.position, Math.max(10485.76f, this.zoom));
        }
    }

    /**
     * Frames the whole route. Its guide list becomes the POI overlay, and mode 3 makes paint
     * refresh that list from the active route. The bounds go through computeZoom and then
     * snapZoom, so the zoom stays a power-of-two multiple of the current one.
     */
    public void onRouteRequest(Route route) {
        selectedItem = null;
        shownPois = route.guide;
        mode = 3;
        redrawPending = false;
        setFollowMode(false, true);
        Lightpilot.navigateTo(3, false);
        BoundingBox box = route.bounds;
        applyCenter(box.center(), snapZoom(box.computeZoom(viewWidth, viewHeight, 1.2f, 22700)));
    }

    /**
     * Fits the view to the result set's bounds. Setting enabled lets paint and collectNearby
     * include shownPois.
     */
    public void showResult(PoiCategory items) {
        shownPois = items;
        enabled = true;
        redrawPending = false;
        Lightpilot.navigateTo(3, false);
        mode = 2;
        setFollowMode(false, true);
        BoundingBox box = items.getBounds();
        float newZoom = snapZoom(box.computeZoom(viewWidth, viewHeight, 1.2f, 22700));
        applyCenter(box.center(), newZoom);
    }

    /**
     * Selects the place and fits the given box with the same computeZoom and snapZoom path as a
     * search result.
     */
    public void showRoute(BoundingBox box, Place item) {
        Lightpilot.navigateTo(3, false);
        mode = 1;
        redrawPending = false;
        setFollowMode(false, true);

        selectedItem = item;
        float newZoom = snapZoom(box.computeZoom(viewWidth, viewHeight, 1.2f, 22700));
        applyCenter(box.center(), newZoom);
    }

    /**
     * Returns zoom times the largest power of two that does not exceed newZoom, or the unchanged
     * zoom when the two differ by less than 5 %. Example: zoom 100 and newZoom 300 double to 400
     * and then halve to 200; newZoom 30 halves to 50 and then 25.
     */
    private float snapZoom(float newZoom) {
        float prevZoom = zoom;
        if (zoomDifference(newZoom, zoom) < 5) {
            // If the difference is too small, just adjust the center
            return zoom;
        }
        while (prevZoom < newZoom) {
            prevZoom = 2 * prevZoom;
        }
        while (prevZoom > newZoom) {
            prevZoom = prevZoom / 2;
        }
        return prevZoom;
    }

    /**
     * Success callback from ServerRequest. Command 32 is a tile reply, and only one from the
     * current serverTask is used; null data just ends the request. Command 2 dismisses the active
     * dialog, and command 10 delivers a traffic set.
     */
    public void sendPacket(ServerRequest task, int command, Object data) {
        if (command == 32 && task == serverTask) {
            lastQueryTime = 0;
            if (data == null) {
                serverTask = null;
                repaint(false);
            } else {
                Object[] tmp = (Object[])data;
                int layerId = ((Integer)tmp[0]).intValue();
                boolean followPos = ((Boolean)tmp[1]).booleanValue();
                copyrightText = (String)tmp[2];
                int fixMsgDelay = ((Integer)tmp[3]).intValue();
                String fixMessage = (String)tmp[4];
                String subject = (String)tmp[5];
                String infoMessage = (String)tmp[6];
                String updateMessage = (String)tmp[7];
                String attribution = (String)tmp[8];
                MapLayer[] newMapLayers = (MapLayer[])tmp[9];
                float tileScale = ((Float)tmp[10]).floatValue();
                MapRenderer map = (MapRenderer)tmp[11];

                mapLayers = newMapLayers;
                updateTileCount(map.getWidth());
                // If we receive follow mode off from server, we need to make sure the state is consistent
                if (Settings.mapFollow && !followPos) {
                    setFollowMode(false, true);
                }
                // The server's tile scale is adopted only when the local zoom still equals the
                // scale the server reports, or before any centre has been set. Otherwise the local
                // zoom is kept, and the tile is cached under its own scale and not drawn.
                if (map.scale != zoom) {
                    if (zoom == tileScale || !isReady()) {
                        applyCenter(getCenterPoint(), map.scale);
                        Settings.mapZoom = (int) (zoom * 100);
                    }
                }
                setLayerId(layerId);

                // A message dialog appears when the subject differs from the last one shown, or on
                // every reply when the delay is -1. With an update message it becomes a question
                // dialog whose command 45 opens the subscription screen with the saved
                // attribution.
                if (subject != null && (!subject.equals(lastSourceName) || fixMsgDelay == -1)) {
                    lastSourceName = subject;

                    FormScreen dialog;
                    if (updateMessage != null) {
                        dialog = new QuestionDialog(fixMessage, subject, infoMessage, updateMessage, this, (short) -1, (short) 45, (short) -1, Lightpilot.activeDialog);
                        attributionText = attribution;
                    } else {
                        dialog = new InfoPopup(fixMessage, subject, Lightpilot.activeDialog);
                    }
                    // The delay arrives in seconds; scheduleShow takes milliseconds.
                    if (fixMsgDelay > 0) {
                        dialog.scheduleShow(fixMsgDelay * 1000);
                    }
                    Lightpilot.showDialog(dialog);
                }
                // The tile is only queued here; paint moves it into the cache. Thread.yield gives
                // the painting thread a chance to run.
                pendingTiles.addElement(map);
                repaint(false);
                Thread.yield();
            }
        } else if (command == 2) {
            Lightpilot.dismissDialog();
        } else if (command == 10) {
            routeOverlay = (TrafficMessageSet)data;
            lastQueryTime = 0;
            trafficTask = null;
            repaint(false);
        }
    }

    /**
     * Error callback from ServerRequest. Except for the cancelled-tile case, every error is passed
     * on to Lightpilot.handleEvent.
     */
    public void send(ServerRequest task, int command, int errorCode, Object data) {
        if (command == 32) {
            serverTask = null;
            // cancelTask already nulled serverTask and set taskCancelled, so a 1003 error right
            // after a cancel is dropped silently and the flag is reset.
            if (taskCancelled && errorCode == 1003) {
                // Task was explicitly cancelled, ignore error
                taskCancelled = false;
                return;
            }
            // A failed tile request blocks automatic re-requests in paint until some view change
            // clears redrawPending. Follow mode is also left, without a repaint.
            redrawPending = true;
            setFollowMode(false, false);
        } else if (command == 10) {
            trafficTask = null;
        }
        Lightpilot.handleEvent(errorCode, data);
    }

    /**
     * Applies a zoom picked through the preview. Changes of 5 % or less only end the preview. A
     * larger change cancels the pending tile request, whose reply would be for the old zoom, and
     * recentres on the preview point, or on the current centre when there is none.
     */
    public void setZoom(float newZoomLevel) {
        if (zoomDifference(getDistance(), newZoomLevel) > 5) {
            GeoPoint newCenter = getPointAt(newZoomLevel);
            if (zoomRequested) {
                setFollowMode(false, true);
            }
            cancelTask();
            zoomPreview = false;
            applyCenter(newCenter, newZoomLevel);
            redrawPending = false;
        }
        zoomPreview = false;
    }

    /**
     * Marks the cancel so that send ignores the resulting error, and nulls the task so that its
     * reply, if one arrives, no longer matches.
     */
    private void cancelTask() {
        if (serverTask != null) {
            taskCancelled = true;
            serverTask.cancel();
            serverTask = null;
        }
    }

    /**
     * Centres on the GPS position in follow mode or when no position was saved (both coordinates
     * 0); otherwise on the saved position. The zoom is kept.
     */
    public void refresh() {
        if (Settings.mapFollow || (Settings.mapLat == 0 && Settings.mapLon == 0)) {
            mode = 0;
            applyCenter(Lightpilot.gpsReceiver.position, getDistance());
        } else {
            mode = 1;
            applyCenter(new GeoPoint(Settings.mapLat, Settings.mapLon), getDistance());
        }

        setFollowMode(Settings.mapFollow, false);
    }

    /**
     * Settings are updated first, so the saved view matches what is applied. Target is set equal
     * to centre, which ends any pan in progress, and ready enables normal painting. centerY is
     * clamped to ±80° latitude.
     */
    private void applyCenter(GeoPoint newCenter, float newZoom) {
        Settings.mapZoom = (int) (newZoom * 100);
        Settings.mapLat = newCenter.getLatE5();
        Settings.mapLon = newCenter.getLonE5();
        synchronized (stateLock) {
            zoom = newZoom;
            centerX = scaleToPixels(newCenter.lon, zoom);
            centerY = clampOffset(mercatorY(newCenter.lat, zoom));
            targetX = centerX;
            targetY = centerY;
            ready = true;
        }
        repaint(false);
    }

    /**
     * Fetches traffic only when flags are enabled. A new query is needed when no overlay exists,
     * or when its radius, flags, validity or coverage no longer match the view. Queries are
     * skipped while a pan or zoom is requested, less than TWO_MINUTES_MS after the last query, or
     * after five minutes without interaction.
     */
    private void updateTraffic(BoundingBox bounds, boolean zoom) {
        if (Settings.trafficFlags != 0) {
            if (routeOverlay == null || routeOverlay.radius != this.zoom || !routeOverlay.applyFlags(Settings.trafficFlags) || !routeOverlay.isValid() || !routeOverlay.getBounds().containsBox(bounds)) {
                if (!zoom) {
                    long now = System.currentTimeMillis();
                    boolean interactionTimeout = now - lastInteractionTime > 300000;
                    if ((lastQueryTime == 0 || now - lastQueryTime > TrafficMessageSet.TWO_MINUTES_MS) && !interactionTimeout) {
                        lastQueryTime = now;
                        BoundingBox requestArea = new BoundingBox();
                        // The request box runs from half a view above and left of the screen to
                        // half a view below and right, so it covers twice the view's width and
                        // height around it.
                        requestArea.include(screenToGeo(-viewWidth / 2, -viewHeight / 2));
                        requestArea.include(screenToGeo(viewWidth * 3 / 2, viewHeight * 3 / 2));

                        // Divides zoom by cos(latitude) of the view centre before sending it as
                        // the request length.
                        float length = this.zoom / ScreenUtil.cosAbsDegrees(bounds.center().lat);
                        trafficTask = ServerRequest.trafficRequest(new TrafficMessageSet(requestArea, this.zoom, Settings.trafficFlags), requestArea, length, -1, this);
                    }
                }
            }
        } else if (routeOverlay != null) {
            routeOverlay.clear();
            routeOverlay = null;
        }
    }

    /**
     * Floor division for the tile index, because Java integer division truncates toward zero. With
     * a tile size of 256: x = -1 becomes -256 and gives -1, x = -256 becomes -511 and still gives
     * -1, and x = 255 gives 0.
     */
    private int scaleStep(int x, int tileSize) {
        if (x < 0) {
            x -= (tileSize - 1);
        }
        return x / tileSize;
    }

    /**
     * Builds the "x,y" keys of every tile that overlaps the view at the current centre. paint
     * removes the key of each tile it draws, so the keys left over are the ones to request. Tile y
     * indices grow northward, like centerY.
     */
    private Vector buildTileKeys(int tileSize) {
        Vector keys = new Vector();
        int minx = centerX - viewWidth / 2;
        int maxx = centerX + viewWidth / 2;
        int miny = centerY - viewHeight / 2;
        int maxy = centerY + viewHeight / 2;
        minx = scaleStep(minx, tileSize);
        maxx = scaleStep(maxx, tileSize);
        miny = scaleStep(miny, tileSize);
        maxy = scaleStep(maxy, tileSize);
        for (int x = minx; x <= maxx; x++) {
            for (int y = miny; y <= maxy; y++) {
                keys.addElement("" + x + "," + y);
            }
        }
        return keys;
    }

    /**
     * Sorts the cache with ScreenUtil.sortVector and then releases and removes entries from the
     * end until no more than maxCachedTiles remain. An empty cache or one within the limit is left
     * as it is.
     */
    private void trimTiles() {
        ScreenUtil.sortVector(visibleTiles, 0);
        int max = visibleTiles.size();
        int nToTrim = max - maxCachedTiles;
        for (int i = 0; i < nToTrim; i++) {
            max--;
            ((MapRenderer)visibleTiles.elementAt(max)).release();
            visibleTiles.removeElementAt(max);
        }
    }

    /**
     * In follow mode the upper zoom bound is the speed cap, or the current zoom if that is larger,
     * so the cap never forces a zoom-out from here.
     */
    public float getMaxScale() {
        if (Settings.mapFollow) {
            return Math.max(getZoomCap(), zoom);
        }
        return maxScale;
    }

    /**
     * Limits how far in the map can be zoomed at higher speeds; a faster speed gives a lower cap.
     * Speed 200 caps at 20971.52, speed 500 at 5242.88, and speed 700 or more at 2621.44. Below
     * 150, or with no speed in the fix, the layer's maxScale applies.
     */
    private float getZoomCap() {
        float maxZoom = maxScale;
        // Autozoom limits to speed of user
        GpsFix fix = Lightpilot.gpsReceiver.position;
        int speed = fix.hasSpeed() ? fix.speed : 0;
        if (speed >= 150) {
            if (speed < 350) {
                maxZoom = 1 << 21;
            } else if (speed < 700) {
                maxZoom = 1 << 19;
            } else {
                maxZoom = 1 << 18;
            }
            // The caps are in hundredths, as Settings.mapZoom and the tiles request's z
            maxZoom /= 100;
        }
        return maxZoom;
    }

    /**
     * The Locator POI layer is shown only when enabled, loaded, and zoomed in past 10.24.
     */
    private boolean hasSatelliteLayer() {
        return Settings.showCameras && Locator.poiCategory != null && zoom > 10.24f;
    }

    /**
     * The traffic overlay is drawn and hit-tested only past the same 10.24 zoom threshold.
     */
    private boolean hasRouteLayer() {
        return routeOverlay != null && zoom > 10.240000f;
    }

    /**
     * Draws one frame. Before ready, only the background grid is shown. A zoom-out preview draws
     * scaled copies of the cached tiles; otherwise tiles, overlays, cursor, callouts and status
     * text are drawn, and missing tiles or traffic are requested. Each frame ends by trimming the
     * cache and timing itself.
     */
    public synchronized void paint(Graphics g) {
        long startTime = System.currentTimeMillis();
        boolean positionValid = Lightpilot.gpsReceiver.isDriverReady();
        int dy = contentTop;
        if (!ready) {
            paintGrid(g);
            return;
        }

        for (int i = pendingTiles.size()-1; i >= 0; i--) {
            // Read from the end to minimize array copying
            visibleTiles.addElement(pendingTiles.elementAt(i));
            pendingTiles.removeElementAt(i);
        }
        GpsFix fix = Lightpilot.gpsReceiver.position;
        // A heading is passed to the position marker when a route exists or the fix carries one;
        // otherwise -1 is passed.
        Route route = Lightpilot.navigator.getRoute();
        boolean hasFix = route != null || fix.hasHeading();
        int heading = hasFix ? fix.heading : -1;
        // In follow mode the target tracks the GPS fix, except while a pan holds zoomRequested.
        // The centre jumps straight to the target, with no interpolation.
        synchronized (stateLock) {
            if (positionValid && Settings.mapFollow && !zoomRequested) {
                targetX = scaleToPixels(fix.lon, zoom);
                targetY = mercatorY(fix.lat, zoom);
            }
            centerX = targetX;
            centerY = targetY;
        }

        BoundingBox viewBounds = new BoundingBox();
        viewBounds.include(screenToGeo(0, 0));
        viewBounds.include(screenToGeo(viewWidth, viewHeight));

        // When panning carries the centre past ±180° longitude, it is shifted by 360°. applyCenter
        // then repaints, so this frame stops here.
        GeoPoint center = screenToGeo(viewWidth/2, viewHeight/2);
        if (Math.abs(center.lon) > 180) {
            if (center.lon > 180) {
                center.lon -= 360;
            } else {
                center.lon += 360;
            }
            applyCenter(center, zoom);
            return;
        }

        // During a preview the cursor is hidden and currentPoint holds the centre that
        // setViewRectFromCenter projects around.
        if (zoomPreview) {
            cursorCentered = false;
            currentPoint = getCenterPoint();
        } else if (zoomPending) {
            panning = false;
            zoomRequested = false;
        }

        menuIconType = cursorCentered ? 1 : 2;
        if (mode == 3 && route != null) {
            shownPois = route.guide;
        }

        g.setClip(0, dy, viewWidth, viewHeight);
        paintGrid(g);

        // true when the preview scale lies within 5 % of the current zoom; the preview is then
        // treated as no change.
        boolean zooming = zoomDifference(getDistance(), scale) < 5;

        int now = (int) (System.currentTimeMillis() / 1000);
        int layerTop = contentTop + 5;
        // Pixels per metre at the centre's latitude, for the scale bar. It uses the preview scale
        // while a preview is shown.
        float metersScale = (zoomPreview ? scale : zoom) / ScreenUtil.cosAbsDegrees(center.lat) / 111240.0f;
        // Zoom-out preview: only tiles at the current zoom are drawn, shrunk by scale / zoom and
        // placed around the preview centre.
        if (zoomPreview && !(scale >= zoom) && !zooming) {
            // Zoom preview: scale the cached tiles
            if (visibleTiles.size() > 0) {
                int osize = ((MapRenderer)visibleTiles.elementAt(0)).getWidth();
                // Drawn size of each shrunk tile. Example: tile 256 at half scale gives 1 + 128 =
                // 129 pixels.
                int sw = (int) (1.0f + osize * scale / zoom);
                int sh = (int) (1.0f + osize * scale / zoom);
                for (int i = 0; i < visibleTiles.size(); i++) {
                    MapRenderer tile = (MapRenderer) visibleTiles.elementAt(i);
                    if (tile.scale == zoom) {
                        setViewRectFromCenter(tileRect, tile.getCenter());
                        int x = tileRect.x;
                        int y = tileRect.y;
                        Image mapTile = tile.image;
                        int tileHeight = mapTile.getHeight();
                        int tileWidth = mapTile.getWidth();
                        int x0 = x - sw / 2;
                        int y0 = dy + y - sh / 2;
                        // The shared pixel buffer is shrunk in place. Because the output is
                        // smaller than the source, each write index is at or before the pixel it
                        // reads, so no source pixel is overwritten before it is read.
                        int[] rgb = VectorMapDisplay.ensurePixelBuffer(tileHeight * tileWidth);
                        if (rgb != null) {
                            // Tiles lying wholly to the left of the view or wholly above the map
                            // band are skipped.
                            if (x0 > -sw && y0 > dy - sh) {
                                mapTile.getRGB(rgb, 0, tileWidth, 0, 0, tileWidth, tileHeight);
                                int idx = 0;
                                // Nearest-neighbour sampling. The source row is dy2·tileHeight/sh.
                                // The column accumulator adds tileWidth per output pixel and is
                                // divided by sw. Example: width 256 and sw 129 read columns
                                // 255/129 = 1, 511/129 = 3, and so on, about every second column.
                                for (int dy2 = 0; dy2 < sh; dy2++) {
                                    int pofs = (dy2 * tileHeight / sh) * tileWidth;
                                    int acc = -1;
                                    for (int dx2 = 0; dx2 < sw; dx2++) {
                                        acc = acc + tileWidth;
                                        rgb[idx] = rgb[pofs + acc / sw];
                                        idx++;
                                    }
                                }
                                g.drawRGB(rgb, 0, sw, x0, y0, sw, sh, false);
                            }
                        } else {
                            g.setColor(0x00ff00);
                            g.fillRect(x0, y0, sw, sh);
                        }
                        // Tiles drawn in the preview are stamped too, so trimTiles treats them as
                        // recently used.
                        tile.sortRank = now;
                    }
                }
            }
            if (positionValid) {
                setViewRectFromCenter(tileRect, fix);
                drawGpsMarker(g, heading, tileRect.x, dy + tileRect.y);
            }
            int scaleY = layerTop + paintLayers(g);
            drawScale(g, viewHeight + dy, scaleY, metersScale, Settings.animateTransitions);
            ScreenUtil.drawDataSize(g, 24, viewWidth - 5, contentTop + 5, serverTask);
        } else {
            Vector visibleItems = null;
            int currentSize = 0;

            boolean dirtyMap = false;
            boolean hasRequest = serverTask != null;

            // Draws cached tiles at the current zoom. The key list is built lazily from the first
            // matching tile's width, so it stays null when no tile at this zoom is cached.
            for (int i = 0; i < visibleTiles.size(); i++) {
                MapRenderer tile = (MapRenderer) visibleTiles.elementAt(i);
                if (tile.scale == zoom) {
                    if (visibleItems == null) {
                        currentSize = tile.getWidth();
                        visibleItems = buildTileKeys(currentSize);
                    }
                    // removeElement succeeds only for a key that is still wanted. Each tile
                    // position is therefore drawn once, and off-screen tiles are neither drawn nor
                    // requested again.
                    if (visibleItems.removeElement("" + tile.tileX + "," + tile.tileY)) {
                        // A tile's bottom-left corner sits at (size·tileX, size·tileY) in Mercator
                        // pixels; anchor 36 (BOTTOM|LEFT) places exactly that corner.
                        int dx = currentSize * tile.tileX - centerX + viewWidth / 2;
                        int dy2 = centerY - currentSize * tile.tileY + viewHeight / 2;
                        tile.drawOverlays(route, Palette.palette[140], enabled ? shownPois : null, Settings.showNames ? FavouritesScreen.getFavourites() : null, hasSatelliteLayer() ? Locator.poiCategory : null, hasRouteLayer() ? routeOverlay : null);
                        g.drawImage(tile.image, dx, dy + dy2, 36);
                        tile.sortRank = now;
                        dirtyMap |= tile.mirrored;
                    }
                }
            }

            // Tiles are requested only when none is in flight, no failure is blocking retries, no
            // preview is open, and Lightpilot reports a recent fix.
            if (!hasRequest && !redrawPending && !zoomPreview && Lightpilot.isLastFixRecent()) {
                // In follow mode with tiles missing, a zoom above the speed cap is first reduced
                // to the cap. The frame returns early, so the request is made for the capped zoom.
                if ((visibleItems == null || visibleItems.size() != 0) && Settings.mapFollow) {
                    float zoomCap = getZoomCap();
                    if (zoomCap < zoom) {
                        setZoom(zoomCap);
                        repaint(false);
                        return;
                    }
                }
                // A null key list means no tile at this zoom is cached, and the request is sent
                // without a tile list. A non-empty list asks for just those tiles; an empty one
                // means the view is complete.
                if (visibleItems == null) {
                    serverTask = ServerRequest.tilesRequest(getCenterPoint(), zoom, width, viewHeight, visibleItems, Settings.mapFollow, fix.speed, this);
                } else if (visibleItems.size() != 0){
                    serverTask = ServerRequest.tilesRequest(getCenterPoint(), zoom, width, viewHeight, visibleItems, Settings.mapFollow, fix.speed, this);
                }
            }

            // Traffic is updated only between tile requests and only when a drawn tile has its
            // mirrored flag set. Otherwise any overlay held is discarded.
            if (serverTask == null) {
                if (dirtyMap) {
                    updateTraffic(viewBounds, zoomRequested);
                } else if (routeOverlay != null) {
                    routeOverlay.clear();
                    routeOverlay = null;
                }
            }

            if (serverTask == null && trafficTask == null) {
                if (copyrightText != null) {
                    String cText = "©" + copyrightText;
                    int tw = Theme.plainFont.textWidth(cText);
                    Theme.plainFont.drawTextAligned(g, cText, false, viewWidth - 5 - tw, contentTop + viewHeight - Theme.plainFont.lineHeight, 149, 148);
                }
                if (!zoomPreview) {
                    g.drawImage(ScreenUtil.getImage("/menuIcon_zoom_h.png"), 5, contentTop + viewHeight - 5, 36);
                }
            }

            boolean satelliteLayerVisible = true;
            Vector selectedItems = new Vector();

            // The overlay passes below collect, into selectedItems, the items near the view
            // centre. The nearest route turn is returned separately so that the cursor and callout
            // can show it.
            TurnInstruction activeTurn = null;
            if (route != null) {
                activeTurn = drawRouteTurns(g, 0, dy, route, viewBounds, Palette.palette[140], metersScale, selectedItems);
            }
            if (hasSatelliteLayer()) {
                drawPoiMarkers(g, 0, dy, viewBounds, satelliteLayerVisible, Locator.poiCategory, selectedItems);
            }
            if (Settings.showNames && FavouritesScreen.getFavourites() != null) {
                drawDestinations(g, 0, dy, viewBounds, true, FavouritesScreen.getFavourites(), selectedItems);
            }
            if (enabled && shownPois != null) {
                drawPoiMarkers(g, 0, dy, viewBounds, satelliteLayerVisible, shownPois, selectedItems);
            }
            if (route != null && route.restrictions != null) {
                drawTraffic(g, 0, dy, viewBounds, satelliteLayerVisible, route.restrictions, selectedItems);
            }
            if (hasRouteLayer()) {
                drawTraffic(g, 0, dy, viewBounds, satelliteLayerVisible, routeOverlay, selectedItems);
            }
            // Draw selected item on top of the others
            if (selectedItem != null) {
                // The selection is drawn last so it stays on top. tempRect.y is shifted into
                // screen space for drawing and shifted back before the near-centre test, which
                // works in map-area coordinates.
                setViewRect(selectedItem.position, tempRect);
                if (tempRect.isInside()) {
                    tempRect.y += dy;
                    selectedItem.drawLabel(g, tempRect);
                    selectedItem.draw(g, tempRect);

                    int x0 = tempRect.x + 11 + 2;
                    int y1 = tempRect.y - selectedItem.getOrder() - Theme.plainFont.lineHeight / 2 + 1;
                    Theme.plainFont.drawTextAligned(g, selectedItem.getName(), false, x0, y1, 149, 148);
                    tempRect.y -= dy;
                    if (isNear(tempRect, selectedItem.getOrder()) && !selectedItems.contains(selectedItem)) {
                        selectedItems.addElement(selectedItem);
                    }
                }
            }
            // The position marker is drawn when on screen. When the fix falls outside the view,
            // follow mode is switched off.
            if (positionValid) {
                setViewRect(fix, tempRect);
                if (tempRect.isInside()) {
                    drawGpsMarker(g, heading, tempRect.x, dy + tempRect.y);
                    if (isNear(tempRect, 0)) {
                        selectedItems.addElement(createMarker(fix));
                    }
                } else {
                    setFollowMode(false, true);
                }
            }

            // Zoom-in preview: outlines, twice, the area that the new zoom will show. Example:
            // scale = 2·zoom gives a rectangle half the view's width and height.
            if (zoomPreview && !zooming) {
                int rw = (int) (viewWidth / (scale / zoom));
                int rh = (int) (viewHeight / (scale / zoom));
                setViewRect(currentPoint, tileRect);
                g.setColor(Palette.palette[194]);
                g.drawRect(tileRect.x - rw / 2, dy + tileRect.y - rh / 2, rw, rh);
                g.drawRect(tileRect.x - rw / 2 - 1, dy + tileRect.y - rh / 2 - 1, rw + 2, rh + 2);
            }

            int textY = contentTop + viewHeight - Theme.plainFont.lineHeight - 5;
            if (positionValid && Settings.mapFollow && !zoomPreview) {
                drawCorner(g, viewWidth, hasFix);
            }
            int scaleY = layerTop + paintLayers(g);
            drawScale(g, viewHeight + dy, scaleY, metersScale, Settings.animateTransitions);
            ScreenUtil.drawDataSize(g, 24, viewWidth - 5, contentTop + 5, serverTask);

            // The centre cursor switches to the marked image when any item or a route turn lies
            // within hitRadius of the centre.
            if (cursorCentered) {
                int cx = viewWidth / 2;
                int cy = viewHeight / 2;
                g.drawImage(ScreenUtil.getImage(selectedItems.size() > 0 || activeTurn != null ? "/mapCursorMarked.png" : "/mapCursor.png"), cx, cy + dy, 3);
            }
            if (myLocationMarked) {
                g.drawImage(ScreenUtil.getImage("/mapCursorMarked.png"), markerX, markerY + dy, 3);
            }
            // A route turn takes precedence over place callouts. The place callout's return value
            // also sets the menu icon type.
            if (cursorCentered) {
                if (activeTurn != null) {
                    drawRouteCallout(g, activeTurn, route, viewWidth / 2, viewHeight / 2 + dy);
                } else if (selectedItems.size() > 0) {
                    menuIconType = drawPlaceCallout(g, selectedItems, viewWidth / 2, viewHeight / 2 + dy);
                }
            }

            if (serverTask != null) {
                Theme.plainFont.drawTextAligned(g, "Carte en cours...", true, viewWidth / 2, contentTop+viewHeight - Theme.plainFont.lineHeight, 149, 148);
            } else if (trafficTask != null) {
                TextPanel tp = new TextPanel("Demander des informations sur le trafic...", Theme.plainFont, viewWidth - 20);
                int y = contentTop + viewHeight - tp.getTotalHeight();
                for (int i = 0; i < tp.getCount(); i++) {
                    Theme.plainFont.drawTextAligned(g, tp.getItem(i).toString(), true, viewWidth / 2, y, 149, 148);
                    y += Theme.plainFont.lineHeight;
                }
            }
        }
        // The clip is restored to the full screen before the base class paints its own chrome.
        g.setClip(0, 0, width, height);

        // frameMillis measures this whole frame and feeds the key grace window.
        trimTiles();
        super.paint(g);
        frameMillis = (int) (System.currentTimeMillis() - startTime);
    }

    /**
     * Draws a row of icons, left to right with 5-pixel gaps, for layers available at the current
     * or preview scale, and stores each icon's region. Layers out of range get a null region.
     * Returns the icon height plus 5 to push the scale bar down, or 0 when fewer than two layers
     * are available.
     */
    private int paintLayers(Graphics g) {
        if (hasMultipleLayers(true)) {
            int x = 0;
            int y = contentTop + 5;
            int nextY = 0;
            float distance = zoomPreview ? scale : zoom;
            for (int i = 0; i < mapLayers.length; i++) {
                MapLayer layer = mapLayers[i];
                if (layer.contains(distance)) {
                    Image icon = layer.getIcon(Settings.mapLayer == layer.type);
                    if (icon != null) {
                        nextY = icon.getHeight();
                        x += 5;
                        layer.region = new Box(x, y, icon.getWidth(), nextY);
                        g.drawImage(icon, x, y, 0);
                        x += layer.region.width;
                    }
                } else {
                    layer.region = null;
                }
            }
            return nextY + 5;
        }
        return 0;
    }

    /**
     * Draws a bubble above the cursor that lists the nearby items. Returns 1 when the only item is
     * a Place and 2 otherwise.
     */
    private int drawPlaceCallout(Graphics g, Vector selectedItems, int cx, int by) {
        int namesOffset = 37;
        int maxNameSize = 2 * viewWidth / 3;
        Vector lines = new Vector();
        int lineCount = selectedItems.size();
        int newCursorMode = lineCount == 1 && selectedItems.elementAt(0) instanceof Place ? 1 : 2;
        TextRenderer font = Theme.boldFont;

        int maxLineWidth = 0;
        int maxNameHeight = Math.max(font.lineHeight, 24);
        boolean showMore = false;
        for (int i = 0; i < lineCount; i++) {
            // Shows at most four lines. With more than four items, the fourth line becomes "..."
            // and the rest are omitted; for example, six items show three names and "...".
            if (i == 3 && lineCount > 4) {
                lines.addElement("...");
                showMore = true;
                break;
            }
            String itemName = Theme.boldFont.truncateText(selectedItems.elementAt(i).toString(), maxNameSize);
            maxLineWidth = Math.max(maxLineWidth, font.textWidth(itemName));
            lines.addElement(itemName);
        }
        // Adds 37 pixels to the widest name to make room for the icon column and padding.
        maxLineWidth += namesOffset;

        int shownLines = lines.size();
        int x1 = cx - maxLineWidth / 2;
        int dy = maxNameHeight * shownLines + 5;
        // The bubble sits 22 pixels above the anchor but never above contentTop + 1. Its pointer
        // is drawn only when the bubble still ends above the anchor.
        int y1 = Math.max(contentTop + 1, by - dy - 22);
        int x2 = x1 + maxLineWidth / 2;
        int calloutArrowSize = 6;
        int x3 = x2 - 10;
        int y2 = y1 + dy - 1;
        ScreenUtil.drawCornerButton(g, x1, y1, maxLineWidth, dy, 1, 180, 178, "/mapCorner.png");
        if (by > y2) {
            g.setColor(Palette.palette[178]);
            g.fillTriangle(cx, by, x3 - calloutArrowSize, y2, x3 + calloutArrowSize, y2);
            g.setColor(Palette.palette[180]);
            g.drawLine(cx, by, x3 - calloutArrowSize, y2);
            g.drawLine(cx, by, x3 + calloutArrowSize, y2);
        }
        g.setColor(Palette.palette[179]);
        for (int i = 0; i < lines.size(); i++) {
            int y = y1 + 5 + maxNameHeight * i;
            // The "..." line has no item behind it, so no icon is painted for it.
            if (i < lines.size() - 1 || !showMore) {
                ListItem item = (ListItem) selectedItems.elementAt(i);

                item.paintItem(g, x1 + 5, y + maxNameHeight / 2 - 2, 6);
            }
            font.drawText(g, (String) lines.elementAt(i), x1 + 5 + 22 + 5, y + (maxNameHeight - font.lineHeight) / 2);
        }
        return newCursorMode;
    }

    /**
     * Draws a bubble for a route turn: a 54-pixel icon box beside wrapped text made of the
     * description and the distance, if any. Text width is the view minus 10 on views narrower than
     * 240 and four fifths of the view otherwise. Placement and the pointer follow the place
     * callout.
     */
    private void drawRouteCallout(Graphics g, TurnInstruction activeTurn, Route route, int cx, int by) {
        int cornerSize = 1;
        String mainText = activeTurn.getDescription();
        String secondaryText = activeTurn.getDistanceText(route);

        int iconRadius = 7;
        int iconHeight = 40 + 2 * iconRadius;
        int titleHeight = 40 + 2 * iconRadius;
        int maxTextWidth = viewWidth < 240 ? viewWidth - 10 : 4 * viewWidth / 5;

        TextPanel textPanel = new TextPanel(Theme.boldFont, maxTextWidth - iconHeight - 15);
        textPanel.addText(mainText);

        if (secondaryText != null) {
            textPanel.addSpacing(5);
            textPanel.addText(secondaryText);
        }
        int dx = iconHeight + 5 + 2 * iconRadius + textPanel.getWidth();
        int xMin = cx - dx / 2;
        // The bubble is tall enough for the text or the icon box, whichever is larger, plus
        // padding.
        int dy = Math.max(textPanel.getTotalHeight() + 2 * cornerSize, titleHeight + 5) + 5;

        int yMin = Math.max(contentTop + 1, by - dy - 22);
        int yMax = yMin + dy - 1;
        int xTrail = xMin + dx / 2;

        int arrowSize = 6;
        int x2 = xTrail - 10;

        ScreenUtil.drawCornerButton(g, xMin, yMin, dx, dy, cornerSize, 180, 178, "/mapCorner.png");
        if (by > yMax) {
            g.setColor(Palette.palette[178]);
            g.fillTriangle(cx, by, x2 - arrowSize, yMax, x2 + arrowSize, yMax);
            g.setColor(Palette.palette[180]);
            g.drawLine(cx, by, x2 - arrowSize, yMax);
            g.drawLine(cx, by, x2 + arrowSize, yMax);
        }
        ScreenUtil.drawCornerButton(g, xMin + 5, yMin + 5, iconHeight, titleHeight, 1, 116, 115, "/smallPictogramCorner.png");
        activeTurn.drawTurnIcon(g, xMin + 5 + iconRadius, yMin + 5 + titleHeight / 2, true, Palette.palette[115]);

        g.setColor(Palette.palette[179]);
        textPanel.paintItems(g, xMin + 10 + iconHeight, yMin + cornerSize + 5);
    }

    /**
     * Fills the map band and lays a checkerboard of 8-pixel squares that moves with the centre, so
     * panning over missing tiles still shows motion.
     */
    private void paintGrid(Graphics g) {
        g.setColor(0xf3f3f3);
        g.fillRect(0, contentTop, viewWidth, viewHeight);
        g.setColor(0xe0e0e0);
        int gridX = centerX;
        int gridY = centerY;
        // In a zoom-out preview the grid position is halved once for each power of two between the
        // preview scale and zoom, matching the shrunk tiles.
        if (zoomPreview) {
            float factor = scale;
            while (factor < zoom) {
                gridX /= 2;
                gridY /= 2;
                factor *= 2;
            }
        }

        int sw = 8;
        int xOffs = gridX - viewWidth / 2;
        int yOffs = gridY - viewHeight / 2;
        int xc = xOffs / sw;
        int yc = yOffs / sw;
        // Starts the pattern at a square boundary 8 to 15 pixels outside the left and top edges.
        // The vertical offset is taken with the sign reversed because Mercator y grows northward.
        xOffs = xc*sw - xOffs - sw;
        yOffs = gridY - yc * sw - viewHeight / 2 - sw;
        int xMax = viewWidth ;
        int yMax = viewHeight;
        int x = xOffs;
        int cx = xc;
        while (x < xMax) {
            int y = yOffs;
            int cy = yc;
            while (y < yMax) {
                // Checkerboard pattern
                if ((cx + cy) % 2 == 0) {
                    g.fillRect(x, contentTop + y, sw, sw);
                }
                y += sw;
                cy++;
            }
            x += sw;
            cx++;
        }
    }

    /**
     * Finds the route turn closest to the view centre. Candidates are inner junctions without a
     * place, inside the view widened by 0.02° in longitude and 0.06° in latitude, and within 50
     * pixels of the screen. A hit must be nearer than hitRadius, measured to the turn or to its
     * offset icon position.
     */
    private TurnInstruction drawRouteTurns(Graphics g, int dx, int dy, Route route, BoundingBox area, int color, float metersScale, Vector selectedItems) {
        ScreenPoint point = new ScreenPoint();
        BoundingBox targetArea = new BoundingBox(
                area.minX - 0.02f,
                area.minY - 0.06f,
                area.maxX + 0.02f,
                area.maxY + 0.06f);
        int turnCount = route.junctionCount();
        int bestDistance = hitRadius;
        TurnInstruction turnHit = null;
        // The first and last junctions are skipped.
        for (int i = turnCount - 2; i > 0; i--) {
            TurnInstruction turn = route.junctionAt(i);
            if (targetArea.containsPoint(turn) && turn.place == null) {
                setViewRect(turn, point);
                if (point.isWithinBounds(viewWidth, viewHeight, 50)) {
                    int distMarker = point.distanceSquared(viewWidth / 2, viewHeight / 2);
                    int distIcon = point.distanceSquared(viewWidth / 2 - TurnInstruction.waypointOffsetX, viewHeight / 2 - TurnInstruction.waypointOffsetY);
                    if (distMarker < bestDistance) {
                        bestDistance = distMarker;
                        turnHit = turn;
                    }
                    if (distIcon < bestDistance) {
                        bestDistance = distIcon;
                        turnHit = turn;
                    }
                }
            }
        }
        // Any route point whose place lies near the centre is added to the selection and cancels
        // the turn hit, so the callout shows places rather than the track.
        for (int i = route.getItems().size()-1; i >= 0; i--) {
            RouteSegment turn = route.pointSegmentAt(i);
            if (area.containsPoint(turn)) {
                setViewRect(turn, tileRect);
                Place item = turn.place;
                if (isNear(tileRect, 0) && !selectedItems.contains(item)) {
                    // Always prefer nearby place objects instead of track
                    selectedItems.addElement(item);
                    turnHit = null;
                }
            }
        }
        return turnHit;
    }

    /**
     * true when the point, moved up by offsetY pixels, lies within hitRadius (squared) of the
     * map's centre.
     */
    private boolean isNear(ScreenPoint tileRect, int offsetY) {
        int dx = tileRect.x - viewWidth / 2;
        int dy = tileRect.y - viewHeight / 2 - offsetY;
        int dist = dx * dx + dy * dy;
        return dist < hitRadius;
    }

    /**
     * Adds to selectedItems the category's places that lie in the area and near the centre,
     * allowing for each item's getOrder() vertical offset. Items already listed are not added
     * twice.
     */
    private void drawPoiMarkers(Graphics g, int dx, int dy, BoundingBox area, boolean selected, PoiCategory poiCategory, Vector selectedItems) {
        for (int i = 0; i < poiCategory.size(); i++) {
            Place item = poiCategory.getItem(i);
            GeoPoint point = item.position;
            if (point != null && area.containsPoint(point)) {
                setViewRect(point, tileRect);
                if (isNear(tileRect, item.getOrder()) && !selectedItems.contains(item)) {
                    selectedItems.addElement(item);
                }
            }
        }
    }

    /**
     * The same near-centre collection, applied to the stored favourite destinations.
     */
    private void drawDestinations(Graphics g, int dx, int dy, BoundingBox area, boolean selected, DestinationStore destinationStore, Vector selectedItems) {
        for (int i = 0; i < destinationStore.size(); i++) {
            Place item = destinationStore.get(i);
            GeoPoint point = item.position;
            if (point != null && area.containsPoint(point)) {
                setViewRect(point, tileRect);
                if (isNear(tileRect, item.getOrder()) && !selectedItems.contains(item)) {
                    selectedItems.addElement(item);
                }
            }
        }
    }

    /**
     * Accident messages that intersect the area are drawn as a 30×28 badge at the map's top-left
     * corner. Any other message is added once, the first time one of its locations falls near the
     * centre.
     */
    private void drawTraffic(Graphics g, int dx, int dy, BoundingBox area, boolean selected, TrafficMessageSet trafficMessages, Vector selectedItems) {
        for (int i = 0; i < trafficMessages.size(); i++) {
            TrafficMessage warning = trafficMessages.getMessage(i);
            if (warning.isAccident()) {
                if (area.intersects(warning.area)) {
                    g.setColor(0xffffff);
                    g.fillRect(dx + 5, dy + 5, 30, 28);
                    g.setColor(0);
                    g.drawRect(dx + 5, dy + 5, 30, 28);
                    warning.paintItem(g, dx + 5 + 15, dy + 5 + 14, 3);
                }
            } else {
                TaggedPoint[] points = warning.locations;
                boolean found = false;
                for (int j = 0; j < points.length; j++) {
                    if (area.containsPoint(points[j])) {
                        setViewRect(points[j], tileRect);
                        if (!found && isNear(tileRect, 0) && !selectedItems.contains(warning)) {
                            selectedItems.addElement(warning);
                            found = true;
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Hit-tests route restrictions and then the overlay at a screen point, adding matching
     * messages to items.
     */
    public boolean collectTraffic(TrafficMessageSet routeWarnings, TrafficMessageSet trafficOverlay, int screenX, int screenY, Vector items) {
        boolean routeHit = false;
        if (routeWarnings != null) {
            routeHit = collectTrafficInto(routeWarnings, screenX, screenY, items, routeHit);
        }
        if (trafficOverlay != null) {
            routeHit = collectTrafficInto(trafficOverlay, screenX, screenY, items, routeHit);
        }
        return routeHit;
    }

    /**
     * Adds each non-accident message that has any on-screen location within hitRadius of the
     * point. The contains checks keep every message to a single entry.
     */
    private boolean collectTrafficInto(TrafficMessageSet trafficMessages, int screenX, int screenY, Vector items, boolean routeHit) {
        ScreenPoint point = new ScreenPoint();
        for (int i = 0; i < trafficMessages.size(); i++) {
            TrafficMessage tm = trafficMessages.getMessage(i);
            if (!tm.isAccident() && !routeHit && !items.contains(tm)) {
                TaggedPoint[] points = tm.locations;
                for (int j = 0; j < points.length; j++) {
                    setViewRect(points[j], point);
                    if (point.isInside() && !items.contains(tm) && (point.x - screenX) * (point.x - screenX) + (point.y - screenY) * (point.y - screenY) < hitRadius) {
                            items.addElement(tm);
                    }
                }
            }
        }
        return routeHit;
    }

    /**
     * Longitude in degrees times zoom gives the x pixel, truncated toward zero.
     */
    private int scaleToPixels(float value, float multiplier) {
        return (int) (value * multiplier);
    }

    /**
     * Mercator y is ln((1+sin φ)/cos φ) in degrees, times zoom, so that one pixel spans equal
     * angles on both axes. Latitude 0 gives 0, and y rises northward.
     */
    private int mercatorY(float latitude, float zoom) {
        double radians = Math.toRadians(latitude);
        return (int) ((zoom) * Math.toDegrees(ScreenUtil.logApprox((1 + Math.sin(radians))/ Math.cos(radians))));
    }

    /**
     * Projects a point at the current zoom into map-area coordinates, with y flipped so that north
     * is up. setX and setY also receive the view size along with the coordinate.
     */
    private void setViewRect(GeoPoint point, ScreenPoint viewRect) {
        viewRect.clearOutcode();
        int x = scaleToPixels(point.lon, zoom);
        int y = mercatorY(point.lat, zoom);
        viewRect.setX(x - centerX + viewWidth / 2, viewWidth);
        viewRect.setY(centerY - y + viewHeight / 2, viewHeight);
    }

    /**
     * The same projection at the preview scale around currentPoint, which must be set; paint sets
     * it whenever zoomPreview is on.
     */
    private void setViewRectFromCenter(ScreenPoint r, GeoPoint point) {
        r.clearOutcode();
        int cx = scaleToPixels(currentPoint.lon, scale);
        int cy = mercatorY(currentPoint.lat, scale);
        int x = scaleToPixels(point.lon, scale);
        int y = mercatorY(point.lat, scale);
        r.setX(x - cx + viewWidth / 2, viewWidth);
        r.setY(cy - y + viewHeight / 2, viewHeight);
    }

    /**
     * Inverts setViewRect: lon = x / zoom, and lat = 2·atan(exp(y in radians / zoom)) − 90°, which
     * undoes mercatorY.
     */
    private GeoPoint screenToGeo(int dx, int dy) {
        int x = dx + centerX - viewWidth / 2;
        int mercatorY = centerY - dy + viewHeight / 2;
        float lon = x / zoom;
        float lat = (float) (Math.toDegrees(2 * ScreenUtil.atanApprox((float) ScreenUtil.expApprox(Math.toRadians(mercatorY) / zoom)) - Math.PI / 2));
        return new GeoPoint(lat, lon);
    }

    private GeoPoint getCenterPoint() {
        return screenToGeo(viewWidth / 2, viewHeight / 2);
    }

    /**
     * The car marker is scaled to one fifteenth of the view's shorter side.
     */
    private final void drawGpsMarker(Graphics g, int heading, int dx, int dy) {
        ScreenUtil.drawCarMarker(g, heading, dx, dy, Math.min(viewWidth, viewHeight) / 15, Lightpilot.navigator.isWalkingMode(), false);
    }

    /**
     * newZoom is not used; the point is the preview centre when one exists, otherwise the view
     * centre.
     */
    public GeoPoint getPointAt(float newZoom) {
        if (currentPoint == null) {
            return getCenterPoint();
        } else {
            return currentPoint;
        }
    }

    /**
     * Percentage difference relative to the smaller of the two values, after both go through
     * ScreenUtil.roundZoom. Example: rounded values 100 and 104 give 4.
     */
    public int zoomDifference(float avalue, float bvalue) {
        float a = ScreenUtil.roundZoom(avalue, 12);
        float b = ScreenUtil.roundZoom(bvalue, 12);
        // Return the difference in percent
        return (int) (100 * Math.abs(a - b) / Math.min(a, b));
    }

    /**
     * Opens details directly for a lone Place, otherwise a list. collectNearby adds a map-position
     * place when nothing is hit, so the list is never empty.
     */
    private void showNear(int dx, int dy) {
        Vector nearbyItems = new Vector();
        collectNearby(dx, dy, nearbyItems);
        if (nearbyItems.size() == 1 && nearbyItems.elementAt(0) instanceof Place) {
            ((Place) nearbyItems.elementAt(0)).showDetails(screenNumber, true);
        } else {
            ItemDetailScreen.showItems(nearbyItems, false, 0);
        }
    }

    /**
     * Repaints only on an actual change and when asked to.
     */
    private void setFollowMode(boolean follow, boolean redraw) {
        if (Settings.mapFollow != follow) {
            Settings.mapFollow = follow;
            if (redraw) {
                repaint(false);
            }
        }
    }

    /**
     * Changing the layer drops the tile cache and any pending request, lifts the retry block and
     * saves settings. The scale limits are taken from the matching layer whenever it is in the
     * known list.
     */
    private void setLayerId(int layerId) {
        if (Settings.mapLayer != layerId) {
            redrawPending = false;
            Settings.mapLayer = layerId;
            resetTiles();
            Lightpilot.saveSettings();
        }
        MapLayer newLayer = findLayer(Settings.mapLayer);
        if (newLayer != null) {
            maxScale = newLayer.maxValue;
            minScale = newLayer.minValue;
        }
    }

    /**
     * Releasing a key after a pan repaints once so the frame reflects the end of the pan.
     */
    public void keyUp(int keyCode) {
        if (panning) {
            panning = false;
            repaint(false);
        }
    }

    /**
     * Key presses pan, with a step that grows while the key is held, or dispatch commands. Returns
     * false once a command has been dispatched, and true for pan keys and keys left unhandled.
     */
    public boolean handleKeyPress(int keyCode, boolean longPress) {
        Lightpilot.logMessage("press: " + keyCode + ", " + longPress);
        // On legacy devices that give no long-press signal, a press within 1 s plus the last frame
        // time of the previous one is treated as held, unless it is a vertical or horizontal key
        // that differs from the last one of its kind.
        if (Lightpilot.legacyDevice && System.currentTimeMillis() - lastInteractionTime < 1000 + frameMillis) {
            // Within the grace period a repeated key is treated as held down
            if ((keyCode == Canvas.DOWN || keyCode == Canvas.UP) && keyCode != lastKey) {
                lastKey = keyCode;
            } else if ((keyCode == Canvas.LEFT || keyCode == Canvas.RIGHT) && keyCode != repeatKey) {
                repeatKey = keyCode;
            } else {
                longPress = true;
            }
        }
        if (longPress) {
            firstKeyPress = false;
        }
        // The step grows by one pixel for each repeated press and reaches at most 15; a fresh
        // press resets it to 1.
        keyRepeatCount = longPress ? Math.min(keyRepeatCount + 1, 15) : 1;

        int keyRepeatSpeed = keyRepeatCount;

        lastInteractionTime = System.currentTimeMillis();
        boolean moved;
        // Up pans with a positive y offset, moving the view north, because Mercator y grows
        // northward.
        switch (ScreenUtil.passThrough(keyCode)) {
            case Canvas.UP:
            case 268435201:
                moved = panBy(0, keyRepeatSpeed);
                break;
            case Canvas.LEFT:
                moved = panBy(-keyRepeatSpeed, 0);
                break;
            case Canvas.RIGHT:
                moved = panBy(keyRepeatSpeed, 0);
                break;
            case Canvas.DOWN:
            case 268435202:
                moved = panBy(0, -keyRepeatSpeed);
                break;
            case Canvas.FIRE:
                handleCommand((short) 22);
                return false;
            case 48:
                handleCommand((short) 503);
                return false;
            case 49:
                handleCommand((short) 63);
                return false;
            case 51:
                handleCommand((short) 64);
                return false;
            case 52:
                if (Lightpilot.peekHistory() == 4) {
                    handleCommand((short) 0);
                }
                return false;
            case 53:
                handleCommand((short) 41);
                return false;
            case 54:
                handleCommand(Settings.mapFollow ? (short) 70 : (short) 157);
                return false;
            case 268435203:
                showMenu();
                return false;
            case 268435204:
            case 268435205:
                handleCommand((short) 0);
                return false;
            default:
                return true;
        }
        // A repaint is requested only when the pan starts from rest; later steps are picked up by
        // the frames that follow.
        if (moved) {
            Lightpilot.getCurrentCanvas().requestRepaint(false, true);
        }
        return true;
    }

    /**
     * Builds the menu: search entries, follow toggles when the GPS is ready, and one entry for
     * each layer available at this zoom. Layer entries use command 1000 + type, which
     * handleCommand maps back to a layer id.
     */
    public Vector getMenuItems() {
        Vector options = new Vector();
        options.addElement(SearchCommand.buildSearchMenu(3));
        if (Lightpilot.gpsReceiver.isDriverReady()) {
            if (Settings.mapFollow) {
                options.addElement(new SearchCommand("Suivi désactivé",         (short) 70, Palette.titleText, "6"));
            } else {
                options.addElement(new SearchCommand("Montrer la pos. act.", (short) 503, Palette.titleText));
                options.addElement(new SearchCommand("Suivi activé",           (short) 157, Palette.titleText, "6"));
            }
        }
        if (hasMultipleLayers(false)) {
            for (int i = 0; i < mapLayers.length; i++) {
                MapLayer layer = mapLayers[i];
                if (layer.contains(zoom)) {
                    String layerName = layer.getName();
                    if (layerName != null) {
                        options.addElement(new SearchCommand(layerName, (short) (1000 + layer.type)));
                    }
                }
            }
        }

        return options;
    }

    /**
     * Moves the target, with y clamped to ±80° latitude, and restarts the pan timer. Returns true
     * when the view was at rest before this call.
     */
    private boolean panBy(int dx, int dy) {
        boolean wasIdle = targetX == centerX && targetY == centerY;
        // Convert to display coordinates...
        if (zoomPreview) {
            float factor = scale;
            while (factor < zoom) {
                dx = dx * 2;
                dy = dy * 2;
                factor *= 2;
            }
            startPanAnimation(false);
        } else {
            startPanAnimation(true);
        }
        synchronized (stateLock){
            targetX += dx;
            targetY = clampOffset(targetY + dy);
        }
        return wasIdle;
    }

    /**
     * Clamps a Mercator y to the values for ±80° latitude at the current zoom.
     */
    private int clampOffset(int offset) {
        int maxLatitude = 80;
        int maxValue = mercatorY(maxLatitude, zoom);
        int absValue = Math.abs(offset);
        if (absValue < maxValue) {
            return offset;
        } else if (offset > 0) {
            return maxValue;
        } else {
            return -maxValue;
        }
    }

    /**
     * The new empty cache means paint requests every visible tile again; the in-flight request is
     * cancelled so its reply is ignored.
     */
    public void resetTiles() {
        visibleTiles = new Vector();
        cancelTask();
        repaint(false);
    }

    /**
     * Runs menu and key commands. Until the first centre is set, only command 3 (passed to the
     * base class) and command 0 (back) have any effect.
     */
    public void handleCommand(short command) {
        if (command != 3 && !isReady()) {
            if (command == 0) {
                Lightpilot.popScreen();
            }
            return;
        }
        switch (command) {
            case 0:
                Lightpilot.popScreen();
                break;
            case 20:
                GeoPoint start = getCenterPoint();
                FindDialog.show(0, new Place((byte) 3, "Position sur carte", null, start), null, "Trouver à proximité");
                break;
            case 21:
                Lightpilot.showAlert("Zoom", "Zoom avant/arrière avec \nles touches 1 et 3.", Lightpilot.activeDialog).scheduleShow(5000L);
                break;
            case 22:
                // The fire key lists the items under a visible cursor. Otherwise it shows the
                // cursor by starting the pan timer.
                if (cursorCentered) {
                    showNear(viewWidth / 2, viewHeight / 2);
                } else {
                    startPanAnimation(true);
                    repaint(false);
                }
                break;
            case 41:
                lastInteractionTime = System.currentTimeMillis();
                Lightpilot.navigateTo(32, true);
                break;
            case 45:
                SubscriptionScreen.show(attributionText);
                break;
            case 63: {
                // Outside a preview, the preview starts at the current zoom with no preview
                // centre; an existing preview keeps its scale and centre.
                if (!zoomPreview) {
                    scale = zoom;
                    currentPoint = null;
                }
                ZoomSlider zoomSlider = new ZoomSlider(this, false);
                zoomSlider.zoomIn();
                Lightpilot.showDialog(zoomSlider);
                break;
            }
            case 64: {
                if (!zoomPreview) {
                    scale = zoom;
                    currentPoint = null;
                }
                ZoomSlider zoomSlider = new ZoomSlider(this, false);
                zoomSlider.zoomOut();
                Lightpilot.showDialog(zoomSlider);
                break;
            }
            case 66:
                showMenu();
                break;
            case 70:
                setFollowMode(false, true);
                break;
            // Fired 3 s after the last pan. It hides the cursor and marks the zoom as pending;
            // outside a preview it also ends the pan, so following and traffic queries resume.
            case 119:
                cursorCentered = false;
                zoomPending = true;
                if (!zoomPreview) {
                    panning = false;
                    zoomRequested = false;
                }
                repaint(false);
                break;
            case 122:
                ScreenUtil.openUrl("http://maplegend.example/wse1/mapLegend.jsp");
                break;
            case 129:
                if (!myLocationMarked) {
                    ScreenUtil.noOp();
                }
                myLocationMarked = true;
                cursorCentered = false;
                repaint(false);
                break;
            // Shows a fixed informational alert about the terrain map.
            case 131:
                StringBuffer creditsText = new StringBuffer();
                creditsText.append("Terrängkartan i Vägvisaren baserar sig på Lantmäteriets GSD-Terrängkarta i digital form. Kartmaterialet utgörs av data i vektorform för administrativ indelning (län och kommun), gator, allmänna och enskilda vägar, järnvägar, kraftledningar, hydrografi, olika typer av bebyggelseområden och byggnader, olika typer av skog, öppen mark och sankmark, berg i dagen, blockmark samt restriktioner för markanvändning, karttext och höjdkurvor. Detaljeringsgraden är hög med exv. småvägar, stigar och vägbommar, badplatser, fornlämningar redovisade.\n\n");
                creditsText.append("Välj menyvalet Teckenförklaring i Vägvisaren för att se en teckenförklaring för Terrängkartan.\n\n");
                creditsText.append("Terrängkartan är heltäckande över landet förutom i de inre delarna av Norrbottens, Västerbottens och norra Jämtlands län.\n\n");
                creditsText.append("Terrängkartan täcker följande områden:\n\n");
                creditsText.append("AB Stockholms län, C Uppsala län, D Södermanlands län, E Östergtlands län, F Jönköpings län, G Kronobergs län, H Kalmar län, I Gotlands län, K Blekinge län, M Skåne län, N Hallands län, O Västra Götalands län, S Värmlands län, T Örebro län, U Västmanlands län, W Dalarnas län, X Gävleborgs län, Y Västernorrlands län och Z Jämtlands län (Ej norra delen)");
                Lightpilot.showAlert("Om terrängkartan", creditsText.toString(), null);
                break;
            case 157:
                setFollowMode(true, true);
                break;
            case 164:
                break;
            case 503:
                applyCenter(Lightpilot.gpsReceiver.position, zoom);
                break;
            // Opens the route overview only when the navigator is in a state other than 0 or 1.
            case 603: {
                Locator navigator = Lightpilot.navigator;
                if (navigator != null && navigator.getState() != 0 && navigator.getState() != 1) {
                    onRouteRequest(navigator.getRoute());
                }
                break;
            }
            // Maps the menu's layer entries back to layer ids 0 to 3.
            case 1000:
            case 1001:
            case 1002:
            case 1003:
                setLayerId(command - 1000);
                break;
            default:
                super.handleCommand(command);
                break;
        }
    }


    /**
     * Restarts the 3 s timer for command 119: the earlier schedule is cancelled, so the command
     * fires 3 s after the last call. The argument decides whether the centre cursor shows while
     * panning.
     */
    private void startPanAnimation(boolean hide) {
        redrawPending = false;
        cursorCentered = hide;
        panning = true;
        zoomRequested = true;
        zoomPending = false;
        Lightpilot.appController.cancel(this, (short) 119);
        Lightpilot.appController.schedule(3000L, (short) 119, this);
    }

    /**
     * Squared pixel distance from the screen point to the projected point. Off-screen points
     * return 100000, which keeps them out of any hit test with a smaller hitRadius.
     */
    private int collectNearestDistance(int screenX, int screenY, GeoPoint point) {
        setViewRect(point, tileRect);
        if (tileRect.isInside()) {
            return (screenX - tileRect.x) * (screenX - tileRect.x) + (screenY - tileRect.y) * (screenY - tileRect.y);
        }
        return 100000;
    }

    /**
     * Gathers everything within hitRadius of a screen point, in this order: route places, traffic,
     * shown POIs, favourites, the Locator POI layer, the selection, and the GPS position. Returns
     * true only when nothing was hit.
     */
    private boolean collectNearby(int screenX, int screenY, Vector items) {
        Route route = Lightpilot.navigator.getRoute();
        if (route != null) {
            for (int i = 0, mx = route.getItems().size(); i < mx; i++) {
                RouteSegment turn = route.pointSegmentAt(i);
                int distMarker = collectNearestDistance(screenX, screenY, turn);
                if (distMarker < hitRadius) {
                    items.addElement(turn.place);
                }
            }
        }

        if (collectTraffic(route != null ? route.restrictions : null, hasRouteLayer() ? routeOverlay : null, screenX, screenY, items)) {
            return false;
        }

        if (shownPois != null && enabled) {
            for (int i = 0; i < shownPois.size(); i++) {
                Place item = shownPois.getItem(i);
                GeoPoint point = item.position;
                int yOffset = item.getOrder();
                // Shown POIs are added without a duplicate check; the lists that follow do check.
                if (point != null && collectNearestDistance(screenX, screenY + yOffset, point) < hitRadius) {
                    items.addElement(item);
                }
            }
        }
        if (Settings.showNames) {
            DestinationStore destinationStore = FavouritesScreen.getFavourites();
            for (int i = 0; i < destinationStore.size(); i++) {
                Place item = destinationStore.get(i);
                GeoPoint point = item.position;
                int yOffset = item.getOrder();
                if (point != null && collectNearestDistance(screenX, screenY + yOffset, point) < hitRadius && !items.contains(item)) {
                    items.addElement(item);
                }
            }
        }
        if (hasSatelliteLayer()) {
            PoiCategory poiCategory = Locator.poiCategory;
            for (int i = 0; i < poiCategory.size(); i++) {
                Place item = poiCategory.getItem(i);
                GeoPoint point = item.position;
                int yOffset = item.getOrder();
                if (point != null && collectNearestDistance(screenX, screenY + yOffset, point) < hitRadius && !items.contains(item)) {
                    items.addElement(item);
                }
            }
        }

        if (selectedItem != null) {
            if (collectNearestDistance(screenX, screenY + selectedItem.getOrder(), selectedItem.position) < hitRadius && !items.contains(selectedItem)) {
                items.addElement(selectedItem);
            }
        }
        if (Lightpilot.gpsReceiver.isDriverReady()) {
            GpsFix fix = Lightpilot.gpsReceiver.position;
            if (collectNearestDistance(screenX, screenY, fix) < hitRadius) {
                items.addElement(createMarker(fix));
            }
        }
        // With nothing hit, a place for the touched map position is added, so callers always get
        // at least one item.
        if (items.size() == 0) {
            GeoPoint center = screenToGeo(screenX, screenY);
            items.addElement(new Place((byte) 3, "Position sur carte", null, center));
            return true;
        }
        return false;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Integer exponents use repeated multiplication, and negative ones take the reciprocal.
     * Example: pow(10, 2) = 100, and pow(10, -2) = 1/100. Other exponents use exp(pow·ln x) for
     * positive x and return NaN for negative x.
     */
    public static float pow(float x, float pow) {
        if (pow == 0) {
            return 1;
        } else if (pow == 1) {
            return x;
        } else if (x == 0) {
            return 0;
        } else if (x == 1) {
            return 1;
        } else {
            long longPow = (long) Math.floor(pow);
            if ((double) pow == longPow) {
                boolean isReciproc = pow < 0;
                float ret = x;
                long i = 1;
                for (; i < (isReciproc ? -longPow : longPow); i++) {
                    ret = ret * x;
                }
                return isReciproc ? 1 / ret : ret;
            } else if (x > 0) {
                return (float) ScreenUtil.expApprox(pow * ScreenUtil.logApprox(x));
            } else {
                return Float.NaN;
            }
        }
    }

    /**
     * Counts the layers available at the zoom, or at the preview scale when the argument is true
     * and a preview is active. true means at least two are available.
     */
    private boolean hasMultipleLayers(boolean ignorePending) {
        float distance = zoomPreview && ignorePending ? scale : zoom;
        int count = 0;
        if (mapLayers != null) {
            for (int i = 0; i < mapLayers.length; i++) {
                if (mapLayers[i].contains(distance)) {
                    count++;
                }
            }
        }
        return count > 1;
    }

    /**
     * Returns null before any layer list arrives or when no layer has the given type.
     */
    private MapLayer findLayer(int layerId) {
        if (mapLayers != null) {
            for (int i = 0; i < mapLayers.length; i++) {
                if (mapLayers[i].type == layerId) {
                    return mapLayers[i];
                }
            }
        }
        return null;
    }

    /**
     * Draws a bar for a round distance (1, 2, 5 or 10 times a power of ten) near the length that
     * 50 pixels cover, labelled in m or km, or in yds or mi. Example: 50 px covering 340 m gives
     * step 100 and value 3.4, so a 200 m bar of 29 px.
     */
    private static void drawScale(Graphics g, int by, int linePos, float pixelsPerMeter, boolean imperial) {
        // Draw scale
        int zoomStep = 0;
        float squaresInMeters = 50.0f / pixelsPerMeter;
        // Default to m/km; factor is meters per unit
        float factor = imperial ? 0.9144f : 1.0f;
        String units;
        // Switches to km or mi once 50 pixels cover 750 of the smaller unit. For example, 1234 m
        // becomes 1.234 km and yields a 1 km bar about 40 px wide.
        if (squaresInMeters / factor < 750) {
            units = imperial ? " yds" : " m";
        } else {
            units = imperial ? " mi" : " km";
            factor = imperial ? 1609.344f : 1000.0f;
        }
        squaresInMeters /= factor;
        // Dividing by ln 10 gives log10, truncated toward zero, so any value below 10 uses step 1.
        int decimals = (int)((float) ScreenUtil.logApprox(squaresInMeters) / 2.302585f);
        int step = (int) pow(10, decimals);
        float value = squaresInMeters/step;
        if (value < 1.5f) {
            zoomStep = step * 1;
        } else if (value < 3.5f) {
            zoomStep = step * 2;
        } else if (value < 7.5f) {
            zoomStep = step * 5;
        } else {
            zoomStep = step * 10;
        }
        int w = (int) (zoomStep * factor * pixelsPerMeter);
        String msg = Integer.toString(zoomStep) + units;

        int scaleX = 5;
        int scaleY = linePos;
        g.setColor(0);
        g.drawRect(scaleX, scaleY + Theme.plainFont.lineHeight / 2 - 4, w, 4);
        Theme.plainFont.drawTextAligned(g, msg, false, scaleX + w + 4, scaleY, 149, 148);
    }
}
