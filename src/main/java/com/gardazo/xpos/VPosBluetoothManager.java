/*
 * Manages one card-reader link, either over a classic Bluetooth socket or over BLE GATT. Both
 * paths append incoming bytes to one shared receive buffer: the socket path through ReadCallback,
 * the BLE path through BleGattCallback. connect(address) only records the address, so it must run
 * before connectDevice. connectDevice pairs, starts ConnectThread, waits on the shared
 * BluetoothStatus state, and then starts the ConnectedThread that reads and writes. write clears
 * the buffer and sends hex-encoded blocks; read then polls the buffer until a whole frame is
 * present. When the reader sends first, doTrade parses the frame for the listener instead. The
 * manager is a lazily created singleton.
 */
package com.gardazo.xpos;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.gardazo.xpos.bluetooth2mode.BondUtil;
import com.gardazo.xpos.bluetooth2mode.DeviceCheck;
import com.gardazo.xpos.bluetoothUtil.BluetoothStatus;
import com.gardazo.xpos.bluetoothUtil.ConnectThread;
import com.gardazo.xpos.bluetoothUtil.ConnectedThread;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Bluetooth manager.
 */
public class VPosBluetoothManager extends VPosBase {
	/**
	 * Sockets opened by connectDevice. disconnectAll and disconnect close and clear them, and
	 * getConnectedSocketList hands out this same set.
	 */
	private Set<BluetoothSocket> connectedSockets = new HashSet<BluetoothSocket>(); 
	private static VPosBluetoothManager instance = null;
	private String deviceAddress = "";
	/**
	 * Static, so reset() and a new instance leave its value in place; connectDevice sets it and
	 * returns it as its result.
	 */
	private static boolean connected = false;
	/**
	 * Set by writeHex whenever the hex string is non-empty. readUpdateResponse returns nothing
	 * until it is true, and readData also waits for it unless idle mode is on.
	 */
	private boolean writeSucceeded = false;
	/**
	 * Lock used only by close() around clearing connected.
	 */
	private Object obj = new Object();
	public static final String TAG = "VPosBluetooth";
	public static final String ACTION_NOTIFY_UI = "NOTIFY_UI";
	public static final String ACTION_INCOMING_MSG = "INCOMING_MSG";
	public static final String ACTION_OUTGOING_MSG = "OUTGOING_MSG";
	
	/*
	 *  alert message. 
	 */
	public static final String ACTION_ALERT_MSG = "ALERT_MSG";
	public static final String EXTRA_DEVICE_ADDRESS = "device_address";
	/*
	 * Disconnected device address.
	 */
	public static final String EXTRA_DISCONNECTED_ADDRESS = "disconnected_device_address";
	/**
	 * Starts from DeviceCheck and can be overridden through setAndroid.
	 */
	private boolean isAndroidDevice = DeviceCheck.isAndroid();
	
	public static final int MSG_NOTIFY_CODE_1 = 1000000001;
	public static final int MSG_NOTIFY_CODE_2 = 1000000002;
	public static final int MSG_NOTIFY_CODE_3 = 1000000003;
	public static final int MSG_NOTIFY_CODE_4 = 1000000004;
	public static final String TOAST_KEY = "toast";
	public static final int MSG_NOTIFY_CODE_5 = 1000000005;
	public static final int MSG_NOTIFY_CODE_6 = 1000000006;
	public static final int STATE_CONNECTED_FLAG = 1;
	public static final int STATE_DISCONNECTED_FLAG=2;
	private ConnectThread connectThread = null;
	/**
	 * ConnectedThread started once the socket connects; it delivers bytes to readCallback and
	 * carries outgoing writes from writeHex. disconnectAll sets it back to null.
	 */
	private ConnectedThread readThread;
	/**
	 * Set at the start of connectDevice, before pairing, whether or not the connection later
	 * succeeds.
	 */
	private static BluetoothDevice connectedDevice;

	protected static BluetoothDevice getDevice() {

		return connectedDevice;
	}

