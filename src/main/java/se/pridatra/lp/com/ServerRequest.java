/*
 * Builds and runs requests against a navigation server, one thread per request. Each static
 * factory assembles a query string, sometimes with a binary body, for one command type and hands
 * it to a private constructor that starts the thread. In run, the request holds requestLock while
 * it adds user parameters, connects by raw socket or HttpConnection, and reads a status byte and,
 * for most types, a key header. It then reads a second status byte and decodes the body by
 * cmdType, passing results or a failure code to a CommandSink. Static fields hold the user digits,
 * the key and its level, the server message list with its id, and a shared byte counter, which
 * restoreApiKey loads and several replies update.
 */
package se.pridatra.lp.com;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.SensorConnection;
import javax.microedition.sensor.SensorInfo;
import javax.microedition.sensor.SensorManager;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Locator;
import se.pridatra.lp.Palette;
import se.pridatra.lp.Settings;
import se.pridatra.lp.gps.CommGpsHandler;
import se.pridatra.lp.gps.PositionTracker;
import se.pridatra.lp.ui.FavouritesScreen;
import se.pridatra.lp.ui.ItemDetailScreen;
import se.pridatra.lp.ui.LicenseScreen;
import se.pridatra.lp.ui.ServicesScreen;
import se.pridatra.lp.localsearch.SearchCategory;
import se.pridatra.lp.localsearch.SearchEntry;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.Contact;
import se.pridatra.lp.util.PoiCategory;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.BoundingBox;
import se.pridatra.lp.util.IconPlace;
import se.pridatra.lp.util.StringIo;
import se.pridatra.lp.util.Place;
import se.pridatra.lp.util.PostalAddress;
import se.pridatra.lp.util.CountryEntry;
import se.pridatra.lp.util.ScreenUtil;
import se.pridatra.lp.util.GpsFix;
import se.pridatra.lp.util.MapLayer;
import se.pridatra.lp.util.MapRenderer;
import se.pridatra.lp.util.NaviCommandEncoder;
import se.pridatra.lp.util.SearchResult;
import se.pridatra.lp.util.ServiceInfo;
import se.pridatra.lp.util.TrafficMessage;
import se.pridatra.lp.util.TrafficMessageSet;

/**
 * Each instance is one request. A factory fills in the type, the query and an optional body, the
 * constructor starts the thread, and run performs the exchange. When no listener is given, the
 * request acts as its own CommandSink. While a user transfer is pending, it also receives the
 * registration reply that decides whether it runs again.
 */
public class ServerRequest extends Thread implements CommandSink
{

    /**
     * Ten-digit user identifier as accepted by registerUser. The part after its first two
     * characters is the user number sent to the server, and isValidKey also uses that part.
     */
    private static String userDigits;
    /**
     * Ten-character key. In every request that carries user parameters it is appended directly to
     * the user number. It is replaced when a reply brings a valid key with an acceptable level.
     */
    private static String apiKey;
    /**
     * Level that came with the current key, stored as a single byte. A new key is taken only if
     * its level is higher, is 1 while this is 255, or is 0. registerUser resets it to 0.
     */
    private static int securityLevel;
    /**
     * Running count of received bytes shared by all requests. Header bytes and whole byte arrays
     * are counted exactly, while many reply decoders add fixed estimates instead of the real size.
     */
    public static int bytesRead;
    /**
     * Set to true in openStream once a request has connected. Only the static initializer here
     * sets it false.
     */
    public static boolean connected;
    /**
     * Server messages kept for the user, persisted under setting 7 together with messageId. Code
     * here that changes the list synchronizes on the Vector itself.
     */
    public static Vector messages;
    /**
     * Sent as the mid parameter with user parameters. Message replies replace it, and a
     * registration reply resets it to 0.
     */
    private static int messageId;
    /**
     * Serializes the part of run that builds the credentials, connects and reads the status and
     * key header, so a key stored by one request is used by the next.
     */
    private static Object requestLock;
    private static Object storeLock;
    /**
     * Number of maps asked for in one route or map completion request: the mcs value, and the span
     * from fmid to lmid.
     */
    private static int mapRange;
    /**
     * Sent as the mm parameter of route and reroute requests.
     */
    private static int mapMode;
    /**
     * Connection and input stream of the current attempt. closeStreams closes them, and cancel
     * calls it from another thread. The finally block of run also closes them.
     */
    private StreamConnection conn;
    private DataInputStream is;
    /**
     * Request kind chosen by the factory. It selects the reply decoder in run and decides whether
     * the key header is read, and it is echoed to the sink with every result.
     */
    public int cmdType;
    /**
     * Server path and query without credentials. A redirect replaces it with the Location value.
     */
    private String reqUrl;
    /**
     * Final address of the current attempt. run builds it from reqUrl, the optional user
     * parameters and the enc=utf8 flag.
     */
    private String url;
    /**
     * When false, run sends reqUrl without the lang, mid and user parameters. Registration, the
     * communication check, the test account and every redirect use this.
     */
    private boolean addUserParams;
    /**
     * Binary request body. When it is null the request goes out as a GET; otherwise it is a POST
     * with this content.
     */
    private byte postData[];
    /**
     * Context objects handed from the factory to the reply decoder. Examples are the Route to
     * fill, the Float scale of a tile request, or the extractIcon flag of a details request.
     */
    public Object objArg;
    public Object objArg2;
    /**
     * Receiver of results. It is the request itself when the factory got no listener, and null
     * after a failure has been reported.
     */
    private CommandSink sink;
    /**
     * Set by cancel, by a reported failure and at the end of run, so isActive turns false once the
     * request is over for any reason.
     */
    private boolean cancelled;
    /**
     * Marks a cancellation caused by timer code 7. It makes the status reported by cancel and by
     * run 1000 instead of 1003.
     */
    private boolean fromTimer;
    /**
     * Connection mode. Mode 1 opens a raw socket and writes the HTTP header by hand; any other
     * value uses HttpConnection. It is taken from the stored setting when the object is built.
     */
    private int conMode = Settings.textSize;
    /**
     * When true, getBaseUrl uses port 9090 instead of 80.
     */
    private boolean altPort = Settings.lockKeys;
    /**
     * When set, run uses reqUrl as it is, skips the lock and the status and key header, and starts
     * decoding the body at once.
     */
    private boolean directCall;
    /**
     * Redirects followed so far. run stops rerunning once this exceeds five.
     */
    private int numRedirects;
    /**
     * Registration request started after the server asked to move to another user. While it is
     * set, this request waits for that reply through sendPacket or send.
     */
    private ServerRequest pending;

