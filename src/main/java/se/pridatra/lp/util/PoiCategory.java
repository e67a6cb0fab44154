package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Locator;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.localsearch.SearchResult;

public class PoiCategory {
	/**
	 * Category type.
	 */
	public int type = 0;
	/**
	 * Category name.
	 */
	public String title = null;
	/**
	 * Places in this category.
	 */
	protected Place[] items = null;
	/**
	 * Category expiration time, in milliseconds since the epoch.
	 */
	public long expiresAt = 0;
	/**
	 * Bounds of all items with a position contained in this category.
	 */
	protected BoundingBox cachedArea = null;
	/**
	 * Place that owns this category, if any.
	 */
	public Place owner = null;
	/**
	 * Current sort mode of this category: 0 = by name, 1 = by distance.
	 */
	public int sortMode = 0;
	/**
	 * Distance value read with the category; -1 when distances are not given.
	 */
	public int distanceLimit = -1;
	
	// Speed camera-specific 
	private Place[] filteredItems = null;
	/**
	 * Center of a circular area in which to search for markers.
	 */
	public GeoPoint center = null;
	public int radius = 0;
	
	public boolean flagged = false;
	public int selected = 0;
	/**
	 * Upon loading, stores category version.
	 */
	public int version = 0;
	/**
	 * Default place of a suggestion list.
	 */
	public Place selectedItem = null;
	public String subtitle = null;
	/**
	 * Graphical icon to use when drawing list items of this category.
	 */
	protected SpriteLayer style = null;
	
	public PoiCategory() {}
	
	/**
	 * Every vector element must be a Place, or the cast throws.
	 */
	public PoiCategory(final int type, final Vector vector) {
		this.type = type;
		int count = vector.size();
		items = new Place[count];
		for (int i = 0; i < count; i++) {
			items[i] = (Place) vector.elementAt(i);
		}
	}
	
	/**
	 * Parses, in order: sprite layers, style index, item count, distance value, optional circle,
	 * definitions byte, expiry, title, subtitle, results. Type is forced to 7.
	 */
	public PoiCategory(Place owner, final DataInputStream in, final StringIo io) throws IOException {
		this.owner = owner;
		/*
		 * styles
		 */
		int layerCount = in.read();
		SpriteLayer[] vectorSprites = new SpriteLayer[layerCount];
		for (int layer = 0; layer < layerCount; layer++) {
			// Each layer receives the array while it is still being filled, so later slots are
			// null at that point.
			vectorSprites[layer] = new SpriteLayer(in, vectorSprites);
		}
		byte styleIndex = in.readByte();
		style = styleIndex == -1 ? null : vectorSprites[styleIndex];
		/*
		 * result list
		 */
		short itemCount = in.readShort();
		distanceLimit = in.readInt();
		// -1 from the stream means no distances. Every result is told so.
		boolean distanceKnown = distanceLimit != -1;
		byte isCircleGiven = in.readByte();
		// 0 means no circle, 1 means a circle, 2 or more means a circle and flagged. Lat, lon and
		// radius are read as three ints, 12 bytes.
		if (isCircleGiven > 0) {
			flagged = isCircleGiven > 1;
			int centerLat = in.readInt();
			int centerLon = in.readInt();
			center = new GeoPoint(centerLat, centerLon);
			radius = in.readInt();
			ServerRequest.bytesRead += 12;
		}
		/*
		 * category definition
		 */
		byte definitions = in.readByte();
		// Relative seconds as a signed short, and 0 means no expiry. expiresAt is a long, so the
		// product does not overflow. For example, 600 gives now plus 600000 ms.
		expiresAt = in.readShort();
		if (expiresAt != 0) {
			expiresAt = System.currentTimeMillis() + expiresAt * 1000;
		}
		title = io.readByteString(in);
		subtitle = io.readShortString(in);
		// The array is SearchResult[], which is why the cast below holds. Storing any other Place
		// in it would throw ArrayStoreException.
		items = new SearchResult[itemCount];
		type = 7;
		boolean isEveryFlagged = true;
		int flaggedCount = 0;
		for (int i = 0; i < itemCount; i++) {
			SearchResult result = new SearchResult(this, in, io, distanceKnown, definitions, vectorSprites);
			items[i] = result;
			// This local shadows the flagged field.
			boolean flagged = result.kind2 == 1;
			isEveryFlagged &= flagged;
			flaggedCount += flagged ? 1 : 0;
		}
		
		// Sorting runs before filteredItems is built, so the filtered list keeps the sorted order.
		setSortMode(Settings.resultSortMode);
		
		/*
		 * Places checked for speed cameras
		 */
		if (isEveryFlagged) {
			// Shares the items array, so later re-sorts also reorder it. With no flagged items it
			// stays null and findCameras returns null.
			filteredItems = items;
		} else if (flaggedCount > 0) {
			filteredItems = new Place[flaggedCount];
			for (int i = 0, n = 0; i < itemCount; i++) {
				SearchResult item = (SearchResult) items[i];
				if (item.kind2 == 1) {
					filteredItems[n] = item;
					n++;
				}
			}
		}
		if (flaggedCount > 0) {
			// Publishes this category globally as the camera source.
			Locator.poiCategory = this;
		}
		ServerRequest.bytesRead += 10;
	}
	
