package com.gardazo.xpos.otg;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;

/**
 * The first USB device of the UsbManager: bulk OUT for writes, and a thread reading bulk IN
 * through a UsbRequest, one byte per request, each handed to the listener.
 */
public class OtgConnection {
	public interface Listener {
		void onData(byte[] data);

		void onError(Exception e);
	}

	/** The open connection, null when closed (the test reader finds the other end here). */
	public static volatile UsbDeviceConnection connection;
	private final Context context;
	private final Listener listener;
	private UsbDeviceConnection conn;
	private UsbInterface usbInterface;
	private UsbEndpoint out;
	private UsbRequest request;
	private volatile boolean running;

	public OtgConnection(Context context, Listener listener) {
		this.context = context;
		this.listener = listener;
	}

	public boolean open() {
		UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		if (manager.getDeviceList().isEmpty()) {
			return false;
		}
		UsbDevice device = manager.getDeviceList().values().iterator().next();
		conn = manager.openDevice(device);
		if (conn == null) {
			return false;
		}
		usbInterface = device.getInterface(0);
		conn.claimInterface(usbInterface, true);
		UsbEndpoint in = null;
		for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
			UsbEndpoint ep = usbInterface.getEndpoint(i);
			if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
				if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
					in = ep;
				} else {
					out = ep;
				}
			}
		}
		request = new UsbRequest();
		request.initialize(conn, in);
		running = true;
		Thread reader = new Thread(this::readLoop, "otg-read");
		reader.setDaemon(true);
		reader.start();
		connection = conn;
		return true;
	}

	private void readLoop() {
		ByteBuffer buffer = ByteBuffer.allocate(1);
		try {
			while (running) {
				buffer.clear();
				if (!request.queue(buffer, 1) || conn.requestWait() != request) {
					break;
				}
				listener.onData(new byte[] { buffer.get(0) });
			}
		} catch (Exception e) {
			listener.onError(e);
		}
	}

	public boolean write(byte[] data) {
		return conn.bulkTransfer(out, data, data.length, 1000) == data.length;
	}

	public void close() {
		running = false;
		connection = null;
		request.close();
		conn.releaseInterface(usbInterface);
		conn.close();
	}
}
