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
public boolean visible2;

public GeoPoint currentPoint;
public PoiCategory selectedRoute;
public boolean enabled;

public static float maxTime = 75600.0f;

public static float speed = 22.7f;

public BaseMapScreen(final PaintCanvas paintCanvas, final int n) {
super(paintCanvas, n, 3);
mode = 0;
visible2 = false;
scale = 8534.0f;
currentPoint = null;
selectedRoute = null;
enabled = true;
title = "Carte";
}

protected int getCellArea() {
final int n = Math.max(width, height) / 30;
return n * n;
}

public abstract float getDistance();

public abstract void showResult(final PoiCategory p0);

public abstract void showRoute(final BoundingBox p0, final Place p1);

public abstract void showMarker(final Place p0);

public abstract void setMarker(final Place p0, final boolean p1);

public abstract void onRouteRequest(final Route p0);

public abstract void refresh();

public abstract GeoPoint getPointAt(final float p0);

public float getMaxTime() {
return BaseMapScreen.maxTime;
}

public abstract void setZoom(final float p0);

public void onShow() {
}

public abstract boolean isReady();

protected Place createMarker(final GpsFix gpsFix) {
return new Place((byte)3, gpsFix.getTitle(), null, gpsFix);
}

protected void drawCorner(final Graphics graphics, final int n, final boolean b) {
ScreenUtil.drawCornerButton(graphics, n - 30 - 5, this.contentTop + 5, 30, 28, 1, 127, 129, "/trafficCorner.png");
ScreenUtil.drawCarMarker(graphics, b ? 90 : -1, n - 30 - 5 + 15, this.contentTop + 5 + 14, 8, Lightpilot.navigator.isWalkingMode(), true);
}
}
