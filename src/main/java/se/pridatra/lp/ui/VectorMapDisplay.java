/*
 * Draws a rotating, speed-zoomed vector map around the vehicle into an off-screen image and copies
 * that image to the screen. setBounds sizes two same-sized images, setViewState stores the fix to
 * draw, and renderBackBuffer calls renderMap on the back image and then swaps it to the front,
 * under the object's lock. In direct mode setViewState renders at once; in async mode it only
 * clears cacheValid when the center, palette offset or night setting changed, and paint renders
 * lazily. renderMap projects layers, route, places, restrictions and flags through mapToScreen,
 * which reads the center, heading and scale fields that renderMap sets first.
 */
package se.pridatra.lp.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Locator;
import se.pridatra.lp.Palette;
import se.pridatra.lp.Settings;
import se.pridatra.lp.gps.PositionTracker;
import se.pridatra.lp.map.MapLayer;
import se.pridatra.lp.map.RoutePath;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.route.RouteSegment;
import se.pridatra.lp.route.TurnInstruction;
import se.pridatra.lp.util.BoundingBox;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.GpsFix;
import se.pridatra.lp.util.Place;
import se.pridatra.lp.util.PoiCategory;
import se.pridatra.lp.util.ScreenPoint;
import se.pridatra.lp.util.ScreenUtil;
import se.pridatra.lp.util.TaggedPoint;
import se.pridatra.lp.util.TrafficMessage;
import se.pridatra.lp.util.TrafficMessageSet;

