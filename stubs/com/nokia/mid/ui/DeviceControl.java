/*
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves. A desktop emulator
 * has no backlight, so this only remembers the level last asked for.
 */
package com.nokia.mid.ui;

public class DeviceControl {

	private static int lightLevel;

	public static void setLights(int num, int level) {
		lightLevel = level;
	}
}
