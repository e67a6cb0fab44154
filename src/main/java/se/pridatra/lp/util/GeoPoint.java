package se.pridatra.lp.util;

/// A geographic position represented as latitude and longitude values.
public class GeoPoint {
  public float lat;
  public float lon;

  public GeoPoint(float lat, float lon) {
    this.lat = lat;
    this.lon = lon;
  }

  /// Create a geopoint from a pair of latitude and longitude values in E5 format.
  public GeoPoint(int latE5, int lonE5) {
    // E5 values are degrees times 100000, so 5534512 becomes 55.34512.
    this.lat = latE5 / 100000.0f;
    this.lon = lonE5 / 100000.0f;
  }

  public GeoPoint() {
  }

  public void copyFrom(GeoPoint p) {
    lat = p.lat;
    lon = p.lon;
  }

  /// Format the latitude part of this object into text.
  /// Format example: N 55° 42.51'
  public final String formatLatitude() {
    StringBuffer sb = new StringBuffer();
    float lat2 = Math.abs(lat);
    int deg = (int) lat2;
    // Minutes in hundredths, truncated rather than rounded: 0.7085° * 6000 = 4251, shown as
    // 42.51'.
    int min = (int) ((lat2 - deg) * 6000.0f);
    int wholeMinutes = min / 100;
    int hundredths = min - wholeMinutes * 100;
    sb.append((lat < 0) ? "S " : "N ");
    sb.append(deg);
    sb.append('°').append(' ');
    sb.append(wholeMinutes);
    sb.append('.');
    // Pads the hundredths to two digits so that 5 prints as .05 and not .5.
    if (hundredths < 10)
      sb.append('0');
    sb.append(hundredths);
    sb.append('\'');
    return sb.toString();
  }

  /// Format the longitude part of this object into text.
  /// Format example: E 12° 47.10'
  public final String formatLongitude() {
    StringBuffer sb = new StringBuffer();
    float lon2 = Math.abs(lon);
    int deg = (int) lon2;
    int min = (int) ((lon2 - deg) * 6000.0f);
    int wholeMinutes = min / 100;
    int hundredths = min - wholeMinutes * 100;
    sb.append((lon < 0) ? "W " : "E ");
    sb.append(deg);
    sb.append('°').append(' ');
    sb.append(wholeMinutes);
    sb.append('.');
    if (hundredths < 10)
      sb.append('0');
    sb.append(hundredths);
    sb.append('\'');
    return sb.toString();
  }

  /// Approximate squared distance to another location using a local Euclidean projection.
  /// This is more efficient than distanceTo() if you only want to calculate and compare distances.
  public final float distanceSquaredTo(GeoPoint location) {
    return distanceSquaredTo(location.lat, location.lon);
  }

  public final float distanceSquaredTo(float lat2, float lon2) {
    // 111120 metres per degree is 60 nautical miles of 1852 m. Longitude is scaled by the cosine
    // of the mean latitude, so this is only reliable over short distances.
    float lonDiff = 111120.0f * (lon2 - lon) * ScreenUtil.cosAbsDegrees((lat+lat2)/2.0f);
    float latDiff = 111120.0f * (lat2-lat);
    return lonDiff*lonDiff+latDiff*latDiff;
  }

  /// Calculate distance to another location.
  public final int distanceTo(GeoPoint location) {
    return distanceTo(location.lat, location.lon);
  }

  public final int distanceTo(float lat2, float lon2) {
    float lonDiff = 111120.0f * (lon2 - lon) * ScreenUtil.cosAbsDegrees((lat+lat2)/2.0f);
    float latDiff = 111120.0f * (lat2-lat);
    // The 0.5 rounds the result to the nearest metre.
    int dist = (int) (0.5f + ScreenUtil.sqrtNewtonFloat(lonDiff*lonDiff + latDiff*latDiff, 24));
    // Beyond 500 km the flat projection is replaced by the spherical law of cosines. 6.3781E06 is
    // the Earth's radius in metres.
    if (dist > 500000) {
      // Locations far apart - use spherical law of cosines instead.
      double lat1R = Math.toRadians(lat);
      double lon1R = Math.toRadians(lon);
      double lat2R = Math.toRadians(lat2);
      double lon2R = Math.toRadians(lon2);
      double xx = Math.sin(lat1R)*Math.sin(lat2R) + Math.cos(lat1R)*Math.cos(lat2R)*Math.cos((lon2R-lon1R));
      dist = (int) (ScreenUtil.acosApprox(xx) * 6.3781E06);
    }
    return dist;
  }