	/**
	 * Called after each appended chunk: from ReadCallback in idle mode and from BLE notifications
	 * in trade mode. It runs on every chunk, so most calls see a partial frame and return early.
	 * Only a frame whose length exactly matches its header is parsed and reported to posListener.
	 */
	private void doTrade() {
		byte[] b = readPacket();
		// null means not connected. Length 0 means no complete frame yet or a wrong start byte.
		// Length 1 means more bytes arrived than the header announced. Each of these discards the
		// buffer, and the link waits for the next request.
		if (b == null) {
			TraceLog.debug("没有连接");
			setReceiver(true);
			return;
		}
		if (b.length == 0) {
			TraceLog.debug("b.length == 0");
			setReceiver(true);
			return;
		} else if (b.length == 1) {
			TraceLog.debug("b.length ==1");
			setReceiver(true);
			return;
		}
		// A complete frame closes the receiver, and both length trackers are zeroed so readPacket
		// measures the next frame from scratch.
		setReceiver(false);
		TraceLog.verbose("doTrade()setReceiver(false);");
		expectedLength =0;
		previousLength = 0;
		Packet packet = toPacket(b);
		// An unparseable packet returns here with the receiver still closed by the call above.
		if (packet == null || packet.isEmpty()) {
			return;
		}
		// Frame layout read below: byte 2 is the mode, byte 3 the amount length, then the amount
		// text, then a posid length byte and the posid bytes. For example, byte 3 = 3 puts the
		// amount in bytes 4-6, the posid length in byte 7 and the posid from byte 8.
		int mod;
		String amount;
		String posid;
		try {
			mod = ByteUtil.toInt(packet.getBytes(2, 1));
			int len = ByteUtil.toInt(packet.getBytes(3, 1));
			amount = new String(packet.getBytes(4, len));
			int posidLen = ByteUtil.toInt(packet.getBytes(4 + len, 1));
			posid = ByteUtil.byteArray2Hex(packet.getBytes(4 + len + 1, posidLen));
		} catch (IndexOutOfBoundsException e) {
			TraceLog.debug("packet length mismatch");
			resetBuffer();
			return;
		}
		TraceLog.debug("mod:"+mod+"");
		if (posListener != null) {
			// The amount arrives as text, while the posid is passed on as a hex string of its raw
			// bytes.
			posListener.onGetPosComm(mod, amount, posid);
		}
		TraceLog.debug("MESSAGE_READ:" + ByteUtil.byteArray2Hex(b));
		setReceiver(true);
	}

