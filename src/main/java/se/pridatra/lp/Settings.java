/*
 * Holds application preferences in public static fields and converts them to and from a versioned
 * byte record. saveSettings always writes the newest layout, tagged SET36. loadSettings accepts
 * layouts 10 to 36 and reads, in the saver's order, only the fields each version contains, so most
 * fields missing from older layouts keep their current values. initLists must run before
 * loadSettings, because stored route and place names are appended after a blank first entry, which
 * writeStringList skips when saving. refreshPalette applies the night colour flag to Palette.
 */
package se.pridatra.lp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import se.pridatra.lp.util.CountryEntry;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.Place;
import se.pridatra.lp.util.StringIo;

public class Settings {

  public static String profileName = null;
  public static byte units = 0;
  public static int routeType = 0;
  public static boolean shortestRouteNoted = false;
  public static boolean voiceEnabled = false;
  public static boolean roamingWarned = false;
  public static boolean nightColours = false;
  public static boolean autoNightColours = false;
  public static boolean imperialUnits = false;
  public static boolean twelveHourClock = false;
  public static boolean nauticalUnits = false;
  public static boolean autoRecalculate = true;
  public static boolean showCurrentStreet = true;
  public static int brightness = 0;
  public static int colorScheme = 1;
  public static boolean map3d = true;
  public static boolean streetNames = true;
  public static boolean showNames = true;
  public static boolean beepOnly = false;
  public static boolean autoRoute = true;
  public static short sampleInterval = 0;
  public static boolean autoStart = true;
  public static boolean showSpeed = true;
  public static boolean cameraAlarm = true;
  public static boolean reverseMap = false;
  public static boolean routeTraffic = true;
  public static boolean showCameras = false;
  public static boolean backlightAlwaysOn = true;
  public static boolean animateTransitions = true;
  public static boolean fullScreen = false;
  public static boolean landscape = false;
  public static byte volume = 100;
  public static boolean lockKeys = false;
  public static int textSize = 0;
  public static int replacementChar = 0xFFFD;
  public static boolean showAltitude = true;
  public static int trafficFlags = 0xFE;
  public static int mapLayer = 0;
  public static int mapLat = 0;
  public static int mapLon = 0;
  public static int mapZoom = 0;
  public static boolean mapFollow = true;
  public static String language = "fra";
  public static String voiceLanguage = "fra";
  public static String updateUrl = "";
  public static short updateBuild = 0;
  public static int posY = 0;
  public static int pendingCount = 0;
  public static int totalCount = 0;
  public static int routePoiMode = 5200;
  public static int minSpeed = 0;
  public static int detailLevel = 2;
  public static int resultSortMode = 1;
  public static String gpsUrl = null;
  public static String gpsName = null;
  /**
   * Null when no waypoints were stored; saveSettings then writes a count of 0.
   */
  public static Vector waypoints = null;
  public static byte waypointMode = 0;
  /**
   * Layouts before 14 keep this Long.MAX_VALUE default.
   */
  public static long reportInterval = Long.MAX_VALUE;
  public static String reportPin = null;
  public static boolean dirty = false;
  public static boolean recording = false;
  public static boolean tripPaused = false;
  public static int tripStartLat = 0;
  public static int tripStartLon = 0;
  public static long startTime = 0;
  public static long tripEndTime = 0;
  public static GeoPoint tripEndPoint = null;
  public static Place startWaypoint = null;
  public static int tripOdometer = -1;
  public static String lastVersion = null;
  public static int routeMode = 0;
  public static boolean routeLoaded = false;
  public static int tripMaxSpeed = 0;
  public static int noFixCount = 0;
  public static int weakFixCount = 0;
  public static int tripDistance = 0;
  public static int tripSpeedSum = 0;
  public static int tripSpeedCount = 0;
  public static int speedAlert = 2;
  public static int speedLimitAlert = 1;
  public static String lastPhoneLanguage = "none";
  /**
   * Null until initLists runs; index 0 holds a blank entry that writeStringList skips.
   */
  public static Vector routeNames = null;
  public static Vector placeNames = null;

  public static boolean ready = false;

  public static String[][] translations;

  public static short scaleFactor = 1;

  public static short iconSize = 32;


  /**
   * The blank first entry in each list is the one saveSettings skips with offset 1; calling this
   * again replaces any names already loaded.
   */
  public static void initLists() {
    routeNames = new Vector(11);
    routeNames.addElement("");
    placeNames = new Vector(11);
    placeNames.addElement("");
  }