  /// Calculate bearing to another location in degrees, or -1000 if both locations are the same.
  public final int bearingTo(GeoPoint location) {
    float latDiff = location.lat - lat;
    float lonDiff = location.lon - lon;
    // Adjust vertical difference to represent the fact that the further
    // you are from the equator, the shorter a degree of lon gets.
    lonDiff *= ScreenUtil.cosAbsDegrees((lat+location.lat)/2.0f);
    // -1000 only when both differences are exactly zero, so callers must test for it before using
    // the value as an angle.
    return (latDiff == 0.0f && lonDiff == 0.0f) ? -1000 : ScreenUtil.headingDegrees(latDiff, lonDiff);
  }

  /// Calculate bearing to another location in degrees, with negative values shifted by 360.
  public final int normalizedBearingTo(GeoPoint location) {
    int bearing = bearingTo(location);
    // The -1000 "same location" result also passes through here and comes out as -640.
    if (bearing < 0)
      bearing += 360;
    return bearing;
  }

  public boolean equals(Object o) {
    if (!(o instanceof GeoPoint))
      return false;
    GeoPoint p = (GeoPoint) o;
    // Exact float comparison. hashCode() gives equal points equal hashes because it uses the same
    // fields.
    return (p.lat == lat && p.lon == lon);
  }

  public int hashCode() {
    // Points whose lat+lon sums are equal collide, for example (1,2) and (2,1).
    return (int) ((lat + lon) * 100000);
  }

  /// Project this geopoint onto the line through a and b. The value returned is 0 at 'a' and
  /// 1 at 'b', and values outside that interval are possible. This function uses the same
  /// local Euclidean projection as distanceSquaredTo().
  public final float projectionFactor(GeoPoint a, GeoPoint b) {
    // Scales longitude by the cosine of this point's latitude only. A zero-length segment gives r
    // = 0, which the segment methods treat as point a.
    float cosLat0 = ScreenUtil.cosAbsDegrees(lat);
    float ax = a.lon * cosLat0;
    float ay = a.lat;
    float bx = b.lon * cosLat0;
    float by = b.lat;
    float px = lon * cosLat0;
    float py = lat;
    float r_numer = (px-ax)*(bx-ax) + (py-ay)*(by-ay);
    float r_denom = (ax-bx)*(ax-bx) + (ay-by)*(ay-by);
    float r = 0;
    if (r_denom != 0)
      r = r_numer / r_denom;
    return r;
  }

  /// Calculate the distance from this geopoint to a line segment delimited by two geopoints.
  public final float distanceToSegment(GeoPoint a, GeoPoint b) {
    float r = projectionFactor(a, b);
    if (r <= 0)
      return distanceTo(a);
    else if (r >= 1)
      return distanceTo(b);
    else
      return distanceTo(a.lat + (b.lat - a.lat)*r, a.lon + (b.lon - a.lon)*r);
  }

  /// Calculate the closest point on a line segment delimited by two geopoints.
  /// The returned point is one of the supplied points, or a newly allocated point.
  public final GeoPoint nearestPointOnSegment(GeoPoint a, GeoPoint b) {
    float r = projectionFactor(a, b);
    // Returns a or b itself, not a copy, so changes to the result change the argument.
    if (r <= 0)
      return a;
    else if (r >= 1)
      return b;
    else
      return new GeoPoint(a.lat + (b.lat - a.lat)*r, a.lon + (b.lon - a.lon)*r);
  }

  /// Return the E5 form of the latitude value.
  public int getLatE5() {
    // The cast truncates toward zero for negative values too, so the result can be one E5 unit
    // short of rounding.
    return (int) (lat * 100000);
  }

  /// Return the E5 form of the longitude value.
  public int getLonE5() {
    return (int) (lon * 100000);
  }

  public static int toE5(float x) {
    return (int) (x * 100000);
  }
}