    /**
     * Loads saved credentials from setting 257 (UTF user digits, UTF key, one level byte) and the
     * message list from setting 7, then resets mapRange. A stored key that fails isValidKey clears
     * all three credential fields. If a key exists and Settings.profileName differs from the app
     * version plus server name plus path, it starts a version report (type 14); that reply stores
     * the same string, so the report is sent once per change. Returns whether a key is present.
     */
    public static boolean restoreApiKey()
    {
        try {
            synchronized (Lightpilot.pathLock) {
                byte data[] = Lightpilot.readSetting(257);
                // A setting of zero or one byte is treated as no saved credentials.
                if (data != null && data.length > 1) {
                    DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
                    userDigits = input.readUTF();
                    apiKey = input.readUTF();
                    securityLevel = input.read();
                    if (!isValidKey(apiKey)) {
                        userDigits = null;
                        apiKey = null;
                        securityLevel = 0;
                    }
                }
            }
        }
        catch (Exception ex) {
            Lightpilot.logError("Loader1", ex);
        }
        try {
            // The layout mirrors saveMessages: message id, a short count, then that many messages.
            // A read failure is logged, and any messages already read stay in the list.
            byte data[] = Lightpilot.readSetting(7);
            if (data != null) {
                DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
                StringIo sin = new StringIo(false);
                messageId = input.readInt();
                int len = input.readShort();
                for (int i = 0; i < len; i++) {
                    messages.addElement(new ServerMessage(input, sin));
                }
            }
        }
        catch (Exception ex) {
            Lightpilot.logError("Loader2", ex);
        }
        mapRange = 100;
        if (apiKey != null) {
            String pn = Lightpilot.appVersion + "gateway1.navserver.example" + "wse1";
            if (!pn.equals(Settings.profileName)) {
                StringBuffer b1 = new StringBuffer(200);
                b1.append("cmd=version&version=");
                b1.append(41);
                b1.append("_");
                b1.append(ScreenUtil.encodeUrl(Lightpilot.appVersion));
                if (Lightpilot.platform != null) {
                    b1.append("&pm=");
                    b1.append(ScreenUtil.encodeUrl(Lightpilot.platform));
                }
                b1.append("&bt=");
                b1.append(0);
                if ("HB209" != null) {
                    b1.append("&bs=");
                    b1.append(ScreenUtil.encodeUrl("HB209"));
                }
                // The reply is handled by case 14 of run, with the request itself as the sink.
                new ServerRequest(14, "User", b1, null, null, null, null);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Formats bytesRead for display and rounds to the nearest kilobyte from 1024 bytes up. For
     * example, 1535 gives (1535 + 512) / 1024 = 1 kB, and 1536 gives 2 kB.
     */
    public static String formatBytesRead()
    {
        if (bytesRead < 1024) {
            return bytesRead + " bytes";
        } else {
            return "" + (bytesRead + 512) / 1024 + " kB";
        }
    }

    /**
     * Returns the digits after the first two characters, so 1234567890 yields 34567890. It returns
     * -1 when no user is set or the digits do not parse, because both exceptions are caught.
     */
    public static int getUserNumber()
    {
        try {
            return Integer.parseInt(userDigits.substring(2));
        }
        catch (Exception ex) {
            return -1;
        }
    }

    /**
     * Starts a message fetch (type 13). run also starts one whenever the first status byte of a
     * reply is 65. Case 13 of run merges the reply into messages.
     */
    public static ServerRequest createMessageRequest()
    {
        StringBuffer b1 = new StringBuffer(200);
        b1.append("cmd=message&bnr=");
        b1.append(23773);
        b1.append("&u=");
        b1.append(41);
        return new ServerRequest(13, "User", b1, null, null, null, null);
    }

    /**
     * Writes messageId, a short count and each message to setting 7, in the layout restoreApiKey
     * reads back. Callers hold the messages monitor, so the count matches the elements written.
     */
    private static void saveMessages()
            throws IOException
    {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bo);
        int len = messages.size();
        out.writeInt(messageId);
        out.writeShort(len);
        for (int i = 0; i < len; i++) {
            ServerMessage message = (ServerMessage) messages.elementAt(i);
            message.write(out);
        }

        Lightpilot.writeSetting(7, bo.toByteArray(), true);
        out.close();
    }

    /**
     * Removes the oldest numMessages entries and saves the rest. numMessages must not exceed the
     * list size, because removeElementAt(0) on an empty Vector throws. A save failure is only
     * logged.
     */
    public static void deleteMessages(int numMessages)
    {
        synchronized (messages) {
            for (int i = 0; i < numMessages; i++) {
                messages.removeElementAt(0);
            }

            try {
                saveMessages();
            }
            catch (Exception ex) {
                Lightpilot.logError("deleteMessages", ex);
            }
        }
    }

    /**
     * Validates a 20-character activation code and starts a registration (type 12) without user
     * parameters, because the query itself names the user and key. The first ten characters must
     * all be digits and the last ten must contain none; otherwise, or when the checksum fails, it
     * returns null. With checking false, the code is stored in settings 258 and 8, and switching
     * to a different user clears the favourites list. With checking true, nothing is stored.
     */
    public static ServerRequest registerUser(String id, CommandSink sink, boolean checking)
            throws IOException
    {
        if (id.length() != 20) {
            return null;
        }
        String pn = id.substring(0, 10);
        String key = id.substring(10);
        for (int i = 0; i < 10; i++) {
            if (!Character.isDigit(pn.charAt(i)) || Character.isDigit(key.charAt(i))) {
                return null;
            }
        }

        // the first two digits are a checksum over the remaining digits and the key
        int n = Integer.parseInt(pn.substring(0, 2));
        // The eight-digit number is XORed with each key character, and the prefix must equal n2 %
        // 99 + 1, which lies from 1 to 99. For example, a result of 197 gives 197 % 99 + 1 = 99.
        int n2 = Integer.parseInt(pn.substring(2));
        for (int i2 = 0; i2 < 10; i2++) {
            n2 ^= key.charAt(i2);
        }

        if (n != n2 % 99 + 1) {
            return null;
        }
        if (!checking) {
            synchronized (Lightpilot.pathLock) {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bo);
                out.writeUTF(pn);
                out.writeUTF(key);
                byte data[] = bo.toByteArray();
                Lightpilot.writeSetting(258, data, true);
                Lightpilot.writeSetting(8, data, true);
                out.close();
            }
        }
        if (userDigits != null && !checking && !userDigits.equals(pn)) {
            FavouritesScreen screen = (FavouritesScreen) Lightpilot.getScreen(2);
            screen.resetList();
        }
        // Level 0 means run accepts whatever valid key the registration reply brings, whatever its
        // level.
        securityLevel = 0;
        userDigits = pn;
        StringBuffer b1 = new StringBuffer();
        b1.append("cmd=register3&eula=1&version=");
        b1.append(41);
        b1.append("_");
        b1.append(ScreenUtil.encodeUrl(Lightpilot.appVersion));
        b1.append("&lang=");
        b1.append("fr");
        b1.append("&key=");
        b1.append(key);
        b1.append("&user=");
        b1.append(pn);
        if (Lightpilot.platform != null) {
            b1.append("&pm=");
            b1.append(ScreenUtil.encodeUrl(Lightpilot.platform));
        }
        b1.append("&bt=");
        b1.append(0);
        if ("HB209" != null) {
            b1.append("&bs=");
            b1.append(ScreenUtil.encodeUrl("HB209"));
        }
        String imei = getImei();
        if (imei != null) {
            b1.append("&imei=");
            b1.append(ScreenUtil.encodeUrl(imei));
        }
        String btAddr = getBluetoothAddress2();
        if (btAddr != null) {
            b1.append("&btid=");
            b1.append(ScreenUtil.encodeUrl(btAddr));
        }
        if (CommGpsHandler.hasAt5Port()) {
            b1.append("&hge100Connected=1");
        }
        // Uses the stored connection mode and port, and user parameters are off.
        return new ServerRequest(12, "User", b1, null, null, null, sink, false, Settings.textSize, Settings.lockKeys);
    }

    /**
     * Requests the activation fallback text. The reply, in case 27, is one short string passed to
     * the sink.
     */
    public static ServerRequest activationFallbackRequest(CommandSink sink)
    {
        StringBuffer b1 = new StringBuffer();
        b1.append("cmd=activationFallback");
        return new ServerRequest(27, "User", b1, null, null, null, sink);
    }

    /**
     * Builds a communication check that uses the connection mode and port given by the caller
     * instead of the stored ones, and sends no user parameters. Its reply skips the key header and
     * sets the trial day count in case 20.
     */
    public static ServerRequest comCheckRequest(CommandSink sink, int connectionMode, boolean alternativePort)
    {
        StringBuffer b1 = new StringBuffer();
        b1.append("cmd=comcheck2");
        b1.append("&lang=");
        b1.append("fr");
        b1.append("&version=");
        b1.append(41);
        b1.append("_");
        b1.append(ScreenUtil.encodeUrl(Lightpilot.appVersion));
        if (Lightpilot.platform != null) {
            b1.append("&pm=");
            b1.append(ScreenUtil.encodeUrl(Lightpilot.platform));
        }
        b1.append("&bt=");
        b1.append(0);
        if ("HB209" != null) {
            b1.append("&bs=");
            b1.append(ScreenUtil.encodeUrl("HB209"));
        }
        if (CommGpsHandler.hasAt5Port()) {
            b1.append("&hge100Connected=1");
        }
        String imei = getImei();
        if (imei != null) {
            b1.append("&imei=");
            b1.append(ScreenUtil.encodeUrl(imei));
        }
        return new ServerRequest(20, "User", b1, null, null, null, sink, false, connectionMode, alternativePort);
    }

    /**
     * Asks for a test account. Like the check above, it sends no user parameters, and its reply
     * skips the key header and returns a server key string in case 21.
     */
    public static ServerRequest testAccountRequest(CommandSink sink)
    {
        StringBuffer b1 = new StringBuffer();
        b1.append("cmd=testaccount");
        b1.append("&version=");
        b1.append(41);
        b1.append("_");
        b1.append(ScreenUtil.encodeUrl(Lightpilot.appVersion));
        if (Lightpilot.platform != null) {
            b1.append("&pm=");
            b1.append(ScreenUtil.encodeUrl(Lightpilot.platform));
        }
        b1.append("&bt=");
        b1.append(0);
        if ("HB209" != null) {
            b1.append("&bs=");
            b1.append(ScreenUtil.encodeUrl("HB209"));
        }
        String imei = getImei();
        if (imei != null) {
            b1.append("&imei=");
            b1.append(ScreenUtil.encodeUrl(imei));
        }
        b1.append("&lang=");
        b1.append("fr");
        if (Settings.imperialUnits) {
            b1.append("&impu=true");
        }
        if (CommGpsHandler.hasAt5Port()) {
            b1.append("&hge100Connected=1");
        }
        return new ServerRequest(21, "User", b1, null, null, null, sink, false, Settings.textSize, Settings.lockKeys);
    }

    /**
     * Sends an upgrade key. The reply, in case 19, overwrites the stored connection mode and
     * returns a note for the sink.
     */
    public static ServerRequest upgradeRequest(String key, CommandSink sink)
    {
        StringBuffer b1 = new StringBuffer();
        b1.append("cmd=upgrade2&key=");
        b1.append(ScreenUtil.encodeUrl(key));
        return new ServerRequest(19, "User", b1, null, null, null, sink);
    }

    /**
     * Requests map tiles around center. Coordinates go as E5 integers and the scale in hundredths,
     * so 0.5 becomes z=50. The speed is divided by 10 and sent only in follow mode, so 120 becomes
     * spd=12. The scale travels as objArg, and the reply reports it back to the sink.
     */
    public static ServerRequest tilesRequest(GeoPoint center, float scale, int resX, int resY, Vector maps, boolean follow, int speed, CommandSink sink)
    {
        StringBuffer b1 = new StringBuffer(200);
        b1.append("cmd=tiles&if=png");
        b1.append("&la=");
        b1.append(center.getLatE5());
        b1.append("&lo=");
        b1.append(center.getLonE5());
        b1.append("&z=");
        b1.append((int) (scale * 100F));
        b1.append("&w=");
        b1.append(resX);
        b1.append("&h=");
        b1.append(resY);
        if (follow) {
            b1.append("&cfm=1&spd=");
            b1.append(speed / 10);
        }
        b1.append("&type=" + Settings.mapLayer);
        if (maps != null) {
            b1.append("&mt=");
            // Map ids are joined with underscores; for example, ids 3 and 7 become mt=3_7.
            for (int i = 0; i < maps.size(); i++) {
                if (i != 0) {
                    b1.append("_");
                }
                b1.append(maps.elementAt(i));
            }

        }
        return new ServerRequest(32, "Map", b1, null, new Float(scale), null, sink);
    }

    /**
     * Builds a route query from the fix and each destination, numbered la0/lo0, la1/lo1 and so on,
     * with a street name where one is known. The empty Route created here is filled in place by
     * case 6 of run. run then streams the route's maps to the Locator.
     */
    public static ServerRequest routeRequest(GpsFix fixPoint, Vector dest, int routeMode, Locator listener)
    {
        int len = dest.size();
        StringBuffer b1 = new StringBuffer();
        b1.append("cmd=route7");
        b1.append("&compr=" + 'g');
        b1.append("&mm=" + mapMode + "&fla=");
        b1.append(fixPoint.getLatE5());
        b1.append("&flo=");
        b1.append(fixPoint.getLonE5());
        b1.append("&dir=");
        b1.append(fixPoint.heading);
        b1.append("&spd=");
        b1.append(fixPoint.speed / 10);
        b1.append("&prcsn=");
        b1.append(fixPoint.count);
        b1.append("&rm=");
        b1.append(routeMode);
        b1.append("&ndest=" + len);
        for (int i = 0; i < len; i++) {
            Place disp = (Place) dest.elementAt(i);
            GeoPoint position = disp.position;
            b1.append("&la" + i + "=");
            b1.append(position.getLatE5());
            b1.append("&lo" + i + "=");
            b1.append(position.getLonE5());
            PostalAddress info = disp.info;
            if (info != null && info.city != null) {
                b1.append("&sn" + i + "=");
                b1.append(ScreenUtil.encodeUrl(info.city));
            }
        }

        b1.append("&mcs=");
        b1.append(mapRange);
        Route route = new Route(dest, routeMode, 0, null, null);
        return new ServerRequest(6, "Route", b1, null, route, null, listener);
    }

    /**
     * Works like routeRequest but sends only the destinations from startIndex on, renumbered from
     * 0. With five destinations and startIndex 2, ndest=3 and elements 2 to 4 become la0 to la2.
     * It also reports the map count already held and, if non-zero, the missing maps. Passed and
     * missed times are carried over from the listener's current route when there is one.
     */
    public static ServerRequest rerouteRequest(GpsFix fixPoint, Vector newDest, int startIndex, int routeMode, 
            int mapCount, int missingMaps, Locator listener)
    {
        int destLen = newDest.size();
        StringBuffer b1 = new StringBuffer();
        Route route = listener.getRoute();
        b1.append("cmd=reroute7");
        b1.append("&compr=" + 'g');
        b1.append("&mm=" + mapMode + "&fla=");
        b1.append(fixPoint.getLatE5());
        b1.append("&flo=");
        b1.append(fixPoint.getLonE5());
        b1.append("&dir=");
        b1.append(fixPoint.heading);
        b1.append("&spd=");
        b1.append(fixPoint.speed / 10);
        b1.append("&prcsn=");
        b1.append(fixPoint.count);
        b1.append("&rm=");
        b1.append(routeMode);
        b1.append("&ndest=" + (destLen - startIndex));
        for (int i = startIndex, n = 0; i < destLen; i++, n++) {
            Place disp = (Place) newDest.elementAt(i);
            GeoPoint position = disp.position;
            b1.append("&la" + n + "=");
            b1.append(position.getLatE5());
            b1.append("&lo" + n + "=");
            b1.append(position.getLonE5());
            PostalAddress info = disp.info;
            if (info != null && info.city != null) {
                b1.append("&sn" + n + "=");
                b1.append(ScreenUtil.encodeUrl(info.city));
            }
        }

        b1.append("&mcs=");
        b1.append(mapRange);
        b1.append("&nosm=");
        b1.append(mapCount);
        if (missingMaps != 0) {
            b1.append("&nomm=");
            b1.append(missingMaps);
        }
        Route routeCache = new Route(newDest, routeMode, startIndex, 
                route != null ? route.passedTimes : null, route != null ? route.missedTimes : null);
        return new ServerRequest(7, "Route", b1, null, routeCache, null, listener);
    }

    /**
     * Requests the ETA and distance to each item. The rm parameter carries numSmsMaps. An item
     * without an address gets ga<i>=1 instead of a street name. The speed travels as objArg and
     * comes back at index 0 of the result array.
     */
    public static ServerRequest routeInfoRequest(GpsFix fixPoint, Vector items, int numSmsMaps, int speed, CommandSink listener)
    {
        int destLen = items.size();
        StringBuffer b1 = new StringBuffer();
        b1.append("cmd=routeInfo1");
        b1.append("&fla=");
        b1.append(fixPoint.getLatE5());
        b1.append("&flo=");
        b1.append(fixPoint.getLonE5());
        b1.append("&dir=");
        b1.append(fixPoint.heading);
        b1.append("&spd=");
        b1.append(fixPoint.speed / 10);
        b1.append("&prcsn=");
        b1.append(fixPoint.count);
        b1.append("&rm=");
        b1.append(numSmsMaps);
        b1.append("&ndest=" + destLen);
        for (int i = 0; i < destLen; i++) {
            Place disp = (Place) items.elementAt(i);
            GeoPoint position = disp.position;
            b1.append("&la" + i + "=");
            b1.append(position.getLatE5());
            b1.append("&lo" + i + "=");
            b1.append(position.getLonE5());
            PostalAddress info = disp.info;
            if (info != null) {
                if (info.city != null) {
                    b1.append("&sn" + i + "=");
                    b1.append(ScreenUtil.encodeUrl(info.city));
                }
            } else {
                b1.append("&ga" + i + "=1");
            }
        }

        return new ServerRequest(8, "Route", b1, null, new Integer(speed), null, listener);
    }

    /**
     * Asks for the maps with ids from index to index + mapRange - 1; with index 200 and mapRange
     * 100 this is fmid=200&lmid=299. readMaps decodes the reply with optional set.
     */
    public static ServerRequest mapCompletionRequest(int index, Locator listener)
    {
        StringBuffer b1 = new StringBuffer();
        b1.append("cmd=mapcompl7&fmid=");
        b1.append(index);
        b1.append("&lmid=");
        b1.append(index + mapRange - 1);
        b1.append("&compr=" + 'g');
        return new ServerRequest(9, "Route", b1, null, null, null, listener);
    }

    /**
     * Collects the traffic messages that have no title and asks for their details. The count is
     * written before the list, so codes 17 and 42 give ids=2,17,42, and items that are not
     * TrafficMessage are skipped. Case 11 feeds the reply to an ItemDetailScreen sink.
     */
    public static ServerRequest trafficDetailsRequest(Vector list, CommandSink listener)
    {
        StringBuffer b1 = new StringBuffer();
        b1.append("type=details");
        b1.append("&ids=");
        StringBuffer b2 = new StringBuffer();
        int len = 0;
        for (int i = 0; i < list.size(); i++) {
            Object item = list.elementAt(i);
            if (item instanceof TrafficMessage) {
                TrafficMessage tm = (TrafficMessage) item;
                if (tm.title == null) {
                    b2.append(",");
                    b2.append(tm.code);
                    len++;
                }
            }
        }

        b1.append(len);
        b1.append(b2.toString());
        return new ServerRequest(11, "Traffic", b1, null, null, null, listener);
    }

    /**
     * With a bounding box, the query names its corners in E5 and the map scale in hundredths.
     * Without one, it sends the set's id and, when time is not -1, an ntru value. The set travels
     * as objArg and reads the reply into itself in case 10.
     */
    public static ServerRequest trafficRequest(TrafficMessageSet set, BoundingBox box, float mapScale, int time, CommandSink listener)
    {
        StringBuffer b1 = new StringBuffer();
        b1.append("type=traffic5");
        if (box != null) {
            b1.append("&mila=");
            b1.append(GeoPoint.toE5(box.minX));
            b1.append("&milo=");
            b1.append(GeoPoint.toE5(box.minY));
            b1.append("&mala=");
            b1.append(GeoPoint.toE5(box.maxX));
            b1.append("&malo=");
            b1.append(GeoPoint.toE5(box.maxY));
            b1.append("&z=");
            b1.append((int) (mapScale * 100F));
        } else {
            b1.append("&sp=");
            b1.append(set.id);
            if (time != -1) {
                b1.append("&ntru=");
                b1.append(time);
            }
        }
        b1.append("&tf=");
        b1.append(set.getFlags());
        return new ServerRequest(10, "Traffic", b1, null, set, null, listener);
    }

    /**
     * Requests a weather image. The background colour goes as hex, so 0xFFFFFF becomes bg=ffffff.
     * The reply, in case 31, yields a text, the center from objArg and a decoded image.
     */
    public static ServerRequest weatherRequest(GeoPoint center, int size, int imageWidth, int backGround, boolean flag, CommandSink listener)
    {
        StringBuffer b1 = new StringBuffer();
        b1.append("type=weather&la=");
        b1.append(center.getLatE5());
        b1.append("&lo=");
        b1.append(center.getLonE5());
        b1.append("&pt=");
        b1.append(size);
        b1.append("&iw=");
        b1.append(imageWidth);
        b1.append("&if=png");
        b1.append("&bg=");
        b1.append(Integer.toHexString(backGround));
        if (flag) {
            b1.append("&gln=1");
        }
        if (Settings.imperialUnits) {
            b1.append("&ukn=1");
        }
        if ("fra".equals("usa")) {
            b1.append("&uf=1");
        }
        return new ServerRequest(31, "Traffic", b1, null, center, null, listener);
    }

    /**
     * Each query parameter takes the PostalAddress field next to it: region from title, city from
     * street, citypart from region, postal from district and street from city. houseNumber must be
     * non-null, and an empty one is left out. extra is returned next to the decoded category in
     * case 1.
     */
    public static ServerRequest addressLookupRequest(PostalAddress info, boolean searchFuzzy, Object extra, CommandSink listener)
    {
        StringBuffer b1 = new StringBuffer();
        b1.append("cmd=adr3");
        b1.append("&country=");
        b1.append(ScreenUtil.encodeUrl(info.countryCode));
        b1.append("&region=");
        b1.append(ScreenUtil.encodeUrl(info.title));
        b1.append("&city=");
        b1.append(ScreenUtil.encodeUrl(info.street));
        b1.append("&citypart=");
        b1.append(ScreenUtil.encodeUrl(info.region));
        b1.append("&postal=");
        b1.append(ScreenUtil.encodeUrl(info.district));
        b1.append("&street=");
        b1.append(ScreenUtil.encodeUrl(info.city));
        String number = info.houseNumber;
        if (!number.equals("")) {
            b1.append("&number=");
            b1.append(ScreenUtil.encodeUrl(number));
        }
        if (searchFuzzy) {
            b1.append("&forceOneHit=1");
        }
        return new ServerRequest(1, "Lookup", b1, null, extra, null, listener);
    }

    /**
     * Looks up the crossing of two streets. The country is optional, while city and both streets
     * are always added.
     */
    public static ServerRequest crossingRequest(String region, String city, String street1, String street2, CommandSink listener)
    {
        StringBuffer b1 = new StringBuffer();
        b1.append("cmd=crossing3");
        if (region != null) {
            b1.append("&country=");
            b1.append(ScreenUtil.encodeUrl(region));
        }
        b1.append("&city=");
        b1.append(ScreenUtil.encodeUrl(city));
        b1.append("&street1=");
        b1.append(ScreenUtil.encodeUrl(street1));
        b1.append("&street2=");
        b1.append(ScreenUtil.encodeUrl(street2));
        return new ServerRequest(3, "Lookup", b1, null, null, null, listener);
    }

    /**
     * Coordinate lookup. The reply, in case 2, is one latitude and longitude pair as E5 integers.
     */
    public static ServerRequest coordRequest(String x, String y, CommandSink listener)
    {
        StringBuffer b1 = new StringBuffer();
        b1.append("cmd=coord");
        b1.append("&x=");
        b1.append(ScreenUtil.encodeUrl(x));
        b1.append("&y=");
        b1.append(ScreenUtil.encodeUrl(y));
        return new ServerRequest(2, "Lookup", b1, null, null, null, listener);
    }

    /**
     * Looks up the address of a position. Case 22 decodes the reply as one PostalAddress.
     */
    public static ServerRequest positionRequest(GeoPoint position, CommandSink listener)
    {
        StringBuffer b1 = new StringBuffer();
        b1.append("cmd=pos&la=");
        b1.append(position.getLatE5());
        b1.append("&lo=");
        b1.append(position.getLonE5());
        return new ServerRequest(22, "Lookup", b1, null, null, null, listener);
    }

    /**
     * Alternative position lookup. The reply, in case 4, is a single short string.
     */
    public static ServerRequest altPositionRequest(GeoPoint position, CommandSink listener)
    {
        StringBuffer b1 = new StringBuffer();
        b1.append("cmd=altPos&la=");
        b1.append(position.getLatE5());
        b1.append("&lo=");
        b1.append(position.getLonE5());
        return new ServerRequest(4, "Lookup", b1, null, null, null, listener);
    }

    /**
     * Local search query. Mode 2 sends the route progress instead of coordinates, and mode 3
     * requires the position to be a GpsFix and adds its heading and speed. The name pattern and
     * the edit label are added only when present. The reply is gzip-compressed and decoded into a
     * PoiCategory for entry.target in case 15.
     */
    public static ServerRequest localSearchRequest(SearchEntry entry, CommandSink listener)
    {
        StringBuffer b1 = new StringBuffer();
        b1.append("cmd=localSearch3&iif=png&isz=");
        b1.append(22);
        b1.append("&compr=" + 'g');
        if (entry.searchMode == 2) {
            b1.append("&sp=");
            b1.append(entry.routeProgress);
        } else {
            GeoPoint position = entry.position;
            if (entry.searchMode == 3) {
                GpsFix g = (GpsFix) position;
                b1.append("&dir=");
                b1.append(g.heading);
                b1.append("&spd=" + g.speed / 10);
            }
            b1.append("&la=");
            b1.append(position.getLatE5());
            b1.append("&lo=");
            b1.append(position.getLonE5());
        }
        b1.append("&cn=");
        b1.append(entry.categoryId);
        String name = entry.pattern;
        if (name != null && !"".equals(name)) {
            b1.append("&bn=");
            b1.append(ScreenUtil.encodeUrl(name));
        }
        if (entry.label != null) {
            b1.append("&ed=");
            b1.append(ScreenUtil.encodeUrl(entry.label));
            b1.append("&edi=");
            b1.append(entry.targetIndex);
        }
        return new ServerRequest(15, "Lookup", b1, null, entry, null, listener);
    }

    /**
     * Requests details for one place. With an origin, it adds routing values, plus the heading
     * when the origin is a GpsFix. extractIcon requires disp to be an IconPlace. An image id is
     * sent only while the place has an order and no image yet. extractIcon is passed as objArg2,
     * so case 23 knows whether it may read icon data.
     */
    public static ServerRequest destDetailsRequest(Place disp, int imageWidth, GeoPoint origin, int routeMode, boolean extractIcon, boolean loadImage, boolean localSearch, boolean webSearch, CommandSink listener)
    {
        StringBuffer b1 = new StringBuffer();
        GeoPoint pos = disp.position;
        b1.append("cmd=destDetails6&iw=");
        b1.append(imageWidth);
        if (origin != null) {
            b1.append("&rm=");
            b1.append(routeMode);
            b1.append("&fla=");
            b1.append(origin.getLatE5());
            b1.append("&flo=");
            b1.append(origin.getLonE5());
            if (origin instanceof GpsFix) {
                b1.append("&dir=");
                b1.append(((GpsFix) origin).heading);
            }
            PostalAddress info = disp.info;
            if (info != null && info.city != null) {
                b1.append("&sn=");
                b1.append(ScreenUtil.encodeUrl(info.city));
            }
        }
        if (pos != null) {
            b1.append("&la=");
            b1.append(pos.getLatE5());
            b1.append("&lo=");
            b1.append(pos.getLonE5());
        }
        if (extractIcon) {
            IconPlace iconDisp = (IconPlace) disp;
            if (iconDisp.level != 0) {
                if (iconDisp.info != null) {
                    b1.append("&country=");
                    b1.append(iconDisp.info.countryCode);
                }
                b1.append("&type=");
                b1.append(iconDisp.kind);
                b1.append("&ywpId=");
                b1.append(ScreenUtil.encodeUrl(iconDisp.title));
                b1.append("&provider=");
                b1.append(iconDisp.getParentIndex());
            }
        }
        if (loadImage && disp.level != 0) {
            b1.append("&type=");
            b1.append(disp.kind);
            if (disp.title != null) {
                b1.append("&ywpId=");
                b1.append(ScreenUtil.encodeUrl(disp.title));
            }
        }
        if (disp.order != 0 && disp.image == null) {
            b1.append("&iid=");
            b1.append(disp.order);
        }
        // Palette entry 248 goes in hex as the borderCol value; for example, 0x336699 becomes
        // 336699.
        b1.append("&borderCol=" + Integer.toHexString(Palette.palette[248]));
        if (localSearch) {
            b1.append("&ga=1");
        }
        if (webSearch) {
            b1.append("&gw=1");
        }
        return new ServerRequest(23, "Lookup", b1, null, disp, new Boolean(extractIcon), listener);
    }

    /**
     * Builds a search query from a SearchResult. The parameters take these fields: name from
     * typeName, name2 from category, city from address, postalCode from phoneNumber, street from
     * email, number from city, qualifier from label and es from url. The page number is sent only
     * when it is above 0. The reply is gzip-compressed and read back into the same SearchResult in
     * case 17.
     */
    public static ServerRequest ywpRequest(SearchResult result, int page, CommandSink listener)
    {
        StringBuffer b1 = new StringBuffer();
        b1.append("cmd=ywp6&iif=png&isz=");
        b1.append(22);
        b1.append("&compr=" + 'g');
        b1.append("&type=");
        b1.append(result.type);
        b1.append("&provider=");
        b1.append(result.selected);
        if (result.searchCountry != null) {
            b1.append("&country=");
            b1.append(ScreenUtil.encodeUrl(result.searchCountry));
        }
        if (result.searchActivity != null) {
            b1.append("&activity=");
            b1.append(ScreenUtil.encodeUrl(result.searchActivity));
        }
        if (result.typeName != null) {
            b1.append("&name=");
            b1.append(ScreenUtil.encodeUrl(result.typeName));
        }
        if (result.category != null) {
            b1.append("&name2=");
            b1.append(ScreenUtil.encodeUrl(result.category));
        }
        if (result.address != null) {
            b1.append("&city=");
            b1.append(ScreenUtil.encodeUrl(result.address));
        }
        if (result.phoneNumber != null) {
            b1.append("&postalCode=");
            b1.append(ScreenUtil.encodeUrl(result.phoneNumber));
        }
        if (result.email != null) {
            b1.append("&street=");
            b1.append(ScreenUtil.encodeUrl(result.email));
        }
        if (result.city != null) {
            b1.append("&number=");
            b1.append(ScreenUtil.encodeUrl(result.city));
        }
        if (result.location != null) {
            b1.append("&la=");
            b1.append(result.location.getLatE5());
            b1.append("&lo=");
            b1.append(result.location.getLonE5());
        }
        if (result.label != null) {
            b1.append("&qualifier=");
            b1.append(ScreenUtil.encodeUrl(result.label));
        }
        if (page > 0) {
            b1.append("&page=");
            b1.append(page);
        }
        if (result.url != null) {
            b1.append("&es=");
            b1.append(ScreenUtil.encodeUrl(result.url));
        }
        return new ServerRequest(17, "Lookup", b1, null, result, null, listener);
    }

    /**
     * Synchronizes favourites. The body holds the category and country versions, cell info (only
     * when no receiver is navigating), an empty string slot, the home point, the full sync flag, a
     * short count, and each favourite written with the current time. If writing fails, the error
     * is logged and the request is sent without a body, so it goes out as a GET.
     */
    public static ServerRequest destSyncRequest(boolean fullSync, String homePoint, boolean fullDump, Vector favs, CommandSink listener)
    {
        StringBuffer sb = new StringBuffer();
        byte data[] = null;
        // Seconds since the epoch, cast to int.
        int currentTime = (int) (System.currentTimeMillis() / 1000L);
        int len = favs.size();
        sb.append("cmd=destSync12");
        sb.append("&compr=" + 'g');
        if ("HB209" != null) {
            sb.append("&bs=");
            sb.append(ScreenUtil.encodeUrl("HB209"));
        }
        sb.append("&catH=" + SearchCategory.count);
        sb.append("&couH=" + CountryEntry.dataVersion);
        sb.append("&lh=14");
        sb.append("&is=28");
        sb.append("&hmcc=" + ScreenUtil.encodeUrl(getMcc()));
        sb.append("&hmnc=" + ScreenUtil.encodeUrl(getMnc()));
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bo);
            out.writeInt(SearchCategory.count);
            out.writeInt(CountryEntry.dataVersion);
            String cellInfo = null;
            if (Lightpilot.gpsReceiver == null || !Lightpilot.gpsReceiver.position.isNavigating()) {
                cellInfo = getCellInfo();
            }
            StringIo.writeShortString(out, cellInfo);
            StringIo.writeByteString(out, null);
            StringIo.writeByteString(out, homePoint);
            out.writeBoolean(fullSync);
            out.writeShort(len);
            for (int i = 0; i < len; i++) {
                ((Place) favs.elementAt(i)).write(out, currentTime, false);
            }

            data = bo.toByteArray();
            out.close();
        }
        catch (Exception ex) {
            Lightpilot.logError("sendSynchronizationRequest", ex);
        }
        Lightpilot.logMessage("Sending SynchReq");
        // fullDump travels as objArg and becomes the first argument of
        // FavouritesScreen.deliverData in case 5.
        return new ServerRequest(5, "User", sb, data, new Boolean(fullDump), null, listener);
    }

    /**
     * Uploads positions. Each element is an Object[] holding a GpsFix and an Integer accuracy. For
     * each fix it writes E5 coordinates, the age in seconds, the speed divided by 10, the heading,
     * the state and the accuracy. Returns null when serialization fails.
     */
    public static ServerRequest reportPositionRequest(Vector positions, CommandSink sink)
    {
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bo);
            int len = positions == null ? 0 : positions.size();
            long currentTime = System.currentTimeMillis();
            out.writeShort(len);
            for (int i = 0; i < len; i++) {
                Object p[] = (Object[]) positions.elementAt(i);
                GpsFix f = (GpsFix) p[0];
                int accuracy = ((Integer) p[1]).intValue();
                out.writeInt(f.getLatE5());
                out.writeInt(f.getLonE5());
                out.writeInt((int) ((currentTime - f.timestamp) / 1000L));
                out.writeShort(f.speed / 10);
                // Converts the heading to 90 minus the heading, wrapped into 0 to 359: 30 gives
                // 60, and 120 gives -30 and then 330.
                int heading = 90 - f.heading;
                if (heading < 0) {
                    heading += 360;
                }
                out.writeShort(heading);
                out.writeByte(f.state);
                out.writeInt(accuracy);
            }

            StringBuffer sb = new StringBuffer();
            sb.append("cmd=reportPos");
            if (Settings.reportPin != null) {
                sb.append("&pin=" + ScreenUtil.encodeUrl(Settings.reportPin));
            }
            return new ServerRequest(18, "User", sb, bo.toByteArray(), null, null, sink);
        }
        catch (Exception ex) {
            Lightpilot.logError("sendReportPosition", ex);
        }
        return null;
    }

    /**
     * Uploads the trip summary. It holds the zone and clock offsets, the start point and time,
     * odometer, route mode, a version string, a zero short, top speed, total distance, fix
     * counters, end point and time, the optional destination, and the receiver's tracks. It needs
     * Lightpilot.gpsReceiver and Settings.tripEndPoint. If any step throws, the error is logged
     * and the request goes out without a body.
     */
    public static ServerRequest tripReportRequest(Place disp, CommandSink listener)
    {
        byte data[] = null;
        StringBuffer b1 = new StringBuffer();
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bo);
            Calendar calendar = Calendar.getInstance();
            // Zone offset in seconds. It is computed with era 1 and the calendar's year, month,
            // day of month, day of week and millisecond fields.
            out.writeInt(calendar.getTimeZone().getOffset(1, calendar.get(1), calendar.get(2), calendar.get(5), calendar.get(7), calendar.get(14)) / 1000);
            out.writeInt((int) (ScreenUtil.getTimeOffset() / 1000L));
            out.writeInt(Settings.tripStartLat);
            out.writeInt(Settings.tripStartLon);
            out.writeInt((int) (Settings.startTime / 1000L));
            out.writeInt(Settings.tripOdometer);
            out.writeByte(Settings.routeMode);
            StringIo.writeShortString(out, Settings.lastVersion);
            out.writeShort(0);
            out.writeShort(Settings.tripMaxSpeed);
            out.writeInt(PositionTracker.getTotalDistance());
            out.writeInt(Settings.noFixCount);
            out.writeInt(Settings.weakFixCount);
            out.writeInt(Settings.tripEndPoint.getLatE5());
            out.writeInt(Settings.tripEndPoint.getLonE5());
            out.writeInt((int) (Settings.tripEndTime / 1000L));
            out.writeBoolean(disp != null);
            if (disp != null) {
                PostalAddress info = disp.info;
                GeoPoint position = disp.position;
                StringIo.writeByteString(out, disp.getName());
                out.writeBoolean(info != null);
                if (info != null) {
                    info.writeTo(out);
                }
                out.writeInt(position == null ? 0 : position.getLatE5());
                out.writeInt(position == null ? 0 : position.getLonE5());
            }
            Lightpilot.gpsReceiver.writeTracks(out, Settings.tripEndPoint);
            data = bo.toByteArray();
            out.close();
        }
        catch (Exception ex) {
            Lightpilot.logError("sendSynchronizationRequest", ex);
        }
        b1.append("cmd=tripReport5");
        return new ServerRequest(26, "User", b1, data, null, null, listener);
    }

    /**
     * Asks for subscription info. The reply, in case 16, has seven items, and the third is a
     * Vector of Contact entries.
     */
    public static ServerRequest subscriptionInfoRequest(CommandSink listener)
    {
        StringBuffer b1 = new StringBuffer();
        b1.append("cmd=subscriptioninfo5");
        String imei = getImei();
        if (imei != null) {
            b1.append("&imei=");
            b1.append(ScreenUtil.encodeUrl(imei));
        }
        return new ServerRequest(16, "User", b1, null, null, null, listener);
    }

    public static ServerRequest eulaRequest(CommandSink listener)
    {
        StringBuffer b1 = new StringBuffer();
        b1.append("cmd=eula");
        return new ServerRequest(29, "User", b1, null, null, null, listener);
    }

    /**
     * Calls a server service with the fix. dir uses the same conversion as reportPositionRequest,
     * written without a negative step: heading 120 gives 450 - 120 = 330, and heading 30 gives 60.
     */
    public static ServerRequest serviceRequest(ServiceInfo service, GpsFix g, CommandSink listener)
    {
        StringBuffer b1 = new StringBuffer();
        b1.append("cmd=service2");
        b1.append("&id=" + ScreenUtil.encodeUrl(service.name));
        if (service.website != null) {
            b1.append("&data=" + ScreenUtil.encodeUrl(service.website));
        }
        b1.append("&la=" + g.getLatE5());
        b1.append("&lo=" + g.getLonE5());
        b1.append("&spd=" + g.speed / 10);
        b1.append("&dir=" + (g.heading > 90 ? 450 - g.heading : 90 - g.heading));
        b1.append("&status=" + g.state);
        return new ServerRequest(30, "User", b1, null, null, null, listener);
    }

    /**
     * Sends one place to another user. The body is a short count of 1 followed by the place,
     * written with time 0. The reply, in case 24, holds three strings and a short.
     */
    public static ServerRequest transferDestSendRequest(CommandSink listener, Place disp, String user)
    {
        StringBuffer b1 = new StringBuffer();
        b1.append("cmd=transferDestSend2&to=");
        b1.append(ScreenUtil.encodeUrl(user));
        byte data[] = null;
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bo);
            out.writeShort(1);
            disp.write(out, 0, false);
            data = bo.toByteArray();
            out.close();
        }
        catch (Exception ex) {
            Lightpilot.logError("sendTransferDestSend", ex);
        }
        return new ServerRequest(24, "User", b1, data, null, null, listener);
    }

    public static ServerRequest transferDestGetRequest(CommandSink listener)
    {
        StringBuffer b1 = new StringBuffer();
        b1.append("cmd=transferDestGet");
        return new ServerRequest(25, "User", b1, null, null, null, listener);
    }

    /**
     * A null msg is sent as an empty data value.
     */
    public static ServerRequest serverNotificationRequest(CommandSink listener, String msg)
    {
        StringBuffer b1 = new StringBuffer();
        b1.append("cmd=serverNotification");
        b1.append("&data=");
        b1.append(msg != null ? ScreenUtil.encodeUrl(msg) : "");
        return new ServerRequest(33, "User", b1, null, null, null, listener);
    }

    /**
     * Used by most factories. User parameters are on, and the connection mode and port come from
     * the field initializers, which read the settings. start() comes last, so every field is set
     * before run can read it; the request is already running when the factory returns.
     */
    private ServerRequest(int type, String plugin, StringBuffer postStr, byte data[], Object extra, Object arg, CommandSink listener)
    {
        cmdType = type;
        // For example, plugin User with the query cmd=eula gives /wse1/User?cmd=eula.
        reqUrl = "/wse1/" + plugin + "?" + postStr;
        addUserParams = true;
        postData = data;
        objArg = extra;
        objArg2 = arg;
        sink = listener != null ? listener : this;
        start();
    }

    /**
     * Variant for requests that choose user parameters and transport themselves: registration, the
     * communication check and the test account.
     */
    private ServerRequest(int type, String plugin, StringBuffer postStr, byte data[], Object extra, Object arg, CommandSink listener, boolean userParams, int connectionMode, boolean alternativePort)
    {
        cmdType = type;
        reqUrl = "/wse1/" + plugin + "?" + postStr;
        postData = data;
        objArg = extra;
        objArg2 = arg;
        sink = listener != null ? listener : this;
        addUserParams = userParams;
        conMode = connectionMode;
        altPort = alternativePort;
        start();
    }

    /**
     * Does nothing unless a user transfer is pending. A registration reply (type 12) clears
     * pending, stores its welcome text from param[4] as a message, and runs this request again
     * with the new user. That run executes on the thread of the registration request that delivers
     * the packet.
     */
    public void sendPacket(ServerRequest r, int type, Object data1)
    {
        if (pending != null && type == 12) {
            pending = null;
            Object param[] = (Object[]) data1;
            String welcomeMessage = (String) param[4];
            if (welcomeMessage != null) {
                messages.addElement(new ServerMessage("Bienvenue", welcomeMessage));
            }
            run();
        }
    }

    /**
     * Failure callback of the pending registration. It reports that failure's status to this
     * request's own sink, under this request's type. Without a pending transfer it does nothing.
     */
    public void send(ServerRequest r, int cmdType, int status, Object extra)
    {
        if (pending != null) {
            pending = null;
            sink.send(this, this.cmdType, status, null);
        }
    }

    /**
     * Marks the request cancelled, cancels any pending registration, closes the connection, and
     * tells the sink 1000 for a timer cancel or 1003 otherwise. The close runs on a new thread, so
     * the caller does not wait for a blocking connection to shut down. run may then fail, but its
     * general catch reports nothing because cancelled is already set.
     */
    public void cancel()
    {
        cancelled = true;
        if (pending != null) {
            pending.cancel();
            pending = null;
        }
        new Thread() {

            private final ServerRequest owner;

            public void run()
            {
                ServerRequest.closeRequest(owner);
            }

            {
                owner = ServerRequest.this;
            }
        }.start();
        if (sink != null) {
            sink.send(this, cmdType, fromTimer ? 1000 : 1003, null);
        }
    }

    /**
     * Closes the connection and the input stream and logs any failures. It may run on cancel's
     * helper thread while run is still reading.
     */
    private void closeStreams()
    {
        try {
            if (conn != null) {
                conn.close();
            }
        }
        catch (Exception ex) {
            Lightpilot.logError("cancelRequest1", ex);
        }
        conn = null;
        try {
            if (is != null) {
                is.close();
                is = null;
            }
        }
        catch (Exception ex) {
            Lightpilot.logError("cancelRequest2", ex);
        }
    }

    /**
     * Timer callback. Code 7 interrupts the thread and cancels the request with the timer status.
     * Other codes, and calls after cancellation, change nothing.
     */
    public void sendCode(short code)
    {
        switch (code) {
            case 7: // '\007'
                if (!cancelled) {
                    fromTimer = true;
                    interrupt();
                    cancel();
                }
                break;
        }
    }

    /**
     * True until the request is cancelled, fails or finishes.
     */
    public boolean isActive()
    {
        return !cancelled;
    }

    public static boolean hasValidKey()
    {
        return isValidKey(apiKey);
    }

    /**
     * Checks a ten-character key against the current user. Its last two characters must parse to
     * (user number XOR each of the first eight characters) % 99 + 1. If they are not digits, it
     * returns false.
     */
    private static boolean isValidKey(String key)
    {
        if (key == null || key.length() != 10) {
            return false;
        }
        // the last two digits are a checksum over the user number and the first eight characters
        try {
            int n = Integer.parseInt(key.substring(8, 10));
            int n2 = Integer.parseInt(userDigits.substring(2));
            for (int i = 0; i < 8; i++) {
                n2 ^= key.charAt(i);
            }

            return n == n2 % 99 + 1;
        }
        catch (NumberFormatException ex) {
            return false;
        }
    }

    /**
     * Opens a raw socket to getBaseUrl and writes a minimal HTTP/1.0 request line and headers,
     * plus the body for a POST. It then reads the response header byte by byte. Only status 200,
     * 302 and 307 pass; a redirect's Location line ends in a ProtocolException carrying the
     * target. It returns after the blank line, leaving is at the start of the body.
     */
    private OutputStream openRawConnection(String server, String path)
            throws IOException
    {
        // Mode 3 is READ_WRITE, and true asks for timeout exceptions.
        conn = (SocketConnection) Connector.open(getBaseUrl(), 3, true);
        OutputStream os = ((OutputConnection) conn).openOutputStream();
        is = ((InputConnection) conn).openDataInputStream();
        if (postData == null) {
            StringBuffer header1 = new StringBuffer(50);
            header1.append("GET ");
            header1.append(path);
            header1.append(" HTTP/1.0\r\n");
            header1.append("Content-Type: application/octet-stream");
            header1.append("\r\n\r\n");
            os.write(header1.toString().getBytes());
        } else {
            StringBuffer header2 = new StringBuffer(50);
            header2.append("POST ");
            header2.append(path);
            header2.append(" HTTP/1.0\r\n");
            header2.append("Content-Length: ");
            header2.append(postData.length);
            header2.append("\r\n");
            header2.append("Content-Type: application/octet-stream");
            header2.append("\r\n\r\n");
            os.write(header2.toString().getBytes());
            os.write(postData);
        }
        os.flush();
        // "\r\n\r\n" ends the response headers
        int END_SIGNATURE[] = {
            13, 10, 13, 10
        };
        // "Location: "
        int LOCATION_SIGNATURE[] = {
            76, 111, 99, 97, 116, 105, 111, 110, 58, 32
        };
        // Parser state. endCounter counts the blank-line marker bytes seen in a row,
        // locLocationCntr the matched part of the Location name, and redirCode the status digits
        // read. redirection records whether the status was a redirect.
        int endCounter = 0;
        int locLocationCntr = 0;
        boolean readingStatus = false;
        int redirCode = 0;
        StringBuffer buffer = new StringBuffer(5);
        StringBuffer redirUrl = new StringBuffer();
        int headerLengthCntr = 0;
        boolean readingLocation = false;
        int redirection = 0;
        int currentByte;
        do {
            currentByte = is.read();
            bytesRead++;
            // End of stream before the blank line fails the request.
            if (currentByte == -1) {
                throw new IOException("Header failure");
            }
            headerLengthCntr++;
            // the three digits after the first space are the status code
            if (readingStatus && redirCode < 3) {
                // For HTTP/1.0 302 Found, the first space starts status reading, and the next
                // three bytes 3, 0, 2 are buffered and parsed at the third. Any code other than
                // 200, 302 or 307 throws.
                buffer.append((char) currentByte);
                if (redirCode == 2) {
                    int val = Integer.parseInt(buffer.toString());
                    switch (val) {
                        case 200: 
                            break;

                        case 307: 
                        case 302: 
                            redirection = 1;
                            break;

                        default:
                            throw new IOException("Http error: " + buffer.toString());
                    }
                }
                redirCode++;
            }
            // Only the first space counts, because redirCode is above 0 once a digit has been
            // read.
            if (redirCode < 1 && currentByte == 32) {
                readingStatus = true;
            }
            // A mismatch resets the count to 0, so only four marker bytes in a row end the loop.
            if (currentByte == END_SIGNATURE[endCounter]) {
                endCounter++;
            } else {
                endCounter = 0;
            }
            // After the Location name, each byte up to CR or LF is added to the target. At the
            // line end the target is thrown when the status was a redirect; otherwise the line-end
            // bytes are skipped.
            if (readingLocation) {
                if (currentByte != 13 && currentByte != 10) {
                    redirUrl.append((char) currentByte);
                } else if (redirection != 0) {
                    throw new ProtocolException(redirUrl.toString());
                }
            }
            // The space that completes the match is not added to the target, because
            // readingLocation is set only after the collecting step. Once the name has matched,
            // locLocationCntr stays at its last index.
            if (currentByte == LOCATION_SIGNATURE[locLocationCntr]) {
                if (locLocationCntr == LOCATION_SIGNATURE.length - 1) {
                    readingLocation = true;
                } else {
                    locLocationCntr++;
                }
            } else {
                locLocationCntr = 0;
            }
        } while (endCounter != END_SIGNATURE.length);
        return os;
    }

    /**
     * Sends the request through HttpConnection: a POST with the body when postData is set,
     * otherwise the connection's default method. Status 302 and 307 become a ProtocolException
     * with the Location header, and any other non-200 code throws an Exception. On 200 the input
     * stream is opened for run.
     */
    private OutputStream openHttpConnection(HttpConnection connection)
            throws  Exception, ProtocolException
    {
        conn = connection;
        OutputStream os = null;
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        if (postData != null) {
            connection.setRequestProperty("Content-Length", Integer.toString(postData.length));
            connection.setRequestMethod("POST");
            os = ((OutputConnection) conn).openOutputStream();
            os.write(postData);
        }
        int ret = connection.getResponseCode();
        // On a non-200 reply the output stream is closed before throwing. On 200 it is returned
        // and closed in run's finally block.
        if (ret != 200 && os != null) {
            os.close();
        }
        Lightpilot.updateProgress(0, 1);
        switch (ret) {
            case 302: 
            case 307: 
                throw new ProtocolException(connection.getHeaderField("Location"));

            case 200: 
                break;

            default:
                throw new Exception("Http error:" + ret);
        }
        is = ((InputConnection) conn).openDataInputStream();
        return os;
    }

    /**
     * Waits 200 ms, connects in the configured mode and sets connected. A raw socket gets the path
     * with transport=tcp_socket added. Otherwise a relative path gets the base URL in front, an
     * absolute one (for example from a redirect) is used as it is, and transport=tcp is appended.
     */
    private OutputStream openStream()
            throws Throwable
    {
        HttpConnection http = null;
        try {
            Thread.sleep(200L);
        }
        catch (Exception ignore) { }
        OutputStream os = null;
        String tmp;
        if (conMode == 1) {
            tmp = url + (url.indexOf('?') != -1 ? "&" : "?");
            tmp += "transport=tcp_socket";
            os = openRawConnection(getBaseUrl(), tmp);
        } else {
            tmp = url.startsWith("socket://") || url.startsWith("http://") || url.startsWith("https://") ? url : getBaseUrl() + url;
            // Connector modes: 3 (READ_WRITE) when a body is written, 1 (READ) otherwise.
            int method = postData != null ? 3 : 1;
            tmp += (tmp.indexOf('?') != -1 ? "&" : "?");
            tmp += "transport=tcp";
            http = (HttpConnection) Connector.open(tmp, method, true);
            os = openHttpConnection(http);
        }
        connected = true;
        return os;
    }

    private String getBaseUrl()
    {
        String url = null;
        String server = "gateway1.navserver.example";
        // The setting navserver.host points the client at another server, such as the stand-in.
        if (System.getProperty("navserver.host") != null) {
            server = System.getProperty("navserver.host");
        }
        int port = 80;
        switch (cmdType) {
            default:
                port = altPort ? 9090 : 80;
                if (conMode == 1) {
                    url = "socket://" + server + ":" + port;
                } else {
                    url = "http://" + server + (port != 80 ? ":" + port : "");
                }
                break;
        }
        return url;
    }

    /**
     * Performs the request. Inside requestLock it builds the URL, connects, and reads a status
     * byte and, except for types 20 and 21, a key header. It then reads a second status byte and
     * decodes the body by cmdType, handing the results to the sink. Server error codes, I/O errors
     * and other throwables end in one sink.send with a status code unless the request was
     * cancelled, and redirects rerun the method. The finally block closes everything, waits 500 ms
     * and copies an updated key from setting 257 to setting 1.
     */
    @SuppressWarnings("unused")
	public void run()
    {
        OutputStream os = null;
        StringIo sin = new StringIo(true, true);
        boolean needSave = false;
        int cmd = 0;
        Object extra = null;
        setPriority(2);
        // Below 200000 free bytes, a garbage collection is requested before any buffers are
        // allocated.
        if (Runtime.getRuntime().freeMemory() < 200000L) {
            System.gc();
        }
        try {
            // A direct call uses reqUrl as it is and goes straight to body decoding with cmd still
            // 0.
            if (directCall) {
                url = reqUrl;
                os = openStream();
            } else {
                synchronized (requestLock) {
                    if (addUserParams) {
                        StringBuffer b2 = new StringBuffer(reqUrl);
                        b2.append("&lang=");
                        b2.append("fr");
                        b2.append("&mid=");
                        b2.append(messageId);
                        b2.append("&user=");
                        // The user number and the key are joined with no separator: digits
                        // 1234567890 and key K give user=34567890K. A null userDigits throws here
                        // and is reported as status 1000.
                        b2.append(userDigits.substring(2));
                        b2.append(apiKey);
                        url = b2.toString();
                    } else {
                        url = reqUrl;
                    }
                    url = url + (url.indexOf('?') == -1 ? "?" : "&");
                    url += "enc=utf8";
                    // The check comes after waiting for the lock, so a request cancelled in the
                    // meantime does not connect.
                    if (cancelled) {
                        return;
                    }
                    os = openStream();
                    // First status byte: 0 and 65 mean success, and end of stream becomes 1000.
                    cmd = is.read();
                    if (cmd == -1) {
                        cmd = 1000;
                    }
                    // Every other code ends in the IOException below, so the catch reports cmd to
                    // the sink, with extra as its detail.
                    if (cmd != 0 && cmd != 65) {
                        Lightpilot.logMessage("[NewLoader::run]: error: " + cmd);
                        if (cmd == 70) {
                            extra = sin.readShortString(is);
                        } else if (cmd == 63) {
                            try {
                                byte data[];
                                synchronized (Lightpilot.pathLock) {
                                    data = Lightpilot.readSetting(258);
                                }
                                if (data != null) {
                                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                                    String primary = in.readUTF();
                                    String secondary = in.readUTF();
                                    registerUser(primary + secondary, this, true);
                                }
                            }
                            catch (Exception ex) {
                                Lightpilot.logError("recover", ex);
                            }
                        } else if (cmd == 67) {
                            String user = sin.readByteString(is);
                            sin.readShortString(is);
                            Lightpilot.logMessage("Transfer user to " + user);
                            pending = registerUser(user, this, false);
                            return;
                        }
                        if (cmd == 61) {
                            Lightpilot.logError("SECURITY_USER_NOT_ACTIVE", null);
                        } else if (cmd == 68) {
                            Lightpilot.logError("SECURITY_WRONG_OR_NO_ACTIVATION", null);
                        } else if (cmd == 90) {
                            // Code 90 is reported as 60 when the current key fails the check.
                            if (!isValidKey(apiKey)) {
                                cmd = 60;
                            }
                        }
                        throw new IOException();
                    }
                    // Key header: a level byte and a new key. The key is stored (in setting 257,
                    // then copied to setting 1 in finally) only if it passes isValidKey and its
                    // level qualifies. A stored level 2 accepts 3 but not 1, a stored 255 accepts
                    // 1, and level 0 is accepted at any stored level.
                    if (cmdType != 21 && cmdType != 20) {
                        int newLevel = is.read();
                        String newKey = sin.readByteString(is);
                        boolean validSignature = isValidKey(newKey);
                        bytesRead++;
                        synchronized (Lightpilot.pathLock) {
                            if (validSignature && (securityLevel < newLevel || securityLevel == 255 && newLevel == 1 || newLevel == 0)) {
                                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                                DataOutputStream out = new DataOutputStream(bo);
                                apiKey = newKey;
                                securityLevel = newLevel;
                                out.writeUTF(userDigits);
                                out.writeUTF(apiKey);
                                out.write(securityLevel);
                                Lightpilot.writeSetting(257, bo.toByteArray(), true);
                                needSave = true;
                                out.close();
                            }
                        }
                    }
                    // Status 65 also starts a separate message fetch next to this request.
                    if (cmd == 65) {
                        createMessageRequest();
                    }
                }
                // Second status byte, read outside the lock; a non-zero value means the command
                // failed. Code 73 brings a contact list as extra in the form {null, category,
                // contacts}, and code 70 brings a text.
                cmd = is.read();
                if (cmd == -1) {
                    cmd = 1000;
                }
            }
            if (cmd != 0) {
                if (cmd == 73) {
                    String category = sin.readShortString(is);
                    int numContacts = is.read();
                    Vector contacts = new Vector();
                    Object contactInfo[] = {
                        null, category, contacts
                    };
                    for (int i = 0; i < numContacts; i++) {
                        contacts.addElement(new Contact(is, sin));
                    }

                    extra = contactInfo;
                } else if (cmd == 70) {
                    extra = sin.readShortString(is);
                }
                throw new IOException();
            }
            // Body decoding by request type. Each branch must read exactly the layout the server
            // sends for that command before it calls sendPacket.
            switch (cmdType) {
                // Each hit is a code and two texts. The sink must be an ItemDetailScreen, and the
                // last hit is flagged.
                case 11: {
                    int nhits = is.read();
                    for (int i = 0; i < nhits; i++) {
                        int code = is.readInt();
                        String content = sin.readShortString(is);
                        String important = sin.readShortString(is);
                        boolean last = i == nhits - 1;
                        ((ItemDetailScreen) sink).applyRouteDetails(code, content, important, last);
                    }

                    bytesRead += 1 + nhits * 4;
                    break;
                }

                case 32: { // ' '
                    int size = is.readShort();
                    float scale = is.readInt() / 100F;
                    int layerId = is.readByte();
                    boolean follow = is.readBoolean();
                    String copyright = sin.readByteString(is);
                    int messageDelay = is.readByte();
                    String messageTitle = sin.readByteString(is);
                    String messageSubject = sin.readShortString(is);
                    String messageText = sin.readByteString(is);
                    String updateText = sin.readByteString(is);
                    String attribution = sin.readByteString(is);
                    Float requestedScale = (Float) objArg;
                    int count = is.read();
                    MapLayer layers[] = new MapLayer[count];
                    for (int i = 0; i < count; i++) {
                        layers[i] = new MapLayer(is);
                    }

                    bytesRead += count * 9 + 9;
                    try {
                        Object req[] = {
                            new Integer(layerId), new Boolean(follow), copyright, new Integer(messageDelay), messageTitle, messageSubject, messageText, updateText, attribution, layers, requestedScale, null
                        };
                        // req is reused for every tile. After the first packet its message and
                        // attribution texts (indexes 4 to 8) are cleared, so only the first tile
                        // carries them.
                        for (int i = 0; i < size; i++) {
                            int x = is.readInt();
                            int y = is.readInt();
                            int w = is.readInt();
                            int h = is.readInt();
                            boolean bottom = is.readBoolean();
                            byte imageData[] = readBytes(is, false);
                            req[11] = new MapRenderer(w, h, x, y, scale, bottom, imageData);
                            bytesRead += 17;
                            if (!cancelled) {
                                sink.sendPacket(this, cmdType, req);
                            }
                            req[7] = req[6] = req[5] = req[4] = req[8] = null;
                        }

                        // Like the tiles, the end marker is not sent after a cancel.
                        if (!cancelled) {
                            sink.sendPacket(this, cmdType, null);
                        }
                    }
                    catch (IllegalArgumentException ex) {
                        if (ex != null) {
                            throw ex;
                        }
                    }
                    break;
                }

                // Route replies fill the Route passed as objArg and deliver it, then read the maps
                // that follow in the same stream. The sink must be a Locator.
                case 6: // '\006'
                case 7: { // '\007'
                    Route route = (Route) objArg;
                    route.read(is, sin);
                    sink.sendPacket(this, cmdType, route);
                    readMaps(is, false, (Locator) sink);
                    break;
                }

                case 9: // '\t'
                    readMaps(is, true, (Locator) sink);
                    break;

                // Route info: o[0] is the speed from objArg, followed by one {eta, distance,
                // address or null} array per hit. The flags byte is read and dropped.
                case 8: { // '\b'
                    int hits = is.read();
                    Object o[] = new Object[hits + 1];
                    o[0] = objArg;
                    for (int i = 0; i < hits; i++) {
                        int flags = is.read();
                        int eta = is.readInt();
                        int dist2 = is.readInt();
                        PostalAddress pa = null;
                        if (is.readBoolean()) {
                            pa = new PostalAddress(is, sin);
                        }
                        o[i + 1] = new Object[] {
                            new Integer(eta), new Integer(dist2), pa
                        };
                    }

                    sink.sendPacket(this, cmdType, o);
                    break;
                }

                case 3: // '\003'
                    sink.sendPacket(this, cmdType, new PoiCategory(is));
                    break;

                case 2: { // '\002'
                    int lat = is.readInt();
                    int lon = is.readInt();
                    sink.sendPacket(this, cmdType, new GeoPoint(lat, lon));
                    bytesRead += 8;
                    break;
                }

                case 4: // '\004'
                    sink.sendPacket(this, cmdType, sin.readShortString(is));
                    break;

                case 1: { // '\001'
                    Object ary[] = new Object[2];
                    ary[1] = objArg;
                    ary[0] = new PoiCategory(is);
                    sink.sendPacket(this, cmdType, ary);
                    break;
                }

                case 29: { // '\035'
                    String message = sin.readShortString(is);
                    sink.sendPacket(this, cmdType, message);
                    break;
                }

                case 27: { // '\033'
                    String message = sin.readShortString(is);
                    sink.sendPacket(this, cmdType, message);
                    break;
                }

                // Version report reply. Storing profileName makes restoreApiKey skip the report
                // while the version and server stay the same.
                case 14: // '\016'
                    Settings.profileName = Lightpilot.appVersion + "gateway1.navserver.example" + "wse1";
                    Lightpilot.saveSettings();
                    sink.sendPacket(this, cmdType, null);
                    break;

                case 16: { // '\020'
                    Object inf[] = new Object[7];
                    inf[0] = sin.readShortString(is);
                    inf[1] = sin.readShortString(is);
                    int contactCount = is.readByte();
                    Vector contacts = new Vector(contactCount);
                    for (int i = 0; i < contactCount; i++) {
                        contacts.addElement(new Contact(is, sin));
                    }

                    inf[2] = contacts;
                    inf[3] = sin.readShortString(is);
                    inf[4] = sin.readShortString(is);
                    inf[5] = sin.readByteString(is);
                    inf[6] = sin.readByteString(is);
                    bytesRead++;
                    sink.sendPacket(this, cmdType, inf);
                    break;
                }

                // Registration reply with eight fields. The first byte is also saved as the
                // connection mode for later requests. d[4] is the welcome text sendPacket uses
                // after a user transfer. messageId restarts at 0, so the next request sends mid=0.
                case 12: { // '\f'
                    Object d[] = new Object[8];
                    byte temp = is.readByte();
                    d[0] = new Byte(temp);
                    d[1] = sin.readByteString(is);
                    d[2] = sin.readByteString(is);
                    d[3] = sin.readByteString(is);
                    d[4] = sin.readShortString(is);
                    d[5] = sin.readByteString(is);
                    d[6] = sin.readShortString(is);
                    Lightpilot.updateProgress(50, 100);
                    String eula = sin.readShortString(is);
                    d[7] = eula;
                    messageId = 0;
                    Settings.profileName = Lightpilot.appVersion + "gateway1.navserver.example" + "wse1";
                    Settings.textSize = temp;
                    Lightpilot.saveSettings();
                    bytesRead++;
                    sink.sendPacket(this, cmdType, d);
                    break;
                }

                case 25: { // '\031'
                    Vector v = readMessages(is, sin);
                    sink.sendPacket(this, cmdType, v);
                    break;
                }

                case 24: { // '\030'
                    Object reply[] = new Object[4];
                    reply[0] = sin.readShortString(is);
                    reply[1] = sin.readByteString(is);
                    reply[2] = sin.readShortString(is);
                    reply[3] = new Integer(is.readShort());
                    sink.sendPacket(this, cmdType, reply);
                    bytesRead += 2;
                    break;
                }

                // Place details. If the first flag is set, the place's fields are updated, keeping
                // old values where the reply has none. Otherwise, for an icon request, the place
                // may read its own icon data. Then come an optional timed image, an optional new
                // name and address, a byte array, and four values where -1 means unknown.
                case 23: { // '\027'
                    Place disp = (Place) objArg;
                    boolean type = ((Boolean) objArg2).booleanValue();
                    if (is.readBoolean()) {
                        if (is.readBoolean()) {
                            disp.info = new PostalAddress(is, sin);
                        }
                        String phone = sin.readByteString(is);
                        String weburl = sin.readByteString(is);
                        int prio = is.readInt();
                        String note = sin.readShortString(is);
                        disp.phone = phone != null ? phone : disp.phone;
                        disp.web = weburl != null ? weburl : disp.web;
                        disp.order = prio != 0 ? prio : disp.order;
                        disp.note = note != null ? note : disp.note;
                        disp.level = 0;
                        bytesRead += 5;
                    } else if (type && is.readBoolean()) {
                        ((IconPlace) disp).read(is, sin, null);
                    }
                    if (is.readBoolean()) {
                        int minutes = is.readShort();
                        // extra holds an expiry in seconds since the epoch, that many minutes
                        // ahead of now; for example, 30 minutes adds 1800 seconds. 0 minutes gives
                        // 0.
                        disp.extra = minutes == 0 ? 0 : (int) (System.currentTimeMillis() / 1000L + minutes * 60);
                        byte d2[] = readBytes(is, true);
                        disp.image = Image.createImage(d2, 0, d2.length);
                        bytesRead += 2;
                    }
                    if (is.readBoolean()) {
                        String newName = sin.readByteString(is);
                        // The new name replaces only the default map-position name; any other name
                        // is kept.
                        if ("Position sur carte".equals(disp.getName())) {
                            disp.setName(newName);
                        }
                        disp.info = new PostalAddress(is, sin);
                    }
                    byte d2[] = readBytes(is, true);
                    int i = is.readInt();
                    String destDist = i == -1 ? null : ScreenUtil.formatDistanceShort(i, false);
                    i = is.readInt();
                    String destTime = i == -1 ? null : ScreenUtil.formatDuration(i, false, 1);
                    i = is.readInt();
                    String routeDist = i == -1 ? null : ScreenUtil.formatDistanceShort(i, false);
                    i = is.readInt();
                    String routeTime = i == -1 ? null : ScreenUtil.formatDuration(i, false, 1);
                    bytesRead += 11;
                    Object[] results = {
                        disp, d2, destDist, destTime, routeDist, routeTime
                    };
                    sink.sendPacket(this, cmdType, results);
                    break;
                }

                case 26: // '\032'
                    sink.sendPacket(this, cmdType, null);
                    break;

                case 10: { // '\n'
                    TrafficMessageSet tms = (TrafficMessageSet) objArg;
                    tms.read(is, sin);
                    sink.sendPacket(this, cmdType, tms);
                    break;
                }

                // The local search body is gzip-compressed. is is replaced, so the finally block
                // closes the wrapper.
                case 15: { // '\017'
                    is = new DataInputStream(new GZIPInputStream(is));
                    SearchEntry se = (SearchEntry) objArg;
                    sink.sendPacket(this, cmdType, new PoiCategory(se.target, is, sin));
                    break;
                }

                case 21: { // '\025'
                    String srvKey = sin.readByteString(is);
                    sink.sendPacket(this, cmdType, srvKey);
                    break;
                }

                // Sync reply, gzip-compressed: supported services, optional categories and
                // countries, an optional cell position, translations, provider data, destinations
                // and received messages. They end up in static holders and the FavouritesScreen
                // sink.
                case 5: { // '\005'
                    is = new DataInputStream(new GZIPInputStream(is));
                    Vector services = null;
                    int length = is.read();
                    if (length > 0) {
                        services = new Vector();
                        for (int i = 0; i < length; i++) {
                            ServiceInfo service = new ServiceInfo(is, sin);
                            if (service.isSupported()) {
                                services.addElement(service);
                            }
                        }

                        ServicesScreen.setServices(services);
                    }
                    if (is.readBoolean()) {
                        SearchCategory.load(is, sin);
                    }
                    if (is.readBoolean()) {
                        CountryEntry.read(is, sin);
                    }
                    if (is.readBoolean()) {
                        // E5 integers are divided by 100000, so 5912345 becomes 59.12345 degrees.
                        float lat = is.readInt() / 100000F;
                        float lng = is.readInt() / 100000F;
                        GpsFix fix = new GpsFix(lat, lng, -1);
                        fix.count = is.readShort();
                        Lightpilot.gpsReceiver.setCellPosition(fix);
                    }
                    length = is.readShort();
                    if (length > 0) {
                        Settings.translations = new String[length][2];
                        for (int i = 0; i < length; i++) {
                            Settings.translations[i][0] = sin.readByteString(is);
                            Settings.translations[i][1] = sin.readByteString(is);
                        }

                    }
                    boolean type = is.readBoolean();
                    String provider = sin.readByteString(is);
                    int authTime = is.read();
                    int mcs = is.read();
                    int refreshMin = is.read();
                    length = is.read();
                    int now = (int) (System.currentTimeMillis() / 1000L);
                    Place destinations[] = new Place[length];
                    for (int i = 0; i < length; i++) {
                        destinations[i] = new Place(is, sin, now, 7);
                    }

                    Vector messages = readMessages(is, sin);
                    FavouritesScreen ff = (FavouritesScreen) sink;
                    boolean clean = ((Boolean) objArg).booleanValue();
                    ff.deliverData(clean, type, provider, authTime, mcs, refreshMin, destinations, messages);
                    bytesRead += 7;
                    is.readShort();
                    break;
                }

                // Message reply. Types 1, 2, 4 and 5 join the shared list, type 3 is a job run
                // after the lock is released, and other types are dropped. The new id and the list
                // are saved while the lock is held.
                case 13: { // '\r'
                    int newMessageId = is.readInt();
                    int count = is.readShort();
                    Vector received = new Vector();
                    for (int i = 0; i < count; i++) {
                        received.addElement(new ServerMessage(is, sin));
                    }

                    Lightpilot.saveSettings();
                    Vector jobs = new Vector();
                    int jobIndex;
                    synchronized (messages) {
                        for (int i = 0; i < received.size(); i++) {
                            ServerMessage message = (ServerMessage) received.elementAt(i);
                            switch (message.type) {
                                case 1: // '\001'
                                case 2: // '\002'
                                case 4: // '\004'
                                case 5: // '\005'
                                    messages.addElement(message);
                                    break;

                                case 3: // '\003'
                                    jobs.addElement(message);
                                    break;
                            }
                        }

                        messageId = newMessageId;
                        saveMessages();
                        jobIndex = 0;
                    }
                    for (; jobIndex < jobs.size(); jobIndex++) {
                        ((ServerMessage) jobs.elementAt(jobIndex)).execute();
                    }

                    bytesRead += 6;
                    break;
                }

                // Weather reply: a text, the center passed as objArg, and an image created from
                // the received bytes.
                case 31: { // '\037'
                    Object weather[] = new Object[3];
                    weather[0] = sin.readByteString(is);
                    weather[1] = objArg;
                    byte data[] = readBytes(is, true);
                    weather[2] = Image.createImage(data, 0, data.length);
                    sink.sendPacket(this, cmdType, weather);
                    break;
                }

                case 17: { // '\021'
                    is = new DataInputStream(new GZIPInputStream(is));
                    SearchResult result = (SearchResult) objArg;
                    result.readFrom(is, sin);
                    sink.sendPacket(this, cmdType, result);
                    break;
                }

                case 22: { // '\026'
                    PostalAddress addr = new PostalAddress(is, sin);
                    sink.sendPacket(this, cmdType, addr);
                    break;
                }

                case 30: { // '\036'
                    String crt[] = new String[7];
                    crt[0] = sin.readByteString(is);
                    crt[1] = sin.readShortString(is);
                    crt[2] = sin.readByteString(is);
                    crt[3] = sin.readShortString(is);
                    crt[4] = sin.readByteString(is);
                    crt[5] = sin.readShortString(is);
                    crt[6] = sin.readByteString(is);
                    sink.sendPacket(this, cmdType, crt);
                    break;
                }

                case 33: { // '!'
                    String note = sin.readShortString(is);
                    sink.sendPacket(this, cmdType, note);
                    break;
                }

                case 19: { // '\023'
                    Settings.textSize = is.readByte();
                    Lightpilot.saveSettings();
                    String note = sin.readShortString(is);
                    sink.sendPacket(this, cmdType, note);
                    bytesRead++;
                    break;
                }

                case 20: // '\024'
                    LicenseScreen.trialDays = is.read();
                    sink.sendPacket(this, cmdType, null);
                    bytesRead++;
                    break;

                case 18: // '\022'
                    sink.sendPacket(this, cmdType, null);
                    break;

                default:
                    sink.send(this, cmdType, -2, null);
                    break;
            }
        }
        catch (ProtocolException pe) {
            // Redirect handling: user parameters are dropped, the Location value becomes reqUrl,
            // and run is called again on this thread. Redirects one to five rerun; the sixth stops
            // with only a log entry.
            closeStreams();
            numRedirects++;
            addUserParams = false;
            reqUrl = pe.getReason();
            if (numRedirects <= 5) {
                run();
            } else {
                Lightpilot.logMessage("[NewLoader.run]: MAXIMUM AMOUNT OF REDIRECTS FOLLOWED");
            }
        }
        catch (SecurityException se) {
            // A SecurityException, which MIDP throws when network access is refused, cancels the
            // request and reports 1002.
            cancelled = true;
            Lightpilot.logError("Loader", se);
            sink.send(this, cmdType, 1002, null);
        }
        catch (Throwable tr) {
            // Reports once. The status is the server code, 1000 for a timer cancel or any failure
            // without a code, and 2000 for OutOfMemoryError. The sink is cleared afterwards, so
            // later callbacks cannot reach it.
            if (!cancelled) {
                if (fromTimer) {
                    cmd = 1000;
                } else if (cancelled) {
                    cmd = 1003;
                }
                cancelled = true;
                Lightpilot.logError("Loader error: " + cmd + " " + cmdType, tr);
                if (cmd == 0) {
                    cmd = tr instanceof OutOfMemoryError ? 2000 : 1000;
                }
                try {
                    sink.send(this, cmdType, cmd, extra);
                }
                catch (Throwable throwable1) {
                    Lightpilot.logError("NewLoader requestFailed", throwable1);
                }
                sink = null;
            }
        }
        finally {
            // Runs for every outcome, including the early returns. Each close is guarded on its
            // own, so one failure does not skip the others.
            try {
                if (is != null) {
                    is.close();
                    is = null;
                }
            }
            catch (Throwable throwable2) {
                Lightpilot.logError("Loader.finally 1", throwable2);
            }
            try {
                if (os != null) {
                    os.close();
                    os = null;
                }
            }
            catch (Throwable throwable3) {
                Lightpilot.logError("Loader.finally 2", throwable3);
            }
            try {
                if (conn != null) {
                    conn.close();
                    conn = null;
                }
            }
            catch (Throwable throwable4) {
                Lightpilot.logError("Loader.finally 3", throwable4);
            }
            // Holds the thread for 500 ms before it ends.
            try {
                Thread.sleep(500L);
            }
            catch (Exception ignore) { }
            // A key accepted in this run is copied from setting 257 to setting 1.
            if (needSave) {
                synchronized (Lightpilot.pathLock) {
                    Lightpilot.writeSetting(1, Lightpilot.readSetting(257), true);
                }
            }
        }
        // Marks the request finished, so isActive returns false.
        cancelled = true;
    }

    @SuppressWarnings("unused")
	private Vector readMessages(DataInputStream in, StringIo sin)
            throws IOException
    {
        int cnt = in.readShort();
        Vector v = new Vector();
        for (int i = 0; i < cnt; i++) {
            String title = sin.readByteString(in);
            String text = sin.readShortString(in);
            Place dest = new Place(in, sin, 0, 6);
            dest.kind = 6;
            dest.group = "@@received";
            dest.infoText = title;
            dest.detailText = text;
            v.addElement(dest);
        }

        bytesRead += 2;
        return v;
    }

    /**
     * Reads an int length, then that many bytes in chunks of at most 1024, optionally updating
     * progress. A length of 0 or less returns null, and an early end of stream throws. bytesRead
     * grows by the length plus 4, so 3000 bytes count as 3004.
     */
    private byte[] readBytes(DataInputStream in, boolean showProgress)
            throws IOException
    {
        int len = in.readInt();
        if (len > 0) {
            byte data[] = new byte[len];
            int read = 0;
            while (read < len)  {
                int got = in.read(data, read, Math.min(1024, len - read));
                if (got < 0) {
                    throw new IOException();
                }
                read += got;
                if (showProgress) {
                    Lightpilot.updateProgress(read, len);
                }
            }
            if (showProgress) {
                Lightpilot.updateProgress(100, 100);
            }
            bytesRead += len + 4;
            return data;
        } else {
            bytesRead += 4;
            return null;
        }
    }

    /**
     * Yields, then waits in 500 ms steps while the command encoder reports a connection, which
     * pauses map delivery. An interrupt ends the wait without an error.
     */
    private void waitWhileBusy(NaviCommandEncoder encoder)
    {
        try {
            Thread.yield();
            while (encoder.isConnected()) 
                synchronized (this) {
                    wait(500L);
                }
        }
        catch (Exception ignore) { }
    }

    /**
     * Reads the map header (first and last id, map count, kept and resent counts, and the index of
     * the first compressed map) and delivers maps to the Locator. The first map goes through
     * startMaps and the rest through addMap. If every map is kept and none is resent, startMaps is
     * called with no map.
     */
    private void readMaps(DataInputStream in, boolean optional, Locator sink)
            throws IOException
    {
        NaviCommandEncoder encoder = Lightpilot.commandQueue;
        int firstMapId = in.readShort();
        int lastMapId = in.readShort();
        int mapCount = in.readShort();
        int keptMaps = in.readShort();
        int resentMaps = in.readShort();
        int firstCompressed = in.readShort();
        int mapsRead = 0;
        bytesRead += 10;
        if (mapCount == keptMaps && resentMaps == 0) {
            sink.startMaps(null, 0, mapCount, keptMaps, resentMaps);
        } else {
            // For map completion (optional), startMaps is not called, and every map goes to
            // addMap.
            boolean first = !optional;
            se.pridatra.lp.map.MapLayer block;
            // The first pass reads new maps from firstMapId up to mapCount - keptMaps - 1, capped
            // at lastMapId. With mapCount 10, 3 kept, 2 resent, first 0 and last 9, it reads ids 0
            // to 6, and the second pass reads ids 8 and 9.
            for (int i = firstMapId; i < mapCount - keptMaps && i <= lastMapId; i++) {
                if (!isMemoryAvailable()) {
                    Lightpilot.logMessage("NL ladMaps1: no mem");
                    return;
                }
                // from this map on the stream is compressed
                if (mapsRead == firstCompressed) {
                    in = new DataInputStream(new GZIPInputStream(in));
                }
                block = new se.pridatra.lp.map.MapLayer(in);
                mapsRead++;
                if (first) {
                    sink.startMaps(block, i, mapCount, keptMaps, resentMaps);
                    first = false;
                    try {
                        setPriority(2);
                    }
                    catch (Throwable ex) {
                        Lightpilot.logError("RouteLoader.loadMaps:", ex);
                    }
                } else {
                    sink.addMap(block, i, keptMaps, resentMaps);
                }
                waitWhileBusy(encoder);
            }

            for (int i = mapCount - resentMaps; i <= lastMapId; i++) {
                if (!isMemoryAvailable()) {
                    Lightpilot.logMessage("NL ladMaps1: no mem");
                    return;
                }
                if (mapsRead == firstCompressed) {
                    in = new DataInputStream(new GZIPInputStream(in));
                }
                block = new se.pridatra.lp.map.MapLayer(in);
                mapsRead++;
                if (first) {
                    sink.startMaps(block, i, mapCount, keptMaps, resentMaps);
                    first = false;
                    try {
                        setPriority(2);
                    }
                    catch (Throwable ex) {
                        Lightpilot.logError("RouteLoader.loadMaps:", ex);
                    }
                } else {
                    sink.addMap(block, i, keptMaps, resentMaps);
                }
                waitWhileBusy(encoder);
            }
        }
    }

    /**
     * Tries vendor system properties in a fixed order, then falls back to the Bluetooth address
     * with the prefix BTADDR. It returns null when none is available, and the result is logged.
     */
    public static String getImei()
    {
        String retval = null;
        retval = System.getProperty("com.sonyericsson.imei");
        if (retval == null) {
            retval = System.getProperty("com.siemens.IMEI");
        }
        if (retval == null) {
            retval = System.getProperty("IMEI");
        }
        if (retval == null) {
            retval = System.getProperty("com.nokia.IMEI");
        }
        if (retval == null) {
            retval = System.getProperty("phone.imei");
        }
        if (retval == null) {
            retval = System.getProperty("com.nokia.mid.imei");
        }
        if (retval == null) {
            retval = System.getProperty("com.sagem.mobile.IMEI");
        }
        if (retval == null) {
            retval = System.getProperty("native.device.imei");
        }
        if (retval == null) {
            retval = System.getProperty("com.lge.imei");
        }
        if (retval == null) {
            try {
                retval = LocalDevice.getLocalDevice().getBluetoothAddress();
                if (retval != null) {
                    retval = "BTADDR" + retval;
                }
            }
            catch (Exception ex) {
                retval = null;
            }
        }
        Lightpilot.logMessage("Device IMEI: " + retval);
        return retval;
    }

    public boolean isMemoryAvailable()
    {
        return true;
    }

    /**
     * Returns the Bluetooth address, or null when getting it throws.
     */
    private static String getBluetoothAddress2()
    {
        try {
            return LocalDevice.getLocalDevice().getBluetoothAddress();
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds type,mcc,mnc,lac,cellid,rssi from handset properties, with type 2 for a CDMA network
     * and 1 otherwise. A missing or malformed lac or cellid makes parseInt throw, and the method
     * returns null.
     */
    public static String getCellInfo()
    {
        SensorInfo sensors[] = null;
        try {
            StringBuffer buffer = new StringBuffer();
            String rat = System.getProperty("com.sonyericsson.net.rat");
            if (rat != null && rat.toLowerCase().indexOf("cdma") > -1) {
                buffer.append("2,");
            } else {
                buffer.append("1,");
            }
            buffer.append(System.getProperty("com.sonyericsson.net.cmcc"));
            buffer.append(",");
            buffer.append(System.getProperty("com.sonyericsson.net.cmnc"));
            buffer.append(",");
            // LAC and cell id are read as hex and written in decimal, so 1A2B becomes 6699.
            buffer.append(Integer.parseInt(System.getProperty("com.sonyericsson.net.lac"), 16));
            buffer.append(",");
            buffer.append(Integer.parseInt(System.getProperty("com.sonyericsson.net.cellid"), 16));
            buffer.append(",");
            int rssi = 0;
            try {
                Data channel = null;
                double val = 0.0D;
                sensors = SensorManager.findSensors("network_field_intensity", null);
                SensorConnection sensor = (SensorConnection) Connector.open(sensors[0].getUrl());
                channel = sensor.getData(1)[0];
                sensor.close();
                // Signal strength from the first field intensity sensor, scaled by 0.43 and
                // shifted by -110. A raw 50 gives 21.5 - 110 = -88.5, which is truncated to -88.
                // Any failure leaves 0.
                val = 0.43 * channel.getIntValues()[0];
                rssi = (int) (val - 110D);
            }
            catch (Throwable t) {
                Lightpilot.logMessage("NL: Failed to get signal strength");
            }
            buffer.append(rssi);
            Lightpilot.logMessage("cellid: " + buffer.toString());
            if (buffer.length() > 0) {
                return buffer.toString();
            }
            return null;
        }
        catch (Throwable t) {
            Lightpilot.logError("NL: Failed to get cell info", t);
        }
        return null;
    }

    /**
     * Returns an empty string when the property is missing, so the query always gets a value.
     */
    private static String getMcc()
    {
        String retval = null;
        retval = System.getProperty("com.sonyericsson.net.mcc");
        return retval == null ? "" : retval;
    }

    private static String getMnc()
    {
        String retval = null;
        retval = System.getProperty("com.sonyericsson.net.mnc");
        return retval == null ? "" : retval;
    }

    /**
     * Lets cancel's helper thread close the streams of the given request.
     */
    static void closeRequest(ServerRequest rq)
    {
        rq.closeStreams();
    }

    /**
     * Initial shared state. mapRange starts at 100 and mapMode at 1.
     */
    static 
    {
        bytesRead = 0;
        connected = false;
        messages = new Vector();
        messageId = 0;
        requestLock = new Object();
        storeLock = new Object();
        mapRange = 100;
        mapMode = 1;
    }
}
