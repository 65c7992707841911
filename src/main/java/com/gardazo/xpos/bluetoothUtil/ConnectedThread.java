package com.gardazo.xpos.bluetoothUtil;

import android.bluetooth.BluetoothSocket;

import com.gardazo.xpos.ByteUtil;
import com.gardazo.xpos.TraceLog;

import java.io.IOException;
import java.io.InputStream;

/** Reads the socket while running, handing each chunk on; a lost link is CONNECTED_FAIL. */
public class ConnectedThread extends Thread {
	public interface Callback {
		void onData(byte[] msg, int size);

		void onStateChange(BluetoothStatus.State state);
	}

	public boolean running;
	private final BluetoothSocket socket;
	private final Callback callback;

	public ConnectedThread(BluetoothSocket socket, Callback callback) {
		this.socket = socket;
		this.callback = callback;
		setDaemon(true);
	}

	@Override
	public void run() {
		byte[] buf = new byte[1024];
		try {
			InputStream in = socket.getInputStream();
			while (running) {
				int n = in.read(buf);
				if (n < 0) {
					throw new IOException("end of stream");
				}
				callback.onData(buf, n);
			}
		} catch (IOException e) {
			if (running) {
				TraceLog.error("link lost: " + e);
				BluetoothStatus.setState(BluetoothStatus.State.CONNECTED_FAIL);
				callback.onStateChange(BluetoothStatus.State.CONNECTED_FAIL);
			}
		}
	}

	/** Sends the bytes the hex text stands for. */
	public void write(String hex) {
		try {
			socket.getOutputStream().write(ByteUtil.hex2ByteArray(hex));
			socket.getOutputStream().flush();
		} catch (IOException e) {
			TraceLog.error("write: " + e);
		}
	}

	public void close() {
		running = false;
		try {
			socket.close();
		} catch (IOException e) {
			TraceLog.error("close: " + e);
		}
	}
}