	/**
	 * Loads a set of suggested Places from a data stream.
	 * @param in Data stream to parse.
	 */
	public PoiCategory(DataInputStream in) throws IOException {
		StringIo io = new StringIo(true, true);
		short itemCount = in.readShort();
		type = 3;
		version = in.readShort();
		short defaultItem = in.readShort();
		subtitle = io.readShortString(in);
		items = new Place[itemCount];
		for (int i = 0; i < itemCount; i++) {
			PostalAddress address = new PostalAddress(in, io);
			String title = io.readByteString(in);
			String subtitle = io.readByteString(in);
			int lat = in.readInt();
			int lon = in.readInt();
			GeoPoint position = new GeoPoint(lat, lon);
			items[i] = new Place((byte) 3, title, address, position);
			items[i].customLabel = subtitle;
		}
		// defaultItem must be a valid index. An empty list makes this throw. The place is taken
		// before sorting, so it survives reordering.
		selectedItem = items[defaultItem];
		// Sorts with the field default 0, by name.
		setSortMode(sortMode);
		// 6 bytes for the three shorts, and 8 per item for lat and lon.
		ServerRequest.bytesRead += 6 + 8 * itemCount;
	}
	
	public int size() {
		return items.length;
	}
	
	public Place getItem(final int index) {
		return items[index];
	}
	
	/**
	 * Cached after the first success. With no positioned items it returns null and rescans on
	 * every call.
	 */
	public BoundingBox getBounds() {
		if (cachedArea == null) {
			BoundingBox bounds = new BoundingBox();
			int itemCount = 0;
			for (int i = 0, n = items.length; i < n; i++) {
				Place item = items[i];
				if (item.position != null) {
					bounds.include(item.position);
					itemCount++;
				}
			}
			if (itemCount > 0) {
				cachedArea = bounds;
			}
		}
		return cachedArea;
	}
	
	public void setSortMode(final int mode) {
		sortMode = mode;
		ScreenUtil.sortArray(items, mode);
	}
	
	public String toString() {
		// Type 7 always uses the count form, for example "12 <title> trouvées".
		if (title != null && type != 7) {
			return title;
		}
		String count = Integer.toString(items.length);
		String label = null;
		if (type == 1) {
			label = "entreprises";
		} else if (type == 0) {
			label = "personnes";
		} else if (type == 7) {
			label = title;
		}
		if (label == null) {
			return ScreenUtil.fillPlaceholder("%1 trouvées", count);
		}
		return ScreenUtil.fillPlaceholders("%1 %2 trouvées", count, label);
	}
	
	public String getSortLabel() {
		if (sortMode == 1) {
			return "Tri par distance";
		} else if (sortMode == 0) {
			return "Tri par nom";
		}
		return "Carte";
	}
	
	public int distanceTo(final GeoPoint position) {
		// Remaining distance to the rim. For example, radius 1000 at 400 from center gives 600.
		int distance = radius - position.distanceTo(center);
		// -1 when the position is outside the circle
		return distance < 0 ? -1 : distance;
	}
	
	/**
	 * Looks for a speed camera near the specified coordinates.
	 */
	public int[] findCameras(final GpsFix fix) {
		if (filteredItems != null) {
			// Coarse coordinate window checked before the costlier distance and bearing work.
			int maxLongitude = 2000;
			int maxLatitude = 500;
			for (int i = 0; i < filteredItems.length; i++) {
				Place item = filteredItems[i];
				// check for longitude and latitude first
				float latDelta = item.position.lat - fix.lat;
				float lonDelta = item.position.lon - fix.lon;
				if (latDelta < maxLatitude && lonDelta < maxLongitude) {
					String typeTitle = item.title;
					if (typeTitle != null) {
						try {
							// Title fields separated by '#': type, speed limit (default 30), range
							// (default 500), then comma-separated angle and alignment pairs.
							CsvTokenizer tokens = new CsvTokenizer(typeTitle, '#');
							int type = tokens.nextInt();
							// Only camera types 1 and 2 are considered.
							if (type != 1 && type != 2) {
								continue;
							}
							int limit = tokens.nextIntOrDefault(30);
							// Integer division: with limit 50, speed 480 gives 48 > 47 and passes,
							// while 479 gives 47 and does not.
							if (fix.speed / 10 > limit - 3) {
								int distance = fix.distanceTo(item.position);
								int maxRange = tokens.nextIntOrDefault(500);
								if (distance < maxRange) {
									// camera in range, check if it
									// is properly aligned
									String cameraCoordinate = tokens.nextToken();
									CsvTokenizer coordinates = new CsvTokenizer(cameraCoordinate, ',');
									while (coordinates.hasMoreTokens()) {
										int cameraAngle = coordinates.nextInt();
										int alignment = coordinates.nextInt();
										// Heading must lie within alignment of the camera angle.
										if (fix.angularDistance(cameraAngle) >= alignment) {
											continue;
										}
										int angleToCamera = fix.angularDistance(fix.bearingTo(item.position));
										// The camera must also lie within alignment, capped at 90
										// degrees, of the heading, meaning ahead.
										if (angleToCamera >= Math.min(alignment, 90)) {
											continue;
										}
										
										// First match wins: type, limit, distance.
										return new int[] { type, limit, distance };
									}
								}
							}
						} catch (Exception e) {
							// A malformed entry is logged and scanning moves on to the next place.
							Lightpilot.logError("cam", e);
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns category name for place type.
	 */
	public String getTypeLabel() {
		if (title != null) {
			return title;
		}
		switch (type) {
		case 0:
			return ScreenUtil.capitalize("personnes");
		case 1:
			return ScreenUtil.capitalize("entreprises");
		default:
			return "POIs";
		}
	}
}
