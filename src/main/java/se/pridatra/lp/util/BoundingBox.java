/*
 * Keeps a rectangle in degrees in which X holds latitude and Y holds longitude, as include passes
 * lat as x and lon as y. A new box starts inverted, with each max at the low sentinel and each min
 * at the high one, so the first extend sets both edges to that point. After that, extend, include
 * and merge grow the box, and the contains and intersects tests read it. The expand and
 * computeZoom methods scale the box by the cosine factor that ScreenUtil.cosAbsDegrees gives for
 * the centre latitude.
 */
package se.pridatra.lp.util;

public final class BoundingBox {
    public float maxX = -2147483648.0f;
    public float minX = 2147483648.0f;
    public float maxY = -2147483648.0f;
    public float minY = 2147483648.0f;

    public void include(GeoPoint other) {
        extend(other.lat, other.lon);
    }

    public BoundingBox() {
    }

    public BoundingBox(float fminX, float fminY, float fmaxX, float fmaxY) {
        this.minX = fminX;
        this.minY = fminY;
        this.maxX = fmaxX;
        this.maxY = fmaxY;
    }

    /**
     * Takes coordinates scaled by 100000, so 5934000 becomes 59.34 degrees.
     */
    public BoundingBox(int minXE5, int minYE5, int maxXE5, int maxYE5) {
        this.minX = minXE5 / 100000.0f;
        this.minY = minYE5 / 100000.0f;
        this.maxX = maxXE5 / 100000.0f;
        this.maxY = maxYE5 / 100000.0f;
    }

    public boolean intersects(BoundingBox box) {
        // Each test is a strict inequality, so boxes whose edges only touch still count as
        // intersecting.
        return !(box.maxY < this.minY || box.minY > this.maxY || box.maxX < this.minX || box.minX > this.maxX);
    }

    public boolean containsPoint(GeoPoint point) {
        return point.lat <= this.maxX && point.lat >= this.minX && point.lon <= this.maxY && point.lon >= this.minY;
    }

    public boolean containsBox(BoundingBox box) {
        return box.maxX <= this.maxX && box.minX >= this.minX && box.maxY <= this.maxY && box.minY >= this.minY;
    }

    public void extend(float x, float y) {
        if (x > this.maxX) {
            this.maxX = x;
        }
        if (x < this.minX) {
            this.minX = x;
        }
        if (y > this.maxY) {
            this.maxY = y;
        }
        if (y < this.minY) {
            this.minY = y;
        }
    }

    public void merge(BoundingBox box) {
        extend(box.minX, box.minY);
        extend(box.maxX, box.maxY);
    }

    public GeoPoint center() {
        return new GeoPoint((this.maxX + this.minX) / 2.0f, (this.maxY + this.minY) / 2.0f);
    }

    public void expand(int meters) {
        float cx = (this.maxX + this.minX) / 2.0f;
        // roughly 111120 metres per degree of latitude
        float dx = meters / 111120.0f;
        // Longitude degrees shrink with latitude, so the Y margin is dx divided by the cosine
        // factor. With a factor of 0.5, expand(1000) adds about 0.009 to each X edge and about
        // 0.018 to each Y edge.
        float dy = dx / ScreenUtil.cosAbsDegrees(cx);
        this.minX -= dx;
        this.maxX += dx;
        this.minY -= dy;
        this.maxY += dy;
    }

    public float computeZoom(int screenHeight, int screenWidth, float scale, float maxZoom) {
        float cosLat = ScreenUtil.cosAbsDegrees((this.maxX + this.minX) / 2.0f);
        // Each span is floored at 0.001 degrees so a single-point box does not divide by zero. The
        // smaller of the two fitting ratios wins, is divided by scale and is capped at maxZoom.
        return Math.min(Math.min((screenWidth / Math.max(0.001f, this.maxX - this.minX)) * cosLat, screenHeight / Math.max(0.001f, this.maxY - this.minY)) / scale, maxZoom);
    }
}
