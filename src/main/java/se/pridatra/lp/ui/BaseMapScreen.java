/*
 * Shared base for map screens: it holds the map scale, which starts at 8534 and is checked against
 * the static bounds 75600 and 22.7, along with the display mode, the shown point and the POI set.
 * Drawing, zooming and route and marker handling are left to subclasses. Subclasses reuse its
 * helpers to size grid cells, turn a GPS fix into a place marker and paint the corner button with
 * the car marker.
 */
package se.pridatra.lp.ui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.BoundingBox;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.GpsFix;
import se.pridatra.lp.util.PoiCategory;
import se.pridatra.lp.util.Place;
import se.pridatra.lp.util.ScreenUtil;

public abstract class BaseMapScreen extends BaseForm {
public float scale;
protected byte mode;
public boolean zoomPreview;

public GeoPoint currentPoint;
public PoiCategory shownPois;
public boolean enabled;

public static float maxScale = 75600.0f;

public static float minScale = 22.7f;

public BaseMapScreen(final PaintCanvas paintCanvas, final int offset) {
super(paintCanvas, offset, 3);
mode = 0;
zoomPreview = false;
scale = 8534.0f;
currentPoint = null;
shownPois = null;
enabled = true;
title = "Carte";
}

/**
 * Cuts the longer screen side into 30-pixel slices and squares the count; a 240x320 screen gives
 * 320/30 = 10 slices and an area of 100.
 */
protected int getCellArea() {
final int n = Math.max(width, height) / 30;
return n * n;
}

public abstract float getDistance();

public abstract void showResult(final PoiCategory items);

public abstract void showRoute(final BoundingBox box, final Place item);

public abstract void showMarker(final Place item);

public abstract void setMarker(final Place item, final boolean zoom);

public abstract void onRouteRequest(final Route route);

public abstract void refresh();

public abstract GeoPoint getPointAt(final float newZoom);

public float getMaxScale() {
return BaseMapScreen.maxScale;
}

public abstract void setZoom(final float newZoomLevel);

public void onShow() {
}

public abstract boolean isReady();

/**
 * The fix supplies both the title and the location, and null is passed as the third argument.
 */
protected Place createMarker(final GpsFix gpsFix) {
return new Place((byte)3, gpsFix.getTitle(), null, gpsFix);
}

/**
 * The 30x28 button sits 5 pixels in from the right edge and 5 below contentTop, and the car marker
 * is centred on it at (right - 20, contentTop + 19); without a fix the heading argument is -1
 * instead of 90.
 */
protected void drawCorner(final Graphics graphics, final int right, final boolean hasFix) {
ScreenUtil.drawCornerButton(graphics, right - 30 - 5, this.contentTop + 5, 30, 28, 1, 127, 129, "/trafficCorner.png");
ScreenUtil.drawCarMarker(graphics, hasFix ? 90 : -1, right - 30 - 5 + 15, this.contentTop + 5 + 14, 8, Lightpilot.navigator.isWalkingMode(), true);
}
}