public class VectorMapDisplay
{
	public int offsetX = 0;
	public int offsetY = 0;
	public int width = 0;
	public int height = 0;
	private int centerX = 0;		// The screen pixel that corresponds to the
	private int centerY = 0;		// center coordinates
	/**
	 * centerY is height * centerPercent / 100, so with 70 and a 200-pixel view the vehicle sits at
	 * row 140, leaving more map above it than below.
	 */
	private int centerPercent = 70; // How far from the top the center is (0-100)
	protected float centerLat = 0; // Map coordinates corresponding to the center
	protected float centerLon = 0; // Map coordinates corresponding to the center
	/**
	 * Set from the fix in renderMap; a negative heading gets 360 added once, so -30 becomes 330.
	 */
	private int heading = 0;
	private float sinHeading = 0; // Sine of the heading
	private float cosHeading = 1; // Cosine of the heading
	public boolean northUp = false;
	private int viewRange = 70;			// Zoom level
	private float viewSpan = 0;
	/**
	 * pixelScale turns degrees of latitude into pixels, and viewSpan is pixelScale times the
	 * cosine of the center latitude, so that east-west distances match north-south ones.
	 */
	private float pixelScale = 0;
	/**
	 * Reusable projection targets; every projection overwrites them, so they hold nothing between
	 * calls.
	 */
	private ScreenPoint screenPointA = new ScreenPoint();
	private ScreenPoint screenPointB = new ScreenPoint();
	private ScreenPoint screenPointC = new ScreenPoint();
	private ScreenPoint screenPointD = new ScreenPoint();
	private GeoPoint scratchMapPoint = new GeoPoint();
	/**
	 * Ring of vertices for fillPolygon's triangle strip; only the first three slots are written
	 * there.
	 */
	public ScreenPoint[] triangleV = {new ScreenPoint(), new ScreenPoint(),
									  new ScreenPoint(), new ScreenPoint()};
	/**
	 * Fix drawn by the next renderBackBuffer; in async mode it waits here until paint renders it.
	 */
	private GpsFix viewState = null;
	private boolean cacheEnabled = false;
	/**
	 * Shared by all instances and only ever grown by ensurePixelBuffer.
	 */
	private static int[] pixelBuffer = null;
	private Image frontImage = null;		// What is currently shown
	private Image backImage = null;			// The double buffer image being rendered to
	/**
	 * True while renderBackBuffer draws; it is read outside the lock to skip a second render when
	 * cacheEnabled is set.
	 */
	private boolean rendering = false;
	/**
	 * True when frontImage shows the current view state and can be copied to the screen as it is.
	 */
	private boolean cacheValid = false;
	/**
	 * Makes paint request a GPS refresh only once per wait; a direct-mode setViewState resets it.
	 */
	private boolean loadingShown = false;
	protected int paletteOffset = 0;		// Palette offset, 0 or 19
	/**
	 * Chooses lazy rendering in paint over immediate rendering in setViewState; no code here
	 * changes it.
	 */
	private boolean renderAsync = false;
	private boolean lastNightMode = false;
	/**
	 * Places painted by the last renderMap; restriction messages are not added.
	 */
	private Vector drawnItems = null;
	
	
	/**
	 * Returns the shared buffer with at least size entries, growing it only when too small; a
	 * smaller request gets the larger existing array back, so callers must not rely on its length.
	 */
	public static int[] ensurePixelBuffer(int size)
	{
		if (pixelBuffer == null)
		{
			pixelBuffer = new int[size];
		}
		else if (pixelBuffer.length < size)
		{
			pixelBuffer = null;			// Free the old buffer before new alloc
			pixelBuffer = new int[size];
			System.gc();
		}
		return pixelBuffer;
	}

	
	/**
	 * Recreates both images at the new size; the lock keeps renderBackBuffer from drawing into or
	 * swapping images that are being replaced. Failures are logged rather than thrown.
	 */
	public void setBounds(int offsetX, int offsetY, int w, int h)
	{
		try
		{
			synchronized(this)
			{
				frontImage = null;
				backImage = null;	// Free memory for new images
				
				this.offsetX = offsetX;
				this.offsetY = offsetY;
				width = w;
				height = h;
				centerX = w / 2;
				centerY = h * centerPercent / 100;	// Center on screen
				
				frontImage = Image.createImage(w, h);
				backImage = Image.createImage(w, h);
				// The old frame no longer matches the size, so the next paint must render again.
				cacheValid = false;
			}
		}
		catch (Throwable e)
		{
			Lightpilot.logError("VectorMapDisplay.setBounds", e);
		}
	}

	
	/**
	 * In async mode nothing is drawn and refresh is ignored: the cache stays valid only if the fix
	 * has the same position as the last rendered center and the palette offset and night setting
	 * are unchanged, so a change of heading or speed alone keeps the old frame. In direct mode the
	 * frame is rendered now when refresh is set, otherwise marked stale so paint shows its waiting
	 * text.
	 */
	public void setViewState(GpsFix viewState, boolean refresh, boolean cacheTiles)
	{
		if (renderAsync)
		{
			cacheValid = cacheValid
						&& viewState.lat == centerLat
						&& viewState.lon == centerLon
						&& paletteOffset == getPaletteOffset()
						&& lastNightMode == Settings.nightColours;
			
			// Remembered so the next call detects a switch of the colour setting.
			lastNightMode = Settings.nightColours;
			this.viewState = viewState;	// Buffer new view state
			this.cacheEnabled = cacheTiles;
		}
		else
		{
			this.viewState = viewState;
			this.cacheEnabled = cacheTiles;
			
			if (refresh)
			{
				cacheValid = renderBackBuffer();
			}
			else
			{
				cacheValid = false;
			}
			// A new fix ends the waiting phase, so a later stale frame will request a GPS refresh
			// again.
			loadingShown = false;
		}
	}
	
	
	/**
	 * Returns 19, the alternate palette set, for position state 4, or for state 1 while the drive
	 * thread runs; otherwise 0. The && binds tighter than ||, so state 4 alone is enough.
	 */
	public int getPaletteOffset()
	{
		PositionTracker gps = Lightpilot.gpsReceiver;
		byte status = gps.position.state;
		return status == 1 && gps.isDriveThreadRunning()
				|| status == 4 ? 19 : 0;
	}
	
	
	/**
	 * Renders a map view, but renders it to the back buffer.
	 */
	private boolean renderBackBuffer()
	{
		// Skip re-rendering while a render is already in progress
		if (rendering && cacheEnabled)
		{
			// Returns the current flag without taking the lock, so the caller does not wait behind
			// the running render.
			return cacheValid;
		}
		
		boolean wasValid;
		
		synchronized (this)
		{
			// Copies northUp, width and height before drawing, so the method returns false when
			// any of them changed during the render and the frame is drawn again later.
			wasValid = northUp;
			
			int beforeHeight = height;
			int beforeWidth = width;
			rendering = true;
			paletteOffset = getPaletteOffset();
			
			// Without a back image the front image is drawn into directly and no swap happens.
			Image bb = (backImage != null ? backImage : frontImage);
			Graphics g = bb.getGraphics();
			
			try
			{
				// Errors in renderMap are only logged; the partly drawn image is still swapped to
				// the front and rendering is cleared.
				renderMap(g, viewState);
			}
			catch (Throwable e)
			{
				Lightpilot.logError("Vectormap", e);
			}
			
			// Show the currently painted screen buffer, and make the back
			// buffer available for the next paint operation
			if (backImage != null)
			{
				Image tmp = frontImage;
				frontImage = backImage;
				backImage = tmp;
			}
			
			rendering = false;
			wasValid = wasValid == northUp;
			wasValid = wasValid && beforeHeight == height;
			wasValid = wasValid && beforeWidth == width;
		}
		return wasValid;
	}

	
	/**
	 * Paints the map on a graphics object, including current position, route,
	 * etc.
	 */
	public boolean paint(Graphics g, GpsFix position)
	{
		try
		{
			// In async mode a stale cache is rendered inside paint and the front image is drawn
			// even if that render reported a change; true is always returned.
			if (renderAsync)
			{
				if (!cacheValid)
				{
					cacheValid = renderBackBuffer();
				}
				g.drawImage(frontImage, offsetX, offsetY, 0);
				return true;
			}
			
			// In direct mode paint never renders: it shows the last frame or, when stale, a
			// waiting text and returns false.
			if (cacheValid)
			{
				g.drawImage(frontImage, offsetX, offsetY, 0);
			}
			else
			{
				// Only the first stale paint after a fix asks the receiver for a refresh;
				// loadingShown blocks repeats until setViewState clears it.
				if (!loadingShown)
				{
					loadingShown = true;
					
					PositionTracker gps = Lightpilot.gpsReceiver;
					gps.refresh();
				}
				
				clearBackground(g);
				Theme.defaultFont.drawTextAligned(g, "Patientez...", true, offsetX + width/2, offsetY + height/2, 149, 148);
				return false;
			}
			
			return true;
		}
		catch (Throwable e)
		{
			Lightpilot.logError("MapDisplay.paint", e);
			// Errors are logged and reported as a successful paint.
			return true;
		}
	}
	
	
	/**
	 * Fills the view's rectangle at its screen offset with background entry 136 shifted by the
	 * palette offset; renderMap fills the same colour at 0,0 because it draws into the off-screen
	 * image.
	 */
	public void clearBackground(Graphics g)
	{
		g.setColor(Palette.palette[paletteOffset + 136]);
		g.fillRect(offsetX, offsetY, width, height);
	}
	
	
	/**
	 * Draws one frame in this order: background, map shapes, route, walking leg, places, route
	 * guide places, restrictions, via flags and waypoints, vehicle, then the end flag, so later
	 * items cover earlier ones. Center, heading and both scales are set before any projection
	 * because mapToScreen and screenToMap read them.
	 */
	protected void renderMap(Graphics g, GpsFix position)
	{
		Locator loc = Lightpilot.navigator;
		Route route = loc.getRoute();
		
		g.setColor(Palette.palette[paletteOffset + 136]);
		g.fillRect(0, 0, width, height);
		
		if (route == null)
		{
			return;	// Don't draw anything if no route is defined
		}
		
		heading = position.heading;
		if (heading < 0)
		{
			heading += 360;		// No negative heading
		}
		
		centerLat = position.lat;		// This is where the vehicle will be placed
		centerLon = position.lon;
		sinHeading = ScreenUtil.sinDegrees(heading);
		cosHeading = ScreenUtil.cosDegrees(heading);
		// fraction first holds the speed-based zoom step, later the number of map layers.
		int fraction;

		// North-up uses a fixed range of 15; otherwise the range is 70 minus speed/30, clamped to
		// 28..60: speeds up to 329 give 60, speed 450 gives 55, and from speed 1260 on it stays at
		// 28.
		if (northUp)
		{
			this.viewRange = 15;
		}
		else
		{
			// Zoom out with increasing speed
			fraction = position.speed / 30;
			this.viewRange = Math.min(60, Math.max(28, 70 - fraction));
		}
		
		// Computed in int arithmetic before being stored: range 60 gives 60*1500*110/100 = 99000
		// pixels per degree of latitude.
		pixelScale = viewRange * 1500 * 110 / 100; // Latitude to screen pixels
		viewSpan = pixelScale * ScreenUtil.cosAbsDegrees(centerLat); // Longitude to screen pixels

		// Find the geographic area corresponding to the screen size
		BoundingBox box = new BoundingBox();
		// Because the view is rotated, the four screen corners are mapped back and an axis-aligned
		// box is grown around them; it bounds the layer request and the place and restriction
		// filters.
		screenToMap(0, 0, scratchMapPoint);
		box.include(scratchMapPoint);
		screenToMap(width, 0, scratchMapPoint);
		box.include(scratchMapPoint);
		screenToMap(0, height, scratchMapPoint);
		box.include(scratchMapPoint);
		screenToMap(width, height, scratchMapPoint);
		box.include(scratchMapPoint);
		
		// The returned array ends at its first null entry, which the loop below depends on.
		MapLayer [] layers = loc.getMapLayers(position, box);
		
		fraction = 0;
		MapLayer ml;
		
		// fraction ends as the number of layers, so the drawing loop after it still reaches layers
		// that follow a culled one.
		while (layers[fraction] != null)
		{
			ml = layers[fraction];
			ml.decode();   // Make map contents valid
			
			BoundingBox layerBox = ml.bounds;
			mapToScreen(layerBox.minX, layerBox.minY, screenPointA);
			mapToScreen(layerBox.minX, layerBox.maxY, screenPointB);
			mapToScreen(layerBox.maxX, layerBox.maxY, screenPointC);
			mapToScreen(layerBox.maxX, layerBox.minY, screenPointD);
			
			// Skip layers lying entirely beyond one screen edge
			if ((screenPointA.outcode & screenPointB.outcode
					& screenPointC.outcode & screenPointD.outcode) != 0)
			{
				layers[fraction] = null;
			}
			fraction++;
		}
		
		for (int i = 0; i < fraction; i++)
		{
			ml = layers[i];
			
			if (ml != null)
			{
				drawMapShape(g, ml);
			}
		}
		
		// Draw the route
		drawRoute(g, route,
				loc.getCursor());

		// Draw initial walking leg first
		if (route.isWalking())
		{
			drawRouteWaypointLine(g, route.segmentAt(0));
		}
		
		// Draw POI layer
		drawnItems = new Vector();
		PoiCategory poi;
		
		if ((poi = Locator.poiCategory) != null)
		{
			BoundingBox poiBounds = poi.getBounds();
			
			if (poiBounds.intersects(box))
			{
				for (int i = 0; i < poi.size(); i++)
				{
					Place place = poi.getItem(i);
					
					// A place must lie in the geographic box and also project inside the screen,
					// since the box is larger than the rotated view.
					if (box.containsPoint(place.position))
					{
						projectMapPoint(place.position, screenPointA);
						
						if (screenPointA.isInside())
						{
							drawnItems.addElement(place);
							place.paintItem(g, screenPointA.x, screenPointA.y, Graphics.HCENTER | Graphics.VCENTER);
						}
					}
				}
			}
		}
		
		// Draw the route's POI layer
		if (route.guide != null)
		{
			poi = route.guide;
			BoundingBox poiBounds = poi.getBounds();
			
			// Unlike the general category, a null bounds here skips the guide places entirely.
			if (poiBounds != null && poiBounds.intersects(box))
			{
				for (int i = 0; i < poi.size(); i++)
				{
					Place place = poi.getItem(i);
					
					if (box.containsPoint(place.position))
					{
						projectMapPoint(place.position, screenPointA);
						
						if (screenPointA.isInside())
						{
							drawnItems.addElement(place);
							place.paintItem(g, screenPointA.x, screenPointA.y, Graphics.HCENTER | Graphics.VCENTER);
						}
					}
				}
			}
		}
		
		// Draw restrictions layer
		if (route.restrictions != null)
		{
			TrafficMessageSet restr = route.restrictions;
			
			for (int i = 0; i < restr.size(); i++)
			{
				TrafficMessage msg = restr.getMessage(i);
				TaggedPoint [] locations = msg.locations;
				
				if (locations == null)
				{
					continue; // message has no location
				}
				
				// Each location of a message is drawn on its own, so one message can appear
				// several times.
				for (int j = 0; j < locations.length; j++)
				{
					TaggedPoint point = locations[j];
					
					if (box.containsPoint(point))
					{
						projectMapPoint(point, screenPointA);
						
						if (screenPointA.isInside())
						{
							msg.paintItem(g, screenPointA.x, screenPointA.y,
									Graphics.HCENTER | Graphics.VCENTER);
						}
					}
				}
			}
		}
		
		// Draw via flags and waypoints
		int status = loc.getState();

		// Via flags and waypoints are drawn for states 2, 3 and 4; state 5 shows only the end flag
		// below.
		boolean showRoute = status == 4
				|| status == 3
				|| status == 2;
		boolean simpleView = loc.isWalkingMode();

		if (showRoute)
		{
			// Runs from the second-to-last junction down to the current one; the last junction
			// gets its own end flag below, and lower-index junctions are painted last, over higher
			// ones.
			int count = route.junctionCount() - 1;
			int viaLimit = loc.getCurrentJunction();
			
			for (int i = count - 1; i >= viaLimit; i--)
			{
				RouteSegment js = route.junctionAt(i);
				projectMapPoint(js, screenPointA);
				
				if (screenPointA.isInside())
				{
					if (js.place != null)
					{
						int index = js.index;
						TurnInstruction.drawViaFlag(g, screenPointA,
								index != Lightpilot.navigator.getRoute().getItems().size() - 1,
								index < Lightpilot.navigator.getRoute().getStartIndex(), index);
					}
					else if (!simpleView)
					{
						// Junctions without a place get a waypoint mark only outside walking mode.
						TurnInstruction.drawWaypoint(g, screenPointA);
					}
				}
			}
		}
		
		// The vehicle covers the map and via flags but lies under the end flag.
		drawVehicle(g, centerX, centerY);
		
		// Draw the route end flag
		if (status == 5 || showRoute)
		{
			projectMapPoint(loc.getRoute().lastJunction(), screenPointA);
			
			if (screenPointA.isInside())
			{
				TurnInstruction.drawViaFlag(g, screenPointA, false, false, -1);
			}
		}
	}
	
	
	/**
	 * Draws a marker in walking mode, otherwise the vehicle image centered on the given point.
	 */
	private void drawVehicle(Graphics g, int x, int y)
	{
		if (Lightpilot.navigator.isWalkingMode())
		{
			ScreenUtil.drawCarMarker(g, -1, x, y, -1, true, false);
		}
		else
		{
			g.drawImage(ScreenUtil.getImage("/vehicle2d.png"), x, y, Graphics.VCENTER | Graphics.HCENTER);
		}
	}

	
	private void projectMapPoint(GeoPoint mapPoint, ScreenPoint screenPoint)
	{
		mapToScreen(mapPoint.lat, mapPoint.lon, screenPoint);
	}
	
	
	/**
	 * Scales the offset from the center into pixels, with y growing southward, then rotates by the
	 * heading and shifts to centerX/centerY. With heading 90, sin 1 and cos 0, the rotation is the
	 * identity: a point east of the center lands right of the vehicle and a point north lands
	 * above it. The outcode is cleared first so flags from the previous projection into the same
	 * ScreenPoint don't carry over.
	 */
	private void mapToScreen(float latitude, float longitude, ScreenPoint screenPoint)
	{
		float x = (longitude - centerLon) * viewSpan;
		float y = (centerLat - latitude) * pixelScale;
		
		// Rotate by the heading and move to the screen center
		int screenX = (int) (x * sinHeading + y * cosHeading) + centerX;
		int screenY = (int) (y * sinHeading - x * cosHeading) + centerY;
		
		screenPoint.clearOutcode();
		screenPoint.setX(screenX, width);
		screenPoint.setY(screenY, height);
	}
	
	
	/**
	 * Inverts mapToScreen: its rotation has rows (sin, cos) and (-cos, sin), whose inverse is the
	 * transpose, so the offset is rotated back and divided by the two scales.
	 */
	private void screenToMap(int x, int y, GeoPoint point)
	{
		x -= centerX;
		y -= centerY;
		
		// Inverse of the rotation in mapToScreen
		float mapX = (x * sinHeading) - (y * cosHeading);
		float mapY = (y * sinHeading) + (x * cosHeading);
		
		point.lat = centerLat - mapY / pixelScale;
		point.lon = centerLon + mapX / viewSpan;
	}
	
	
	/**
	 * Fills each RoutePath among the first count objects, coloured by icon id for shapes and by
	 * line symbol otherwise, both through fillPolygon; other object types are ignored.
	 */
	private void drawMapShape(Graphics g, MapLayer layer)
	{
		short count = layer.count;
		
		for (int i = 0; i < count; i++)
		{
			Object o = layer.objects[i];
			
			if (o instanceof RoutePath)
			{
				RoutePath shape = (RoutePath) o;
					    	
				float [] p = shape.points;
				
				if (shape.shape)
				{
					g.setColor(Palette.palette[paletteOffset + shape.getIconId()]);
					fillPolygon(g, p);
				}
				else
				{
					g.setColor(Palette.palette[paletteOffset + shape.getLineSymbol()]);
					fillPolygon(g, p);
				}
			}
		}
	}
	
	
	/**
	 * Reads p as coordinate pairs and draws them as a triangle strip: vertex i goes to slot i % 3,
	 * so from the third vertex on the slots hold the last three vertices and each new one adds a
	 * triangle; 5 vertices draw 3 triangles. An odd last value in p is ignored.
	 */
	private void fillPolygon(Graphics g, float [] p)
	{
		int points = p.length / 2;
		int hiddenCount = 0;
		ScreenPoint last = null;
		ScreenPoint current = null;
		int pos = 0;
		
		for (int i = 0; i < points; i++)
	    {
	    	 float x = p[pos++];
	    	 float y = p[pos++];
	    	 
	    	 current = triangleV[i % 3];
	         mapToScreen(x, y, current);
	         
	    	 if (i > 0)
	    	 {
	    	 	// Count consecutive hidden segments, stop filling after three
	    	 	if (current.crossesEdge(last))
	    	 	{
					hiddenCount = 0;
				}
				else
				{
					hiddenCount++;
				}

	    	 	// Needs three vertices and a run of fewer than three segments for which
	    	 	// crossesEdge is false; after three such segments in a row, triangles are skipped
	    	 	// until a segment resets the count.
	    	 	if (i >= 2 && hiddenCount < 3)
	    	 	{
		             g.fillTriangle(
		             		triangleV[0].x, triangleV[0].y,
							triangleV[1].x, triangleV[1].y,
							triangleV[2].x, triangleV[2].y);
	    	 	}
	    	 }
	    	 last = current;
	    }
	}		
	
	
	/**
	 * Draws from the cursor node forward to the end, then backward to node 0, two pixels wide in
	 * entry 140, drawing a segment only when crossesEdge holds for its ends. Each direction stops
	 * after a segment whose far end is over 400 pixels from the vehicle in both x and y; a point
	 * far to the side but level with the vehicle does not stop it.
	 */
	private void drawRoute(Graphics g, Route route, int cursor)
	{
        g.setColor(Palette.palette[paletteOffset + 140]);
		int routeSize = 2;
		
		ScreenPoint s1;
		ScreenPoint s2 = screenPointB;
		
		for (int i = cursor; i < route.nodeCount() - 1; i++) // Draw route segments
		{
			s1 = screenPointA;
			projectMapPoint(route.nodeAt(i), s1);
			s2 = screenPointB;
			projectMapPoint(route.nodeAt(i + 1), s2);
			
			if (s1.crossesEdge(s2))
			{
				drawThickLine(g, routeSize, s1, s2);
			}
			
			int distX = (s2.x < centerX ? centerX - s2.x : s2.x - centerX);
			int distY = (s2.y < centerY ? centerY - s2.y : s2.y - centerY);
			
			if (distX > 400 && distY > 400)
			{
				break;			// Stop once far off screen
			}
		}
		
		for (int i = cursor; i > 0; i--) // Draw route segments
		{
			s1 = screenPointA;
			projectMapPoint(route.nodeAt(i), s1);
			s2 = screenPointB;
			projectMapPoint(route.nodeAt(i - 1), s2);
			
			if (s1.crossesEdge(s2))
			{
				drawThickLine(g, routeSize, s1, s2);
			}
			
			int distX = (s2.x < centerX ? centerX - s2.x : s2.x - centerX);
			int distY = (s2.y < centerY ? centerY - s2.y : s2.y - centerY);
			
			if (distX > 400 && distY > 400)
			{
				break;			// Stop once far off screen
			}
		}
	}
	
	
	/**
	 * Draws a dotted line from the vehicle to the given junction.
	 */
	private void drawRouteWaypointLine(Graphics g, RouteSegment nextJunction)
	{
		projectMapPoint(nextJunction, screenPointB);
		
		// Entry 176 is used without paletteOffset, so the colour is the same in both palette sets.
		g.setColor(Palette.palette[176]);
		g.setStrokeStyle(Graphics.DOTTED);
		g.drawLine(centerX, centerY, screenPointB.x, screenPointB.y);
		// Restored so later drawing on the same Graphics is not dotted.
		g.setStrokeStyle(Graphics.SOLID);
	}
	
	
	/**
	 * Draws a thick line, width 0, 1 or any number.
	 */
	public static final void drawThickLine(Graphics g, int width, ScreenPoint p1, ScreenPoint p2)
	{
		int x1 = p1.x;
		int y1 = p1.y;
		int x2 = p2.x;
		int y2 = p2.y;
		
		// Widths 0 and 1 draw a plain line; width 2 draws four copies shifted by one pixel right
		// and down.
		if (width < 2)
		{
			g.drawLine(x1, y1, x2, y2);
		}
		else if (width == 2)
		{
			g.drawLine(x1, y1, x2, y2);
			g.drawLine(x1 + 1, y1, x2 + 1, y2);
			g.drawLine(x1, y1 + 1, x2, y2 + 1);
			g.drawLine(x1 + 1, y1 + 1, x2 + 1, y2 + 1);
		}
		else
		{
			// Fill a rotated rectangle around the line with two triangles
			int dx = x2 - x1;
			int dy = y2 - y1;

			// A zero-length line is skipped, which also avoids dividing by zero.
			if (dx != 0 || dy != 0)
			{
				// The root is twice the line length, so sin and cos give perpendicular offsets of
				// half the width and halfSin/halfCos extend each end by a quarter width. For a
				// horizontal line with dx 10 and width 4: root 20, scale 0.2, cos 2, halfCos 1,
				// giving a rectangle from x1-1 to x2+1 and y-2 to y+2.
				float scale = width / ScreenUtil.sqrtNewtonFloat(4 * dx * dx + 4 * dy * dy, 10);
				
				int sin = (int) (dy * scale);
				int cos = (int) (dx * scale);
				
				int halfSin = sin / 2;
				int halfCos = cos / 2;
				
				int xa = x1 - sin - halfCos;
				int ya = y1 + cos - halfSin;
				int xb = x2 - sin + halfCos;
				int yb = y2 + cos + halfSin;
				
				int xc = x2 + sin + halfCos;
				int yc = y2 - cos + halfSin;
				int xd = x1 + sin - halfCos;
				int yd = y1 - cos - halfSin;
				
				g.fillTriangle(xa, ya, xb, yb, xc, yc);
				g.fillTriangle(xa, ya, xc, yc, xd, yd);
			}
		}
	}
	
	
	/**
	 * Switches between the fixed north-up range and the speed zoom, and marks the frame stale so
	 * paint redraws in async mode or shows the waiting text in direct mode.
	 */
	public void toggleNorthUp()
	{
		northUp = !northUp;
		invalidateCache();
	}
	
	
	/**
	 * Only clears the flag; nothing is drawn until paint in async mode or setViewState with
	 * refresh.
	 */
	public void invalidateCache()
	{
		cacheValid = false;
	}
}