  /**
   * Choosing a colour by hand turns automatic switching off, then calls Lightpilot.saveSettings
   * before refreshing the palette.
   */
  public static void toggleNightColours() {
    nightColours = !nightColours;
    autoNightColours = false;
    Lightpilot.saveSettings();
    refreshPalette();
  }

  public static void refreshPalette() {
    // Night colours apply only while the screen with id 4 is current; on any other screen the day
    // palette is used even when nightColours is set.
    Palette.nightMode = Settings.nightColours
        && Lightpilot.getCurrentScreenId() == 4;
    Palette.palette = Palette.nightMode ? Palette.nightPalette
        : Palette.dayPalette;
  }

  public static void loadSettings(final byte[] bytes) throws IOException {
    ByteArrayInputStream byteIn = new ByteArrayInputStream(bytes);
    DataInputStream dataIn = new DataInputStream(byteIn);
    StringIo strio = new StringIo(false);
    int version;
    String marker = strio.readByteString(dataIn);
    // The record must start with SET followed by the layout number; a non-numeric suffix throws
    // NumberFormatException from parseInt rather than IOException.
    if (!marker.startsWith("SET")) {
      throw new IOException();
    }
    version = Integer.parseInt(marker.substring(3));
    Lightpilot.logMessage("settingsVersion: " + version);
    // Example: SET9 or SET37 raises IOException before any field has changed.
    if (version < 10 || version > 36) {
      throw new IOException();
    }
    // Layouts below 27 read every later string with a differently configured StringIo.
    if (version < 27) {
      strio = new StringIo(false, false);
    }
    profileName = strio.readByteString(dataIn);
    units = dataIn.readByte();

    // Each version test below must match the point at which saveSettings writes that field;
    // otherwise every later field is read from the wrong offset.
    if (version >= 29) {
      beepOnly = dataIn.readBoolean();
      animateTransitions = dataIn.readBoolean();
      autoRoute = dataIn.readBoolean();
      waypointMode = dataIn.readByte();
    }

    routeType = dataIn.readByte();
    // readByte is signed, so a stored 0xFF arrives as -1 and is mapped to 0.
    routeType = routeType == -1 ? 0 : routeType;
    shortestRouteNoted = dataIn.readBoolean();

    if (version >= 22) {
      voiceEnabled = dataIn.readBoolean();
    }

    nightColours = dataIn.readBoolean();
    if (version >= 19) {
      autoNightColours = dataIn.readBoolean();
    }

    // This byte sits where saveSettings writes imperialUnits. It is read only to keep the stream
    // in step, and imperialUnits is then set to false whatever was stored.
    if (dataIn.readBoolean()) {
      /* ignore */
    }

    imperialUnits = false;
    twelveHourClock = dataIn.readBoolean();
    nauticalUnits = dataIn.readBoolean();
    autoRecalculate = dataIn.readBoolean();

    if (version >= 17) {
      routeTraffic = dataIn.readBoolean();
    }
    showCurrentStreet = dataIn.readBoolean();

    if (version >= 28) {
      brightness = dataIn.readByte();
      colorScheme = dataIn.readByte();
    }

    if (version >= 30) {
      map3d = dataIn.readBoolean();
    }

    if (version >= 35) {
      streetNames = dataIn.readBoolean();
    }

    if (version >= 31) {
      showNames = dataIn.readBoolean();
    }

    // Layouts 12 to 16 store cameraAlarm, but the test below sets it to true for every layout
    // before 17.
    if (version >= 12) {
      cameraAlarm = dataIn.readBoolean();
    }
    if (version < 17) {
      cameraAlarm = true;
    }
    // Layouts before 21 get reverseMap true, not the field's initial false.
    if (version >= 21) {
      reverseMap = dataIn.readBoolean();
    }
    else {
      reverseMap = true;
    }
    if (version >= 18) {
      showCameras = dataIn.readBoolean();
      backlightAlwaysOn = dataIn.readBoolean();
    }

    // Fields read without a version test, like this one, exist in every accepted layout.
    landscape = dataIn.readBoolean();
    if (version >= 11) {
      volume = dataIn.readByte();
    }
    lockKeys = dataIn.readBoolean();
    if (version >= 16) {
      textSize = dataIn.readByte();
    }
    replacementChar = dataIn.readInt();
    if (version >= 15) {
      showAltitude = dataIn.readBoolean();
    }
    if (version >= 25) {
      trafficFlags = dataIn.readInt();
    }

    if (version >= 32) {
      speedAlert = dataIn.readByte();
      speedLimitAlert = dataIn.readByte();
    }
    if (version >= 36) {
      lastPhoneLanguage = strio.readByteString(dataIn);
    }
    if (version >= 24) {
      mapLayer = dataIn.readByte();
    }
    if (version >= 26) {
      mapLat = dataIn.readInt();
      mapLon = dataIn.readInt();
      mapZoom = dataIn.readInt();
      mapFollow = dataIn.readBoolean();
    }
    if (version >= 20) {
      reportPin = strio.readByteString(dataIn);
    }

    language = strio.readByteString(dataIn);
    voiceLanguage = strio.readByteString(dataIn);
    updateUrl = strio.readByteString(dataIn);
    updateBuild = dataIn.readShort();
    posY = dataIn.readShort();
    routePoiMode = dataIn.readShort();
    // Any stored value other than 5200 becomes 5100; for example, 5000 becomes 5100.
    routePoiMode = routePoiMode != 5200 ? 5100 : routePoiMode;
    minSpeed = dataIn.readByte();
    detailLevel = dataIn.readByte();

    resultSortMode = dataIn.readByte();
    gpsUrl = strio.readByteString(dataIn);
    gpsName = strio.readByteString(dataIn);

    // Layouts 13 to 29 hold one waypoint, kept only when both coordinates are non-zero. From
    // layout 30 a byte count comes before the entries, and a count of zero or below leaves
    // waypoints unchanged.
    if (version >= 13) {
      if (version < 30) {
        String name = strio.readByteString(dataIn);
        int lat = dataIn.readInt();
        int lon = dataIn.readInt();
        if (lat != 0 && lon != 0) {
          waypoints = new Vector();
          waypoints.addElement(new Place((byte) 3, name, null, new GeoPoint(
              lat, lon)));
        }
      }
      else {
        int count = dataIn.readByte();
        if (count > 0) {
          waypoints = new Vector();
          for (int i = 0; i < count; i++) {
            String name = strio.readByteString(dataIn);
            int lat = dataIn.readInt();
            int lon = dataIn.readInt();
            // Each Place gets type 3 and the coordinates exactly as stored, in the form
            // saveSettings writes with getLatE5 and getLonE5.
            waypoints.addElement(new Place((byte) 3, name, null,
                new GeoPoint(lat, lon)));
          }
        }
      }
    }

    if (version >= 14) {
      reportInterval = dataIn.readLong();
    }
    if (version >= 25) {
      routeMode = dataIn.readByte();
    }
    if (version >= 23) {
      routeLoaded = dataIn.readBoolean();
    }

    // routeNames must already exist (see initLists), and names are appended after its current
    // entries. An error here propagates, because this read is outside the try.
    byte count = dataIn.readByte();
    String value;

    // A negative count byte runs the loop zero times.
    for (int i = 0; i < count; i++) {
      value = strio.readByteString(dataIn);
      routeNames.addElement(value);
    }

    // Any failure from here on, in place names, recent entries or country data, is absorbed:
    // CountryEntry.dataVersion is set to 0 and the fields read earlier stay loaded.
    try {
      count = dataIn.readByte();
      for (int i = 0; i < count; i++) {
        value = strio.readByteString(dataIn);
        placeNames.addElement(value);
      }
      count = dataIn.readByte();
      for (int i = 0; i < count; i++) {
        value = strio.readByteString(dataIn);
        CountryEntry.recentList.addElement(value);
      }
      // Country data is present only from layout 34.
      if (version >= 34) {
        CountryEntry.read(dataIn, strio);
      }
    }
    catch (Throwable e) {
      CountryEntry.dataVersion = 0;
    }
  } // loadSettings