	/**
	 * Only the singleton reference is dropped. The next getInstance builds a fresh object, while
	 * the static connected flag and connectedDevice keep their values.
	 */
	protected void reset() {
		instance = null;
	}
	@Override
	protected boolean isDeviceConnected() {
		if(BluetoothStatus.getState() == BluetoothStatus.State.CONNECTED)
			return true;
		else
			return false;
	}
	@Override
	protected String getAddress() {
		return deviceAddress;
	}
	private boolean disconnecting = false;
	/**
	 * Acts only when an address is recorded and a read thread exists; otherwise it just toggles
	 * disconnecting. The read thread is stopped before its sockets are closed. The caller blocks
	 * for about 150 ms before and 200 ms after the teardown.
	 */
	private void disconnectAll() {
		disconnecting = true;
		if (deviceAddress != null && !"".equals(deviceAddress) && readThread != null) {
			try {
				Thread.sleep(150);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			readThread.running=false;
			readThread.close();
			BluetoothStatus.setState(BluetoothStatus.State.DISCONNECTED);
			readThread = null;
			for (BluetoothSocket s : connectedSockets) {
				if (s != null) {
					try {
						s.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					s = null;
				}
			}
			connectedSockets.clear();
			deviceAddress = "";
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		disconnecting = false;
	}
	@Override
	protected void disconnect(String address) {
		if (readThread != null) {
			readThread.running=false;
			readThread.close();
			for (BluetoothSocket s : connectedSockets) {
				if (s != null) {
					try {
						s.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					s = null;
				}
			}
			connectedSockets.clear();
			deviceAddress = "";
			BluetoothStatus.setState(BluetoothStatus.State.DISCONNECTED);
			if ((deviceAddress != null) && !"".equals(deviceAddress) && (deviceAddress.equals(address))) {
					deviceAddress = "";
				return;
			}
		}
	}
	private boolean addressEmpty = false;
	@Override
	protected void connect(String blueToothAddress) {
		TraceLog.debug("[VPosBluetooth_2mode--]"+blueToothAddress);
		if (blueToothAddress == null || "".equals(blueToothAddress)) {
			addressEmpty = true;
			TraceLog.info("[VPosBluetooth-]"+"------address is null");
			close();
			connected=false;
			disconnectAll();
			deviceAddress = "";
		}else {
			TraceLog.info("[VPosBluetooth]"+"------address is"+blueToothAddress);
			deviceAddress = blueToothAddress;
		}
	}
	/**
	 * Private: instances come only from getInstance, and each one gets its own ReadCallback.
	 */
	private VPosBluetoothManager(){
		readCallback = new ReadCallback();
	}
	/*------------------start read callback-----------------------*/
	private ConnectedThread.Callback readCallback = null;
	/**
	 * Receives the socket stream from ConnectedThread and feeds it into the shared receiveBuffer.
	 */
	class ReadCallback implements ConnectedThread.Callback{
		@Override
		public void onData(byte[] msg, int size) {
			// A chunk that would overflow the 10240-byte buffer is dropped whole. For example,
			// with 10200 bytes held, a 50-byte chunk is discarded and receiveLength stays 10200.
			if(receiveLength+size <= BUFFER_SIZE){
				System.arraycopy(msg, 0, receiveBuffer, receiveLength, size);
				receiveLength += size;
				byte[] temp = new byte[size];
				System.arraycopy(msg, 0, temp, 0, size);
				TraceLog.debug("MESSAGE_READ>>" + size +", " + ByteUtil.byteArray2Hex(temp));
				// In idle mode the reader is sending first, so the first chunk leaves idle mode
				// and hands the buffer to doTrade. Outside idle mode, bytes just accumulate for
				// read().
				if (isIdleMode()) {
					setIdleMode(false);
					doTrade();
					return;
				}
			}
		}
		@Override
		public void onStateChange(BluetoothStatus.State state) {
			// Only a failed connection is forwarded, and it goes to both listeners; other state
			// changes are ignored here.
			if (state == BluetoothStatus.State.CONNECTED_FAIL) {
				if (posListener != null) {
					posListener.onRequestQposDisconnected();
				}
				if (secondaryListener != null) {
					secondaryListener.onRequestQposDisconnected();
				}
			}
		}
	
	}
	/*------------------end read callback-----------------------*/
	public static VPosBluetoothManager getInstance() {
		// Created on first call and reused until reset() clears it.
		if (instance == null) {
			instance = new VPosBluetoothManager();
		}
		return instance;
	}
	/**
	 * Polls the bond state for up to 120 passes, sleeping 500 ms on each pass that finds bonding
	 * or starts a bond, so the wait is at most about 60 s. The first time no bond is found, it
	 * starts one; finding no bond again after that counts as failure. Two listed device models
	 * skip pairing and report success.
	 */
	private boolean autoBondDevice(BluetoothDevice device) {
		boolean isPaired = false;
		try {
			//compatible Huawei D2-6070
			if (Build.MODEL.equals("HUAWEI D2-6070") || Build.MODEL.equals("Lenovo A798t")) {
				return true;
			}
			int during = 0;
			TraceLog.debug("VPosBluetoothbondtime====" + getBondTime());
			boolean bonding = false;
			// On one listed model and brand, an existing bond is removed first, so the loop below
			// pairs again from scratch.
			if (Build.MODEL.equals("BL-915441") && Build.BRAND.equals("BL-915441") && device.getBondState() == BluetoothDevice.BOND_BONDED) {
				BondUtil.removeBond(device);
				isPaired = false;
				TraceLog.error("+++++BluetoothDevice");
			}
			while (during < 120 && !isPaired) {
				if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
					TraceLog.debug("VPosBluetoothdevice bonded.");
					isPaired = true;
					bonding = false;
				} else if (device.getBondState() == BluetoothDevice.BOND_BONDING) {
					try {
						TraceLog.debug("VPosBluetoothbonding ...");
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else if (device.getBondState() == BluetoothDevice.BOND_NONE) {
					try {
						if (bonding) {
							TraceLog.debug("VPosBluetoothbond failed");
							break;
						}
						TraceLog.debug("VPosBluetoothstart bond device");
						BondUtil.createBond(device);
						bonding = true;
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				during++;
			}
		} catch (Exception e) {
			// Any exception while pairing is reported as paired, and connectDevice goes on to
			// connect.
			return true;
		}
		if (isPaired) {
			return true;
		}
		return false;
	}
	private boolean connecting = false;
	private static final int BUFFER_SIZE = 1024 * 10;
	@Override
	public boolean connectDevice() {
		connecting = true;
		if(!BluetoothAdapter.getDefaultAdapter().isEnabled())
		{
			connecting = false;
			return false;
		}
		if (deviceAddress != null && !"".equals(deviceAddress)) {
			//connect: make sure single connection
			if (BluetoothStatus.getState() == BluetoothStatus.State.CONNECTED) {
				connecting = false;
				connected = true;
			    return true;
			}
			// Clears old sockets and leaves idle mode, so bytes arriving during the connection go
			// to read() rather than to doTrade.
			connectedSockets.clear();
			setIdleMode(false);

			BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress);
			connectedDevice = device;
			
			//auto bond device
			boolean isPaired;
			if (isAutoBondBeforeConnect()) {
				TraceLog.debug("isAutoBondBeforeConnect");
				// With connect mode above 1 and a non-zero option, an existing bond is removed,
				// followed by a 2 s wait, so autoBondDevice pairs afresh.
				if(getConnectMode() >1 && getConnectOption() != 0)
				{
					TraceLog.debug("conect bluetooth: "+getConnectMode()+" ,: "+getConnectOption());
					if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
					    BondUtil.removeBond(device);
					    TraceLog.debug("removebond+++++BluetoothDevice");
				    }
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
                isPaired = autoBondDevice(device);
                // A pairing failure aborts only when connect mode is not 1; in mode 1 the
                // connection is tried unpaired.
                if(!isPaired && getConnectMode() != 1){
					TraceLog.error("pair fail");
					return false;
                }
                
			}
			// The loop below waits for ConnectThread to move this shared state to CONNECTED or
			// CONNECTED_FAIL.
			BluetoothStatus.setState(BluetoothStatus.State.CONNECTING);
			this.connectThread = new ConnectThread(device);
			this.connectThread.start();
			int i=0;
			while(true){
				if(BluetoothStatus.getState() != BluetoothStatus.State.NOCONNECT){
					if(BluetoothStatus.getState() == BluetoothStatus.State.CONNECTED){
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						TraceLog.error("开启线程查询pos状态");
						// The connected socket comes from ConnectThread's static socket field.
						// That socket is also tracked in connectedSockets so disconnects close it.
						readThread = new ConnectedThread(ConnectThread.socket,readCallback);
						readThread.running=true;
						readThread.start();
						connected = true;
						connectedSockets.add(ConnectThread.socket);
						break;
					}else if(BluetoothStatus.getState() == BluetoothStatus.State.CONNECTED_FAIL){
						TraceLog.debug("open false+++");
						connected = false;
						break;
					}
				}
				// Lets the caller abort the wait through the base class quit flag.
				if (isNeedQuit()) {
					connected = false;
					break;
				}
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// The counter advances once per 1 ms sleep, up to 10000 × bond time. For example,
				// a bond time of 3 gives 30000 passes, at least 30 s of waiting.
				if(i++ >= 1000 *(getBondTime()*10)){
					connected = false;
					TraceLog.error("时间超出连接");
					break;
				}
			}
			
			// On any failure the partial link is torn down, and the thread reference is dropped so
			// the next call starts a new one.
			if (!connected) {
				if (device != null) {
					device = null;
				}
				disconnectAll();
				this.connectThread = null;
			}
		}else{
			connecting = false;
			return false;
		}
	    // connecting is cleared only on failure; after a success it stays true.
	    if (connected==false) {
	    	connecting = false;
		}
		return connected;
	}
	/**
	 * Same test as isDeviceConnected. readPacket, readData and readUpdateResponse use it, so a BLE
	 * link set through setBleState counts too.
	 */
	protected boolean isConnected() {
		if(BluetoothStatus.getState() == BluetoothStatus.State.CONNECTED){
			return true;
		}
		return false;
	}
	protected boolean isAndroid() {
		return isAndroidDevice;
	}
	protected void setAndroid(boolean isAndroid) {
		this.isAndroidDevice = isAndroid;
	}
	@Override
	public void close() {
		TraceLog.info("[VPosBluetooth]"+" close()");
		setIdleMode(true);
		if (connected) {
			synchronized (obj) {
				connected = false;
			}
		}
	}
	/**
	 * Filled from index 0 by both the socket callback and the BLE callback. write() empties it
	 * before each request, so a response always starts at index 0.
	 */
	private byte[] receiveBuffer= new byte[BUFFER_SIZE];
	volatile int receiveLength = 0; // written by the read thread, polled by read()
	@Override
	protected void resetBuffer() {
		this.receiveLength = 0;
		emptyData = new byte[0]; // no earlier frame is kept for readPacket
		for (int i = 0; i < 4; ++i) {
			receiveBuffer[i] = 0;
		}
	}
	@Override
	public byte[] read() {
		try{
			if (isUpdateMode()) {
				TraceLog.debug("Read:readUpdateResponse");
				return readUpdateResponse();
			}
			return readData();
			
		}catch(Exception e){
			return new byte[0];
		}
		
	}
	/**
	 * Busy-polls the shared buffer until the frame is complete. The length comes from bytes 4-5,
	 * and the whole frame is that length plus 12 bytes, with the check byte at index 11. For
	 * example, a length of 3 means the loop waits for exactly 15 bytes. A lost link, a quit
	 * request, a wrong header or a bad check returns an empty array.
	 */
	private byte[] readUpdateResponse() {
		byte[] result = new byte[0];
		try{
			if (!writeSucceeded) {
				TraceLog.debug("Read:!isWrite");
				return result;
			}
			int len = 0;
			byte[] lens = new byte[2];
			do {
				if (!isConnected()) {
					TraceLog.debug("[VPosBluetooth_2mode--]read >> is not connected");
					return result;
				}
				if(isNeedQuit())
				{
					return new byte[0];
				}
				// The header and length are inspected only once six bytes are in, since the length
				// field ends at index 5.
				if (this.receiveLength >= 6) {
					if (receiveBuffer[0] != (byte)'D') {
						TraceLog.debug("head[0] != 'D'");
						return new byte[0];
					}
					if (receiveBuffer[1] != (byte)'P') {
						TraceLog.debug("head[1] != 'P'");
						return new byte[0];
					}
					int position = 4;
					for (int i = 0; i < lens.length; ++i) {
						if (isNeedQuit()){
							TraceLog.debug("超时超时超时超时超时6");
							return new byte[0];
						}
						lens[i] = receiveBuffer[position++];
					}
					len = ByteUtil.toInt(lens);
				}
			} while (this.receiveLength < 13 && len != 0  ||  this.receiveLength != len + 12);

			byte[] outData = new byte[len + 12];
			System.arraycopy(receiveBuffer, 0, outData, 0, len + 12);
			TraceLog.debug("Read: "+ByteUtil.byteArray2Hex(outData));
			
			// XOR checksum over all bytes except the check byte at index 11
			byte crc = 0;
			for (int i = 0; i < outData.length; ++i) {
				if (i != 11) {
					crc ^= outData[i];
				}
			}
			TraceLog.debug("crc: " + crc+", "+ "check: "+outData[11]);
			if (crc != outData[11]) {
				TraceLog.debug("-------crc error------------- " + crc);
				return new byte[0];
			}

			return outData;
		}catch(Exception e){
			TraceLog.verbose("Read:"+e.toString());
			result = new byte[0];
			e.printStackTrace();
			return result;
		}
		
	}

	/**
	 * Busy-polls the shared buffer until its header length matches the byte count. A lost link or
	 * a quit request returns empty, and so does a wrong first byte or more bytes than the header
	 * announced.
	 */
	private byte[] readData(){
		byte[] result = new byte[0];
			try{
				// Outside idle mode nothing is awaited unless the last write succeeded.
				if (!isIdleMode() && !writeSucceeded) {
					return result;
				}
				int len = 0;
				int old_len = 0;
				int need_read_len = 0;
				while (true) {
					if (!isConnected()) {
						TraceLog.debug("[VPosBluetooth_2mode--]read >> is not connected");
						result = new byte[0];
						return result;
					}
					len = this.receiveLength;
					if (len > 0 && len != old_len) {
						byte []prbuf= new byte[len];
						System.arraycopy(receiveBuffer, 0, prbuf, 0, len);
					}
					old_len = len;
					if (len > 3) {
						if (receiveBuffer[0] != 0x4D) {
							break;
						}
						// payload length (bytes 1-2) plus 4 header bytes
						need_read_len = receiveBuffer[2];
						if (need_read_len < 0) {
							need_read_len += 0x100;
						}
						need_read_len += (receiveBuffer[1] * 0x100);
						need_read_len += 4;
						
						if (need_read_len == len) {
							result = new byte[len];
							System.arraycopy(receiveBuffer, 0, result, 0, len);
							break;
						} else if (need_read_len < len) {
							break;
						}
					}
					if (isNeedQuit()) {
						TraceLog.info("[VPosBluetooth_2mode--]read >> isNeedQuit");
						result = new byte[0];
						return result;
					}
				}
			}catch(Exception e){
				result = new byte[0];
				e.printStackTrace();
			}
		TraceLog.info("Read:"+ByteUtil.byteArray2Hex(result));
		return result;
	}
	/**
	 * Parse state kept between doTrade calls; doTrade zeroes both after each complete frame.
	 */
	private int expectedLength = 0;
	private int previousLength = 0;
	/**
	 * Holds the last complete frame copied by readPacket and is returned again on later calls.
	 * resetBuffer, a quit request or an exception replaces it with an empty array.
	 */
	private byte[] emptyData = new byte[0];
	/**
	 * Checks the buffer once without waiting, unlike readData. It returns null when not connected,
	 * and a one-byte marker when more bytes arrived than the header announced. In every other case
	 * it returns emptyData: the frame when complete, otherwise whatever emptyData last held.
	 */
	private byte[] readPacket(){
			try{
				int len = 0;
				if (!isConnected()) {
					TraceLog.debug("[VPosBluetooth_2mode--]read >> is not connected");
					return null;
				}
				
				len = this.receiveLength;
				if (len > 0 && len != previousLength) {
					byte []prbuf= new byte[len];
					System.arraycopy(receiveBuffer, 0, prbuf, 0, len);
				}
				previousLength = len;
				if (len > 3) {
					if (receiveBuffer[0] != 0x4D) {
						return emptyData;
					}
					expectedLength = receiveBuffer[2];
					if (expectedLength < 0) {
						expectedLength += 0x100;
					}
					expectedLength += (receiveBuffer[1] * 0x100);
					expectedLength += 4;
						
					if (expectedLength == len) {
						emptyData = new byte[len];
						System.arraycopy(receiveBuffer, 0, emptyData, 0, len);
					} else if (expectedLength < len) {
						return new byte[1];
					}
				}
				// A quit request discards even a frame that just completed.
				if (isNeedQuit()) {
					TraceLog.info("[VPosBluetooth_2mode--]read >> isNeedQuit");
					emptyData = new byte[0];
					
				}
			}catch(Exception e){
				emptyData = new byte[0];
				e.printStackTrace();
			}
		return emptyData;
	}
	private boolean isBlockWrite=true;
	private static final int WRITE_BLOCK_SIZE = 128;
	@Override
	public void write(byte[] msg) {
		resetBuffer();
		setReceiver(false);
		setWriteSuccess(false);
		boolean isR = false;
		TraceLog.verbose("Write:" + ByteUtil.byteArray2Hex(msg));
		if (!isBlockWrite) {
			isR = writeHex(ByteUtil.byteArray2Hex(msg));
		} else {
			int len = msg.length;
			if (len == 0 || len > 1024) 
				return;
			int times = len/WRITE_BLOCK_SIZE;
			int pos = 0;
			int l;
			byte[] b;
			while (times-- != 0) {
				l = WRITE_BLOCK_SIZE;
				b = new byte[l];
				System.arraycopy(msg, pos, b, 0, l);
				isR = writeHex(ByteUtil.byteArray2Hex(b));
				// A failed block stops the send; the rest of the message is not written.
				if (!isR) {
					setWriteSuccess(false);
					return;
				}
				len -= WRITE_BLOCK_SIZE;
				pos += WRITE_BLOCK_SIZE;
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (len != 0) {
				b = new byte[len];
				System.arraycopy(msg, pos, b, 0, len);
				isR = writeHex(ByteUtil.byteArray2Hex(b));
			}
		}
		setWriteSuccess(isR);
	}
	/**
	 * Success here means only that the hex string was non-empty. The string is passed to the read
	 * thread when one exists.
	 */
	private boolean writeHex(String string) {
		writeSucceeded = false;
		String message = string;
		
		if (message.length() > 0) {
			if (readThread != null) {
				readThread.write(message);
			}
			writeSucceeded = true;
		}
		return writeSucceeded;
	}
	@Override
	protected void destroy() {
		this.close();
		this.disconnectAll();
	}
	@Override
	protected Set<BluetoothSocket> getConnectedSocketList() {
		return connectedSockets;
	}
	@Override
	protected void setOpenReceiver(boolean openReceiver) {
		this.openReceiver = openReceiver;
	}
	private boolean openReceiver = false;
	public boolean flagPublic = false;
	protected void onStart() {
	}
	/**
	 * Only asks the read thread to stop; sockets and state are left as they are.
	 */
	protected void onStop() {
		if(readThread != null){
			readThread.running=false;
		}
	}
	/**
	 * A connect-success action marks the shared state CONNECTED; the data action is only logged.
	 */
	private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("ACTION_CONNECT_SUCCESS".equals(action)) {
				BluetoothStatus.setState(BluetoothStatus.State.CONNECTED);
			}else if("ACTION_DATA_TO_GAME".equals(action)){
				TraceLog.info("ACTION_DATA_TO_GAME");
			}
		}
	};
	/*------------------BLE: reached from BleScanCallback (scan) and BleGattCallback (GATT)-----------------------*/
	enum BleState { CONNECTED, DISCONNECTED, FAILED }
	BleState bleState = BleState.DISCONNECTED;
	private ScanListener scanListener;
	private Set<BluetoothDevice> foundDevices = new HashSet<BluetoothDevice>();
	private BluetoothGatt gatt;
	/**
	 * Kept lowercase by connectBle because discovery compares them with UUID.toString(), which
	 * prints lowercase hex.
	 */
	private String serviceUuid = "";
	private String writeUuid = "";
	private String notifyUuid = "";
	BluetoothGattCharacteristic writeCharacteristic;

	/** Reports each device found from now on once. */
	public void startScan(ScanListener l) {
		scanListener = l;
		// A fresh set means devices reported by an earlier scan are reported again.
		foundDevices = new HashSet<BluetoothDevice>();
		BluetoothAdapter.getDefaultAdapter().startLeScan(new BleScanCallback(this));
	}

	/** Opens a GATT link; the UUIDs name the reader's service and its write and notify characteristics. */
	public void connectBle(Context ctx, BluetoothDevice d, String serviceUuid, String writeUuid, String notifyUuid, PosListener l) {
		this.serviceUuid = serviceUuid.toLowerCase();
		this.writeUuid = writeUuid.toLowerCase();
		this.notifyUuid = notifyUuid.toLowerCase();
		bleListener = l;
		// autoConnect is false, so GATT tries a direct connection once. Results arrive in
		// BleGattCallback, which also needs bleListener set above.
		gatt = d.connectGatt(ctx, false, new BleGattCallback(this));
	}

	/** The BLE state is also the link state (BluetoothStatus) that readPacket and readData check. */
	static void setBleState(VPosBluetoothManager manager, BleState state) {
		manager.bleState = state;
		BluetoothStatus.setState(state == BleState.CONNECTED ? BluetoothStatus.State.CONNECTED
				: state == BleState.FAILED ? BluetoothStatus.State.CONNECTED_FAIL : BluetoothStatus.State.DISCONNECTED);
	}
	/**
	 * These static accessors let the static nested callbacks reach the manager's private fields.
	 */
	static Set<BluetoothDevice> getFoundDevices(VPosBluetoothManager manager) {
		return manager.foundDevices;
	}
	static ScanListener getScanListener(VPosBluetoothManager manager) {
		return manager.scanListener;
	}
	static BluetoothGatt getGatt(VPosBluetoothManager manager) {
		return manager.gatt;
	}
	static String getServiceUuid(VPosBluetoothManager manager) {
		return manager.serviceUuid;
	}
	static String getWriteUuid(VPosBluetoothManager manager) {
		return manager.writeUuid;
	}
	static String getNotifyUuid(VPosBluetoothManager manager) {
		return manager.notifyUuid;
	}
	static void setWriteCharacteristic(VPosBluetoothManager manager, BluetoothGattCharacteristic characteristic) {
		manager.writeCharacteristic = characteristic;
	}
	static int getReceiveLength(VPosBluetoothManager manager) {
		return manager.receiveLength;
	}
	static byte[] getReceiveBuffer(VPosBluetoothManager manager) {
		return manager.receiveBuffer;
	}
	static void runTrade(VPosBluetoothManager manager) {
		manager.doTrade();
	}

	static class BleScanCallback
		implements BluetoothAdapter.LeScanCallback
	{
		final VPosBluetoothManager manager;

		BleScanCallback(VPosBluetoothManager manager) {
			this.manager = manager;
		}

		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
		{
			// Set membership removes repeat sightings, so the listener hears of each device once
			// per scan.
			if (!VPosBluetoothManager.getFoundDevices(this.manager).contains(device))
			{
				VPosBluetoothManager.getFoundDevices(this.manager).add(device);
				VPosBluetoothManager.getScanListener(this.manager).onDeviceFound(device);
			}
		}
	}

	static class BleGattCallback
		extends BluetoothGattCallback
	{
		final VPosBluetoothManager manager;

		BleGattCallback(VPosBluetoothManager manager) {
			this.manager = manager;
		}

		/**
		 * Service discovery starts right after connecting.
		 */
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
		{
			if (newState == BluetoothProfile.STATE_CONNECTED)
			{
				// CONNECTED is set before the characteristics are found; service discovery sets FAILED when
				// the service or one of its two characteristics is missing.
				VPosBluetoothManager.setBleState(this.manager, VPosBluetoothManager.BleState.CONNECTED);
				VPosBluetoothManager.getGatt(this.manager).discoverServices();
				Log.i("VPosBluetoothBLE", "Connected to GATT server.");
			}
			else if (newState == BluetoothProfile.STATE_DISCONNECTED)
			{
				VPosBluetoothManager.setBleState(this.manager, VPosBluetoothManager.BleState.DISCONNECTED);
				// Notifies bleListener, which connectBle sets before opening GATT.
				this.manager.bleListener.onRequestQposDisconnected();
				Log.i("VPosBluetoothBLE", "Disconnected from GATT server.");
			}
		}

		public void onServicesDiscovered(BluetoothGatt gatt, int status)
		{
			// Only the first service matching the service UUID is examined. No such service, a missing
			// characteristic or a failed discovery sets FAILED.
			if (status == BluetoothGatt.GATT_SUCCESS)
			{
				Log.i("AAAAA", "onServicesDiscovered");
				Iterator<BluetoothGattService> iterator = VPosBluetoothManager.getGatt(this.manager).getServices().iterator();
				String uuid = "";
				while (iterator.hasNext())
				{
					BluetoothGattService gattService = iterator.next();
					uuid = gattService.getUuid().toString();
					if (uuid.equals(VPosBluetoothManager.getServiceUuid(this.manager)))
					{
						Log.i("AAAAA", "service_uuid");
						boolean flagWrite = false;
						boolean flagNotify = false;
						List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
						Iterator<BluetoothGattCharacteristic> characteristicIterator = gattCharacteristics.iterator();
						while (characteristicIterator.hasNext())
						{
							BluetoothGattCharacteristic gattCharacteristic = characteristicIterator.next();
							String characteristicUuid = gattCharacteristic.getUuid().toString();
							if (characteristicUuid.equals(VPosBluetoothManager.getWriteUuid(this.manager)))
							{
								Log.i("AAAAA", "write_uuid");
								VPosBluetoothManager.setWriteCharacteristic(this.manager, gattCharacteristic);
								flagWrite = true;
							}
							if (characteristicUuid.equals(VPosBluetoothManager.getNotifyUuid(this.manager)))
							{
								Log.i("AAAAA", "notify_uuid");
								VPosBluetoothManager.getGatt(this.manager).setCharacteristicNotification(gattCharacteristic, true);
								// The reader sends notifications only once its configuration descriptor (0x2902) asks for them.
								BluetoothGattDescriptor descriptor = gattCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
								if (descriptor != null) {
									descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
									VPosBluetoothManager.getGatt(this.manager).writeDescriptor(descriptor);
								}
								flagNotify = true;
							}
						}
						if ((flagNotify) && (flagWrite)) {
							VPosBluetoothManager.setBleState(this.manager, VPosBluetoothManager.BleState.CONNECTED);
						} else {
							VPosBluetoothManager.setBleState(this.manager, VPosBluetoothManager.BleState.FAILED);
						}
						return;
					}
				}
				VPosBluetoothManager.setBleState(this.manager, VPosBluetoothManager.BleState.FAILED);
			}
			else
			{
				Log.w("VPosBluetoothBLE", "onServicesDiscovered received: " + status);
				VPosBluetoothManager.setBleState(this.manager, VPosBluetoothManager.BleState.FAILED);
			}
		}

		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
		{
		}

		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
		{
			byte[] buf = characteristic.getValue();
			int len = buf.length;
			// A chunk that would go past the receive buffer (BUFFER_SIZE) is dropped whole. In trade mode
			// each chunk ends idle mode and runs the trade parser.
			if (VPosBluetoothManager.getReceiveLength(this.manager) + len <= BUFFER_SIZE)
			{
				System.arraycopy(buf, 0, VPosBluetoothManager.getReceiveBuffer(this.manager), VPosBluetoothManager.getReceiveLength(this.manager), len);
				// Advances the shared length that readData, readUpdateResponse and readPacket
				// poll.
				this.manager.receiveLength = (VPosBluetoothManager.getReceiveLength(this.manager) + len);
				byte[] temp = new byte[len];
				System.arraycopy(buf, 0, temp, 0, len);
				TraceLog.debug("MESSAGE_READ>>" + len + ", " + ByteUtil.byteArray2Hex(temp));
				// Unlike the socket path, which checks idle mode, the BLE path hands data to
				// doTrade only in trade mode.
				if (this.manager.isTradeMode())
				{
					this.manager.setIdleMode(false);
					VPosBluetoothManager.runTrade(this.manager);
					return;
				}
			}
		}
	}
}
