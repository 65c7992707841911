package com.gardazo.xpos;

import android.bluetooth.BluetoothDevice;

/** Told once about each device a BLE scan finds. */
public interface ScanListener {
	void onDeviceFound(BluetoothDevice device);
}
