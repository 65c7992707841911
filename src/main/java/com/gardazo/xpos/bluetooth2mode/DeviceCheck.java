package com.gardazo.xpos.bluetooth2mode;

public class DeviceCheck {
	/** The library runs on Android only. */
	public static boolean isAndroid() {
		return true;
	}
}
