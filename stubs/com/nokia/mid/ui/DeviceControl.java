/*
 * Stand-in for Nokia's com.nokia.mid.ui.DeviceControl, which no registry serves: only the member
 * Lightpilot calls. The phone's lights are a device that this stand-in does not have.
 */
package com.nokia.mid.ui;

/** Controls the phone's lights. */
public class DeviceControl {

	/**
	 * setLights changes no light here, unlike the Nokia UI API's.
	 */
	private DeviceControl() {
	}

	/** Sets light number num (0: the display's backlight) to level, 0 to 100. */
	public static void setLights(int num, int level) {
	}
}
