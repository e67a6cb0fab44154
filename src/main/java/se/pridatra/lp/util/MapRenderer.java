package se.pridatra.lp.util;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.ui.DestinationStore;
import se.pridatra.lp.ui.Theme;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.route.RoutePoint;
import se.pridatra.lp.route.RouteSegment;
import se.pridatra.lp.route.TurnInstruction;

/**
 * Renders one map tile and paints route, markers, stops and warnings onto it. Tiles are ordered
 * through score() by sortRank.
 */
public class MapRenderer implements ValueScorer
{
    /** Map tile dimensions in pixels. */
    private int imageWidth = 0;
    private int imageHeight = 0;

    /** Sorting weight of the map. */
    public int sortRank = 0;

    /** Tile origin position in geographic coordinates. */
    private int originLat = 0;

    /** Tile offset in multiples of tile size relative to the origin tile. */
    public int tileX = 0;
    public int tileY = 0;
    
    /** Center coordinates of the tile in pixels relative to the map origin. */
    public int centerX = 0;
    public int centerY = 0;

    /** Geographic bounds of the tile, used to limit route drawing. */
    private BoundingBox routeClip = null;
    
    /** Hash codes of the overlays last drawn. */
    private int cachedRouteHash = 0;
    private int cachedMarkerHash = 0;
    private int cachedStopHash = 0;
    private int cachedZoneHash = 0;
    private int cachedWarningHash = 0;
    
    public Image image = null;
    private Graphics graphics = null;
    public float scale = 0.0f;
    public boolean mirrored = false;
    private byte[] imageData = null;
    private int originLon = 0;


	/**
     * Creates a map object.
     * 
     * @param lat Origin latitude.
     * @param lon Origin longitude.
     * @param pixelX Horizontal tile offset in multiples of the tile width.
     * @param pixelY Vertical tile offset in multiples of the tile height.
     * @param dpi Map scale.
     * @param imageData Encoded image data.
     */
    public MapRenderer(int lat, int lon, int pixelX, int pixelY, float dpi, boolean mirror, byte[] imageData)
    {
    	originLat = lat;
    	originLon = lon;
    	tileX = pixelX;
    	tileY = pixelY;
    	scale = dpi;
    	mirrored = mirror;
    	
        // Null or undecodable data ends as IllegalArgumentException, because failures from
        // imageData.length and createImage are caught together.
        try
        {
            image = Image.createImage(imageData, 0, imageData.length);
            // The encoded bytes are kept so drawOverlays can rebuild a clean image once overlays
            // have been drawn.
            this.imageData = imageData;
            imageData = null;
        }
        catch(Exception x)
        {
        	throw new IllegalArgumentException("Illegal map image:" + x.toString());
        }
        imageWidth = image.getWidth();
        imageHeight = image.getHeight();
        // Centers are absolute map pixels. With a 256-pixel tile at tileX 3, centerX is 3*256+128
        // = 896.
        centerX = tileX * imageWidth + imageWidth / 2;
        centerY = tileY * imageHeight + imageHeight / 2;
        routeClip = new BoundingBox();
        // Corners (0,0) and (width,height) span the tile, so routeClip is the tile's geographic
        // extent.
        routeClip.include(unprojectPoint(0, 0));
        routeClip.include(unprojectPoint(imageWidth, imageHeight));
    }
    
    /**
     * Returns the map height in pixels.
     */
    public int getHeight()
    {
    	return imageHeight;
    }
    
    /**
     * Returns the map width in pixels.
     */
    public int getWidth()
    {
    	return imageWidth;
    }
    
    /**
     * Releases allocated resources.
     */
    public void release()
    {
    	image = null;
    	graphics = null;
    	routeClip = null;
    	imageData = null;
    }
    
    /**
     * Returns the geographic origin point given at construction.
     */
    public GeoPoint getCenter()
    {
    	return new GeoPoint(originLat, originLon);
    }
    
    public int score(Object other, int criterion)
    {
        // Positive when other has the higher sortRank.
        return ((MapRenderer) other).sortRank - sortRank;
    }
    
