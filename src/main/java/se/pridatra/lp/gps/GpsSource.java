/*
 * List entry for one GPS source, identified by an address string. The list widget draws it with
 * the internal or the Bluetooth icon and titles it with the fixed "GPS Actuel" string while it is
 * the selected source. refreshState fills displayName and current from the address and
 * Settings.gpsUrl, so it has to run before the entry is shown.
 */
package se.pridatra.lp.gps;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Settings;
import se.pridatra.lp.util.ScreenUtil;
import se.pridatra.lp.widget.ListItem;

public class GpsSource implements ListItem {
    protected String label;
    public String address = null;
    public String displayName;
    public boolean current = false;

    protected GpsSource() {
    }

    public GpsSource(String displayName, String address) {
        this.label = displayName;
        this.address = address;
    }

    /**
     * The source counts as selected when Settings.gpsUrl contains the address anywhere as a
     * substring.
     */
    public boolean isAvailable() {
        return Settings.gpsUrl != null && Settings.gpsUrl.indexOf(address) >= 0;
    }

    public boolean isInternal() {
        return GpsDriver.internalAddress.equals(address);
    }

    public void paintItem(Graphics g, int x, int y, int height) {
        ScreenUtil.drawIcon(g, x, y, isInternal() ? "internalGps_22x22" : "bluetooth_22x22", height);
    }

    public boolean isSelectable() {
        return false;
    }

    public short getRightCommand() {
        return -1;
    }

    public String getTitle() {
        return current ? "GPS Actuel" : displayName;
    }

    public String getLabel() {
        return null;
    }

    public int getTextStyle() {
        return current ? 0 : 1;
    }

    /**
     * The internal address gets no displayName. A null address while gpsUrl is set makes
     * isAvailable throw, and the catch then clears label, which toString returns.
     */
    public void refreshState() {
        try {
            if (address == null || !address.equals(GpsDriver.internalAddress)) {
                displayName = address;
            } else {
                displayName = null;
            }
            current = isAvailable();
        } catch (Exception e) {
            label = null;
        }
    }

    public String toString() {
        return label;
    }

    public int getMenuIconType() {
        return 2;
    }
}
