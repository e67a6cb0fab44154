/*
 * Wraps a Bluetooth device found during discovery as a selectable GPS source. It marks the device
 * current when the saved GPS connection URL contains its address, and labels it with its friendly
 * name or, if that is blank, its address.
 */
package se.pridatra.lp.gps;

import java.io.IOException;

import javax.bluetooth.RemoteDevice;

import se.pridatra.lp.Settings;

public class BluetoothDeviceEntry extends GpsSource {

    public javax.bluetooth.RemoteDevice device;

    public BluetoothDeviceEntry(RemoteDevice bd) throws java.io.IOException {
        device = bd;
    }

    public boolean isAvailable() {
        String address = device.getBluetoothAddress();
        // The address has to appear after index 0 of the saved URL; a match at the very start does
        // not count.
        return Settings.gpsUrl != null &&
                Settings.gpsUrl.indexOf(address) > 0;
    }

    public void refreshState() {
        try {
            displayName = device.getBluetoothAddress();
            current = isAvailable();
            label = device.getFriendlyName(false);
            if (label == null || label.trim().equals("")) label = displayName;
        } catch (Exception ex) {
            // If a lookup fails, label is left null.
            label = null;
        }
    }

}