    /**
     * Highlights route and various markers (route turn points, POIs, 'vias', traffic warnings) on the map image.
     * The image is redrawn only when one of the overlays has changed.
     * 
     * @param route Route object.
     * @param routeColor Route line color.
     * @param markers List point-of-interest objects
     * @param stops List of via place objects
     * @param zones List of POI category objects
     * @param warnings List of traffic messages
     */
    public void drawOverlays(Route route, int routeColor, PoiCategory markers, DestinationStore stops, PoiCategory zones, TrafficMessageSet warnings)
    {
        int routeHash = route == null ? 0 : route.hashCode();
        int markerHash = markers == null ? 0 : markers.hashCode();
        int stopHash = stops == null ? 0 : stops.hashCode();
        int zoneHash = zones == null ? 0 : zones.hashCode();
        int warningHash = warnings == null ? 0 : warnings.hashCode();
        
        // Change is detected by hash alone. With all overlays null the hashes stay 0, so a fresh
        // tile is left untouched. TrafficMessageSet.hashCode purges expired messages, so an expiry
        // alone can trigger a redraw.
        boolean mapChanged = routeHash != cachedRouteHash
            || markerHash != cachedMarkerHash
            || stopHash != cachedStopHash
            || zoneHash != cachedZoneHash
            || warningHash != cachedWarningHash;
        if (!mapChanged)
            return;

        // When graphics is null nothing has been drawn yet, and image is still the decoded
        // original, so it is reused as is.
        if (graphics != null)
        {
            // Overlays were drawn on a mutable copy; start again from the original image
            image = null;
            graphics = null;
            image = Image.createImage(imageData, 0, imageData.length);
        }
        
        // Paint order from bottom to top is route line, zone and marker outlines, zone icons,
        // stops, marker icons, warnings, then route flags. Reordering changes which icons cover
        // which.
        if (route != null)
        {
            drawRoute(route, routeColor);
        }
        cachedRouteHash = routeHash;
        
        // Zones first
        if (zones != null)
        {
            drawMarkers(zones, true);
        }
        
        // Markers, on top of zones
        if (markers != null)
        {
            drawMarkers(markers, true);
        }
        
        if (zones != null)
        {
            drawMarkers(zones, false);
        }
        cachedZoneHash = zoneHash;

        // Stops come next, overlapping some other icons
        if (stops != null)
        {
            drawStops(stops);
        }
        cachedStopHash = stopHash;

        // With markers on top...
        if (markers != null)
        {
            drawMarkers(markers, false);
        }
        cachedMarkerHash = markerHash;

        // ... and warnings
        if (warnings != null)
        {
            drawWarnings(warnings);
        }
        cachedWarningHash = warningHash;

        // And route stop flags on top
        if (route != null)
        {
            drawRouteStops(route);
        }

    }

    /**
     * Images decoded from bytes are immutable and cannot give a Graphics. The first draw therefore
     * copies the tile into a mutable image of the same size, and tiles with nothing visible keep
     * the original. Anchor 0 is treated as TOP|LEFT.
     */
    private Graphics ensureGraphics()
    {
        if (graphics == null)
        {
            Image src = image;
            image = Image.createImage(src.getWidth(), src.getHeight());
            graphics = image.getGraphics();
            graphics.drawImage(src, 0, 0, 0);
            src = null;
        }
        return graphics;
    }
    
    /**
     * Updates the map picture to represent an updated route.
     * 
     * @param route Route object to display.
     * @param color Route line color.
     */
    private void drawRoute(Route route, int color)
    {
        ScreenPoint previous = new ScreenPoint();
        ScreenPoint current = new ScreenPoint();
        
        // Work on a copy of the tile bounds, inflated so that segments crossing the tile edge are drawn too
        BoundingBox viewport = new BoundingBox();
        viewport.maxX = routeClip.maxX;
        viewport.minX = routeClip.minX;
        viewport.maxY = routeClip.maxY;
        viewport.minY = routeClip.minY;

        // Widened by 1000 in the box's coordinate units, so segments whose far end lies just
        // outside the tile still connect.
        viewport.expand(1000);
        
        // Connect consecutive route points that fall inside the inflated bounds
        int validPoints = 0;
        for (int i = 0; i < route.nodeCount(); i++)
        {
            RoutePoint wpt = route.nodeAt(i);
            // Outside points are skipped without touching previous, so the next inside point joins
            // the last inside one.
            if (!viewport.containsPoint(wpt))
                continue;
            validPoints++;
            
            projectPoint(wpt, current);

            // validPoints > 1 ensures previous holds a projected point. The first inside point
            // only seeds it.
            if (current.crossesEdge(previous) && validPoints > 1)
            {
                Graphics graphics = ensureGraphics();
                graphics.setColor(color);
                ScreenUtil.drawCross(graphics, current.x, current.y, previous.x, previous.y);
            }
            
            // Swapping reuses the two ScreenPoint objects instead of allocating one per point.
            ScreenPoint swap = current;
            current = previous;
            previous = swap;
        }
    }
    