  /**
   * Writes every field in the exact order loadSettings reads layout 36, including the
   * imperialUnits flag that loading discards.
   */
  public static byte[] saveSettings() throws IOException {
    ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
    DataOutputStream dataOut = new DataOutputStream(byteOut);

    StringIo.writeByteString(dataOut, "SET36");
    StringIo.writeByteString(dataOut, profileName);
    dataOut.writeByte(units);
    dataOut.writeBoolean(beepOnly);
    dataOut.writeBoolean(animateTransitions);
    dataOut.writeBoolean(autoRoute);
    dataOut.writeByte(waypointMode);
    dataOut.writeByte(routeType);
    dataOut.writeBoolean(shortestRouteNoted);
    dataOut.writeBoolean(voiceEnabled);
    dataOut.writeBoolean(nightColours);
    dataOut.writeBoolean(autoNightColours);
    dataOut.writeBoolean(imperialUnits);
    dataOut.writeBoolean(twelveHourClock);
    dataOut.writeBoolean(nauticalUnits);
    dataOut.writeBoolean(autoRecalculate);
    dataOut.writeBoolean(routeTraffic);
    dataOut.writeBoolean(showCurrentStreet);
    dataOut.writeByte(brightness);
    dataOut.writeByte(colorScheme);
    dataOut.writeBoolean(map3d);
    dataOut.writeBoolean(streetNames);
    dataOut.writeBoolean(showNames);
    dataOut.writeBoolean(cameraAlarm);
    dataOut.writeBoolean(reverseMap);
    dataOut.writeBoolean(showCameras);
    dataOut.writeBoolean(backlightAlwaysOn);
    dataOut.writeBoolean(landscape);
    dataOut.writeByte(volume);
    dataOut.writeBoolean(lockKeys);
    dataOut.writeByte(textSize);
    dataOut.writeInt(replacementChar);
    dataOut.writeBoolean(showAltitude);
    dataOut.writeInt(trafficFlags);
    dataOut.writeByte(speedAlert);
    dataOut.writeByte(speedLimitAlert);
    StringIo.writeByteString(dataOut, lastPhoneLanguage);
    dataOut.writeByte(mapLayer);
    dataOut.writeInt(mapLat);
    dataOut.writeInt(mapLon);
    dataOut.writeInt(mapZoom);
    dataOut.writeBoolean(mapFollow);
    StringIo.writeByteString(dataOut, reportPin);
    StringIo.writeByteString(dataOut, language);
    StringIo.writeByteString(dataOut, voiceLanguage);
    StringIo.writeByteString(dataOut, updateUrl);
    dataOut.writeShort(updateBuild);
    dataOut.writeShort(posY);
    dataOut.writeShort(routePoiMode);
    dataOut.writeByte(minSpeed);
    dataOut.writeByte(detailLevel);
    dataOut.writeByte(resultSortMode);
    StringIo.writeByteString(dataOut, gpsUrl);
    StringIo.writeByteString(dataOut, gpsName);
    // A null waypoint list is written as a count of 0, which loadSettings reads as no waypoints.
    int count = waypoints == null ? 0 : waypoints.size();
    dataOut.writeByte(count);
    for (int i = 0; i < count; i++) {
      Place p = (Place) waypoints.elementAt(i);
      GeoPoint pt = p.position;
      StringIo.writeByteString(dataOut, p.getName());
      dataOut.writeInt(pt.getLatE5());
      dataOut.writeInt(pt.getLonE5());
    }
    dataOut.writeLong(reportInterval);
    dataOut.writeByte(routeMode);
    dataOut.writeBoolean(routeLoaded);

    // Offset 1 skips the blank placeholder that initLists puts first; the recent list has no
    // placeholder, so it starts at 0.
    writeStringList(dataOut, routeNames, 1);
    writeStringList(dataOut, placeNames, 1);
    writeStringList(dataOut, CountryEntry.recentList, 0);
    // Country data is appended only when CountryEntry.getAll() is non-null; loadSettings reads it
    // for layouts from 34, inside its try.
    if (CountryEntry.getAll() != null) {
      CountryEntry.write(dataOut);
    }
    return byteOut.toByteArray();
  } // saveSettings

  /**
   * Writes a one-byte count of the kept names, then each name, so the count can be lower than size
   * minus offset. Example: entries "", "Home", "  ", "Work" with offset 1 write a count of 2, then
   * Home and Work.
   */
  private static void writeStringList(final DataOutputStream dataOut,
      final Vector names, final int offset) throws IOException {
    int count;
    String name;

    count = names.size();
    Vector entries = new Vector(count);

    // blank entries are skipped
    for (int i = offset; i < count; i++) {
      name = (String) names.elementAt(i);
      if (!name.trim().equals("")) {
        entries.addElement(name);
      }
    }
    count = entries.size();
    dataOut.writeByte(count);
    for (int i = 0; i < count; i++) {
      StringIo.writeByteString(dataOut, (String) entries.elementAt(i));
    }
  } // writeStringList

  public static boolean isReady() {
    return ready;
  }
}
