package com.gardazo.xpos.bluetooth2mode;

import android.bluetooth.BluetoothDevice;

/** Pairing through the device's createBond/removeBond, called by reflection. */
public class BondUtil {
	public static boolean createBond(BluetoothDevice device) throws Exception {
		return (Boolean) BluetoothDevice.class.getMethod("createBond").invoke(device);
	}

	public static boolean removeBond(BluetoothDevice device) {
		try {
			return (Boolean) BluetoothDevice.class.getMethod("removeBond").invoke(device);
		} catch (Exception e) {
			return false;
		}
	}
}