    /**
     * Draws route via, waypoint and destination markers.
     */
    private void drawRouteStops(Route route)
    {
        ScreenPoint point = new ScreenPoint();
        if (route.restrictions != null)
        {
            drawWarnings(route.restrictions);
        }
        // Junction 0 is skipped, and only junctions without a place get a waypoint mark.
        for (int i = route.junctionCount() - 1; i > 0; i--)
        {
            RouteSegment junction = route.junctionAt(i);
            if (junction.place == null)
            {
                projectPoint(junction, point);
                TurnInstruction.drawWaypoint(ensureGraphics(), point);
            }
        }
        int count = route.getItems().size();
        // Drawn from last to first, so lower indices end up on top.
        for (int i = count - 1; i >= 0; i--)
        {
            RouteSegment segment = route.pointSegmentAt(i);
            projectPoint(segment, point);
            TurnInstruction.drawViaFlag(ensureGraphics(), point, i != count - 1, i < route.getStartIndex(), i);
        }
    }
    
    private void drawMarkers(PoiCategory category, boolean isOutline)
    {
        ScreenPoint point = new ScreenPoint();
        // Counts items per position key. Only the first item at a position is drawn; later ones
        // only raise the count.
        Hashtable counts = new Hashtable();
        for (int i = 0; i < category.size(); i++)
        {
            Place place = category.getItem(i);
            GeoPoint position = place.position;
            if (position == null)
                continue;
            projectPoint(position, point);
            if (!point.isInside())
                continue;
            Integer count = (Integer) counts.get(position);
            int labelY = point.y + 8;
            
            if (count == null)
            {
                if (isOutline)
                {
                    place.drawLabel(ensureGraphics(), point);
                }
                else
                {
                    place.draw(ensureGraphics(), point);
                }
                counts.put(position, new Integer(1));
                continue;
            }
            int stacked = count.intValue();
            labelY += stacked * (Theme.plainFont.lineHeight - 1);
            counts.remove(position);
            counts.put(position, new Integer(stacked + 1));
        }
    }
    
    private void drawStops(DestinationStore stops)
    {
        ScreenPoint point = new ScreenPoint();
        for (int i = 0; i < stops.size(); i++)
        {
            Place wpt = stops.get(i);
            GeoPoint position = wpt.position;
            if (position == null)
                continue;
            projectPoint(position, point);
            if (!point.isInside())
                continue;
            wpt.paintItem(ensureGraphics(), point.x, point.y, 3);
        }
    }
    
    private void drawWarnings(TrafficMessageSet warnings)
    {
        ScreenPoint point = new ScreenPoint();
        for (int i = 0; i < warnings.size(); i++)
        {
            TrafficMessage tm = warnings.getMessage(i);
            // Accident messages are skipped. Every other message is painted at each of its
            // locations inside the tile.
            if (tm.isAccident())
                continue;
            TaggedPoint locations[] = tm.locations;
            for (int j = 0; j < locations.length; j++)
            {
                projectPoint(locations[j], point);
                if (!point.isInside())
                    continue;
                tm.paintItem(ensureGraphics(), point.x, point.y, 3);
            }
        }
    }

    
    
