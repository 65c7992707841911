package com.gardazo.xpos;

import android.bluetooth.BluetoothSocket;

import java.util.Set;

/**
 * Common part of the reader links (Bluetooth, USB OTG): listeners, modes and the frame format.
 * A frame is 0x4D, the payload length L (two bytes, high first), L payload bytes and one check
 * byte, the XOR of the payload. Payload byte 0 is the command letter, byte 1 the sub-command.
 */
public abstract class VPosBase {
	protected PosListener posListener;
	protected PosListener secondaryListener;
	PosListener bleListener;
	private boolean idleMode = false;
	private boolean updateMode = false;
	private boolean writeSuccess = false;
	private int bondTime = 3;
	private boolean autoBondBeforeConnect = false;
	private int connectMode = 1;
	private int connectOption = 0;
	/** Time (ms) after which isNeedQuit is true; 0 means never. */
	private long quitTime = 0;

	public void setPosListener(PosListener l) {
		posListener = l;
	}

	public void setSecondaryListener(PosListener l) {
		secondaryListener = l;
	}

	/** From now, isNeedQuit turns true after that many seconds (0 or less: never). */
	public void setTimeout(int seconds) {
		quitTime = seconds > 0 ? System.currentTimeMillis() + seconds * 1000L : 0;
	}

	/** Connects to the reader, leaving idle mode so that read() gets its answers, and returns whether the link is up. */
	public boolean open(String address) {
		setIdleMode(false);
		connect(address);
		return connectDevice();
	}

	public void shutdown() {
		destroy();
	}

	/** A frame with sub-command 0 and the ASCII data. */
	public static byte[] frame(char command, String data) {
		byte[] d = data.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
		int len = d.length + 2;
		byte[] f = new byte[len + 4];
		f[0] = 0x4D;
		f[1] = (byte) (len >> 8);
		f[2] = (byte) len;
		f[3] = (byte) command;
		f[4] = 0;
		System.arraycopy(d, 0, f, 5, d.length);
		for (int i = 3; i < len + 3; i++) {
			f[len + 3] ^= f[i];
		}
		return f;
	}

	/** The payload of a whole frame, or null when it is not one (start byte, length, check byte). */
	public Packet toPacket(byte[] b) {
		if (b == null || b.length < 4 || b[0] != 0x4D) {
			return null;
		}
		int len = ByteUtil.toInt(new byte[] { b[1], b[2] });
		if (b.length != len + 4) {
			return null;
		}
		byte check = 0;
		byte[] payload = new byte[len];
		for (int i = 0; i < len; i++) {
			payload[i] = b[i + 3];
			check ^= payload[i];
		}
		return check == b[len + 3] ? new Packet(payload) : null;
	}

	/** Receiving the reader's trade requests is idle mode: on after a handled request, off while writing. */
	void setReceiver(boolean receiver) {
		setIdleMode(receiver);
	}

	/** Entering idle mode starts from an empty receive buffer, with no read deadline. */
	void setIdleMode(boolean idleMode) {
		if (idleMode) {
			resetBuffer();
			quitTime = 0;
		}
		this.idleMode = idleMode;
	}

	/** Idle: the link waits for a trade request from the reader. */
	boolean isIdleMode() {
		return idleMode;
	}

	boolean isTradeMode() {
		return idleMode;
	}

	int getBondTime() {
		return bondTime;
	}

	boolean isAutoBondBeforeConnect() {
		return autoBondBeforeConnect;
	}

	int getConnectMode() {
		return connectMode;
	}

	int getConnectOption() {
		return connectOption;
	}

	boolean isNeedQuit() {
		return quitTime != 0 && System.currentTimeMillis() >= quitTime;
	}

	boolean isUpdateMode() {
		return updateMode;
	}

	void setUpdateMode(boolean updateMode) {
		this.updateMode = updateMode;
	}

	void setWriteSuccess(boolean writeSuccess) {
		this.writeSuccess = writeSuccess;
	}

	protected abstract boolean isDeviceConnected();

	protected abstract String getAddress();

	protected abstract void disconnect(String address);

	protected abstract void connect(String address);

	protected abstract void resetBuffer();

	protected abstract void destroy();

	protected abstract Set<BluetoothSocket> getConnectedSocketList();

	protected abstract void setOpenReceiver(boolean openReceiver);

	public abstract boolean connectDevice();

	public abstract void close();

	public abstract byte[] read();

	public abstract void write(byte[] msg);
}
