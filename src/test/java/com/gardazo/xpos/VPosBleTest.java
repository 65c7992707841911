package com.gardazo.xpos;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.*;
import com.gardazo.xpos.bluetoothUtil.BluetoothStatus;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VPosBleTest {
	static final UUID SVC = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	static final UUID WR = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	static final UUID NT = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
	final List<String> events = new ArrayList<>();
	final PosListener listener = new PosListener() {
		public void onGetPosComm(int mode, String amount, String posid) {
			events.add(mode + "/" + amount + "/" + posid);
		}

		public void onRequestQposDisconnected() {
			events.add("disconnected");
		}
	};
	BluetoothAdapter adapter;
	BluetoothDevice device;
	VPosBluetoothManager m;

	@Before
	public void setUp() {
		BluetoothStatus.setState(BluetoothStatus.State.NOCONNECT);
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		device = adapter.getRemoteDevice("00:11:22:33:44:66");
		m = VPosBluetoothManager.getInstance();
		m.setPosListener(listener);
	}

	@After
	public void tearDown() {
		m.reset();
		BluetoothStatus.setState(BluetoothStatus.State.NOCONNECT);
	}

	BluetoothGatt connect() {
		m.connectBle(RuntimeEnvironment.getApplication(), device, SVC.toString(), WR.toString(), NT.toString(), listener);
		return VPosBluetoothManager.getGatt(m);
	}

	@Test
	public void scanReportsADeviceOnce() {
		List<BluetoothDevice> found = new ArrayList<>();
		m.startScan(found::add);
		BluetoothAdapter.LeScanCallback cb = shadowOf(adapter).getSingleLeScanCallback();
		cb.onLeScan(device, -40, new byte[0]);
		cb.onLeScan(device, -45, new byte[0]);
		assertEquals(List.of(device), found);
	}

	@Test
	public void gattLinkFindsCharacteristicsAndReadsATradeRequest() {
		BluetoothGatt gatt = connect();
		BluetoothGattService svc = new BluetoothGattService(SVC, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic wr = new BluetoothGattCharacteristic(WR, BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
		BluetoothGattCharacteristic nt = new BluetoothGattCharacteristic(NT, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		nt.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
		svc.addCharacteristic(wr);
		svc.addCharacteristic(nt);
		shadowOf(gatt).addDiscoverableService(svc);
		shadowOf(gatt).allowCharacteristicNotification(nt);
		shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		assertSame(wr, m.writeCharacteristic);
		assertEquals(VPosBluetoothManager.BleState.CONNECTED, m.bleState);
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
		m.close();
		byte[] p = { 'A', 0, 1, 4, '9', '.', '9', '9', 1, 0x5C };
		byte[] f = new byte[p.length + 4];
		f[0] = 0x4D;
		f[2] = (byte) p.length;
		System.arraycopy(p, 0, f, 3, p.length);
		for (byte b : p) f[f.length - 1] ^= b;
		nt.setValue(f);
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, nt);
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, nt);
		assertEquals(List.of("1/9.99/5C", "1/9.99/5C"), events);
	}

	@Test
	public void failedServiceDiscoveryIsFailed() {
		BluetoothGatt gatt = connect();
		shadowOf(gatt).getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_FAILURE);
		assertEquals(VPosBluetoothManager.BleState.FAILED, m.bleState);
	}
}
