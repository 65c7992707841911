package com.gardazo.xpos;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;

class VPosBluetoothManager$3
  extends BluetoothGattCallback
{
  final VPosBluetoothManager manager;

  VPosBluetoothManager$3(VPosBluetoothManager manager) {
    this.manager = manager;
  }
  
  /**
   * newState 2 and 0 are BluetoothProfile STATE_CONNECTED and STATE_DISCONNECTED. Service
   * discovery starts right after connecting.
   */
  public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
  {
    if (newState == 2)
    {
      // CONNECTED is set before the characteristics are found; service discovery sets FAILED when
      // the service or one of its two characteristics is missing.
      VPosBluetoothManager.setBleState(this.manager, VPosBluetoothManager.BleState.CONNECTED);
      VPosBluetoothManager.getGatt(this.manager).discoverServices();
      Log.i("VPosBluetoothBLE", "Connected to GATT server.");
    }
    else if (newState == 0)
    {
      VPosBluetoothManager.setBleState(this.manager, VPosBluetoothManager.BleState.DISCONNECTED);
      this.manager.bleListener.onRequestQposDisconnected();
      Log.i("VPosBluetoothBLE", "Disconnected from GATT server.");
    }
  }
  
  public void onServicesDiscovered(BluetoothGatt gatt, int status)
  {
    // status 0 is GATT_SUCCESS. Only the first service matching the service UUID is examined. No
    // such service, a missing characteristic or a failed discovery sets FAILED.
    if (status == 0)
    {
      Log.i("AAAAA", "onServicesDiscovered");
      Iterator iterator = VPosBluetoothManager.getGatt(this.manager).getServices().iterator();
      String uuid = "";
      while (iterator.hasNext())
      {
        BluetoothGattService gattService = (BluetoothGattService)iterator.next();
        uuid = gattService.getUuid().toString();
        if (uuid.equals(VPosBluetoothManager.getServiceUuid(this.manager)))
        {
          Log.i("AAAAA", "service_uuid");
          boolean flagWrite = false;
          boolean flagNotify = false;
          List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
          Iterator characteristicIterator = gattCharacteristics.iterator();
          while (characteristicIterator.hasNext())
          {
            BluetoothGattCharacteristic gattCharacteristic = (BluetoothGattCharacteristic)characteristicIterator.next();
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
    // A chunk that would go past the 10240-byte receive buffer is dropped whole. In trade mode
    // each chunk ends idle mode and runs the trade parser.
    if (VPosBluetoothManager.getReceiveLength(this.manager) + len <= 10240)
    {
      System.arraycopy(buf, 0, VPosBluetoothManager.getReceiveBuffer(this.manager), VPosBluetoothManager.getReceiveLength(this.manager), len);
      this.manager.receiveLength = (VPosBluetoothManager.getReceiveLength(this.manager) + len);
      byte[] temp = new byte[len];
      System.arraycopy(buf, 0, temp, 0, len);
      DebugLog.debug("MESSAGE_READ>>" + len + ", " + HexUtil.byteArray2Hex(temp));
      if (this.manager.isTradeMode())
      {
        this.manager.setIdleMode(false);
        VPosBluetoothManager.runTrade(this.manager);
        return;
      }
    }
  }
}
