package com.gardazo.xpos.bluetoothUtil;

/** The state of the Bluetooth link, shared by the connecting and reading threads. */
public class BluetoothStatus {
	public enum State { NOCONNECT, CONNECTING, CONNECTED, CONNECTED_FAIL, DISCONNECTED }

	private static volatile State state = State.NOCONNECT;

	public static State getState() {
		return state;
	}

	public static void setState(State s) {
		state = s;
	}
}