    /**
     * Precondition: 0 < x <= 1, since naturalLog inverts larger values. x is doubled until it
     * exceeds 1 and then halved once, leaving it in (0.5, 1] with input = x * 2^-k. Then z =
     * (x-1)/(x+1) lies in (-1/3, 0], and ln x = 2*sum of z^n/n over odd n below 50, minus k*ln 2.
     * Example: 0.3 becomes 0.6 with k = 1, giving -0.5108 - 0.6931 = -1.2040.
     */
    private static double lnSeries(double x)
    {
        if (!(x > 0.0))
            return Double.NaN; /* NaN */

        double sum = 0.0;
        int k = 0;
        while (x > 0 && x <= 1)
        {
            x *= 2.0;
            k++;
        }

        x = x / 2.0;
        k = k - 1;

        double z, term;
        z = (x - 1) / (x + 1);
        term = z;

        double z2 = term * z;
        for (long i = 1; i < 50; i += 2)
        {
            sum += term / i;
            term *= z2;
        }
        sum *= 2;
        for (long i = 0; i < k; i++)
            sum += -0.6931471805599453; /* -ln(2) */

        return sum;
    }

    /**
     * Natural logarithm computed by series expansion.
     */
    public static double naturalLog(double x)
    {
        if (!(x > 0.0))
            return Double.NaN; /* NaN */

        /* log(1)=0 */
        if (x == 1.0)
            return 0.0;

        double logValue;

        /* if x>1, x=1/x and negate later */
        if (x > 1)
        {
            // ln x = -ln(1/x) keeps lnSeries inside (0, 1]. For example, naturalLog(4) =
            // -lnSeries(0.25).
            x = 1 / x;
            logValue = -lnSeries(x);
        }
        else
            logValue = lnSeries(x);

        return logValue;
    }

    /**
     * Returns the exponential function computed by series expansion.
     */
    public static double exponential(double x)
    {
        if (x == 0.0)
            return 1.0;

        double sum = 1.0;
        double term;
        long i = 1;
        long j = 49;
        // Negative input is computed as 1/e^|x|, which avoids the cancellation of alternating
        // terms.
        boolean sign = (x < 0.0) ? true : false;
        if (sign)
            x = -x;
        term = x / i;

        // Adds x^i/i! for i = 1..48 on top of the leading 1. exponential(1) gives about 2.71828.
        while (i < j)
        {
            sum += term;
            term *= x;
            i += 1;
            term /= i;
        }
        if (sign)
            return (1 / sum);

        return sum;
    }

    /**
     * Scales a longitude to map pixels.
     */
    private int scaleInt(float geoCoord, float mapScale)
    {
        return (int) (geoCoord * mapScale);
    }

    /**
     * This is the calculation of the Mercator's Projection to scale the map latitude.
     */
    private int mercatorLatitude(float geoCoord, float mapScale)
    {
        // ln((1 + sin lat)/cos lat) equals ln(tan(pi/4 + lat/2)), the Mercator y in radians. It is
        // converted to degrees so latitude shares longitude's per-degree scale. At the equator it
        // is 0.
        double latRadians = Math.toRadians(geoCoord);
        double mercatorRad = naturalLog((1 + Math.sin(latRadians)) / Math.cos(latRadians));
        return (int) (mapScale * Math.toDegrees(mercatorRad));
    }
    
    /**
     * Projects a geographic point to a pixel position on this tile.
     */
    private void projectPoint(GeoPoint source, ScreenPoint result)
    {
        result.clearOutcode();
    	int longitude = scaleInt(source.lon, scale);
        int latitude = mercatorLatitude(source.lat, scale);
        
    	// This reduces to x = lon*scale - tileX*width and y = (tileY+1)*height - latPixels, with y
    	// growing downward. With width 256, tileX 3 and lon*scale 800, x = 32.
    	result.setXWithMargin(longitude - centerX + imageWidth / 2, imageWidth, 22);
        result.setYWithMargin(centerY - latitude + imageHeight / 2, imageHeight, 22);
    }
    
    /**
     * Returns a geographic point that corresponds to a position on the map.
     */
    private GeoPoint unprojectPoint(int x, int y)
    {
        // Inverse of the pixel offsets in projectPoint.
        int destinationX = x + centerX - imageWidth / 2;
        int destinationY = centerY - y + imageHeight / 2;
        
        float lon = destinationX / scale;

        // Inverse of mercatorLatitude: with m the Mercator value in radians, lat = 2*atan(e^m) -
        // pi/2.
        float mercatorExp = (float) exponential(Math.toRadians(destinationY) / scale);
        float lat = (float) (Math.toDegrees(2 * ScreenUtil.atanApprox(mercatorExp) - Math.PI / 2));
        
        return new GeoPoint(lat, lon);           
    }

}
