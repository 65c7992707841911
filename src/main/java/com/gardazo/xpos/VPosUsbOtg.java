package com.gardazo.xpos;

import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.gardazo.xpos.otg.OtgConnection;

import java.util.Collections;
import java.util.Set;

/** The reader on USB OTG: same frames as over Bluetooth. */
public class VPosUsbOtg extends VPosBase {
	private static VPosUsbOtg instance = null;
	private static final int BUFFER_SIZE = 1024 * 10;
	private Context context;
	private OtgConnection otg;
	private final byte[] receiveBuffer = new byte[BUFFER_SIZE];
	private int receiveLength = 0;

	public static VPosUsbOtg getInstance() {
		if (instance == null) {
			instance = new VPosUsbOtg();
		}
		return instance;
	}

	static void receiveData(VPosUsbOtg pos, byte[] data) {
		synchronized (pos.receiveBuffer) {
			if (pos.receiveLength + data.length <= BUFFER_SIZE) {
				System.arraycopy(data, 0, pos.receiveBuffer, pos.receiveLength, data.length);
				pos.receiveLength += data.length;
			}
		}
	}

	public void setContext(Context context) {
		this.context = context;
	}

	/** The address is not used: the first USB device is opened. */
	@Override
	protected void connect(String address) {
	}

	@Override
	public boolean connectDevice() {
		if (otg != null) {
			return true;
		}
		setIdleMode(false);
		OtgConnection c = new OtgConnection(context, new OtgListener(this));
		if (!c.open()) {
			return false;
		}
		otg = c;
		return true;
	}

	@Override
	protected boolean isDeviceConnected() {
		return otg != null;
	}

	@Override
	protected String getAddress() {
		return "";
	}

	@Override
	protected void disconnect(String address) {
		destroy();
	}

	@Override
	protected void resetBuffer() {
		synchronized (receiveBuffer) {
			receiveLength = 0;
		}
	}

	@Override
	public void write(byte[] msg) {
		resetBuffer();
		setWriteSuccess(otg != null && otg.write(msg));
	}

	/** Waits until a whole frame is buffered; empty when not connected, on isNeedQuit or extra bytes. */
	@Override
	public byte[] read() {
		while (otg != null && !isNeedQuit()) {
			synchronized (receiveBuffer) {
				if (receiveLength > 3) {
					int len = ByteUtil.toInt(new byte[] { receiveBuffer[1], receiveBuffer[2] }) + 4;
					if (receiveBuffer[0] != 0x4D || len < receiveLength) {
						break;
					}
					if (len == receiveLength) {
						byte[] b = new byte[len];
						System.arraycopy(receiveBuffer, 0, b, 0, len);
						return b;
					}
				}
			}
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				break;
			}
		}
		return new byte[0];
	}

	@Override
	public void close() {
		setIdleMode(true);
	}

	@Override
	protected void destroy() {
		close();
		if (otg != null) {
			otg.close();
			otg = null;
		}
	}

	@Override
	protected Set<BluetoothSocket> getConnectedSocketList() {
		return Collections.emptySet();
	}

	@Override
	protected void setOpenReceiver(boolean openReceiver) {
	}

	static class OtgListener
		implements OtgConnection.Listener
	{
		final VPosUsbOtg owner;

		OtgListener(VPosUsbOtg owner) {
			this.owner = owner;
		}

		@Override
		public void onData(byte[] data)
		{
			// Data goes to the singleton rather than to owner, and errors are ignored.
			VPosUsbOtg.receiveData(VPosUsbOtg.getInstance(), data);
		}

		@Override
		public void onError(Exception e) {}
	}
}
