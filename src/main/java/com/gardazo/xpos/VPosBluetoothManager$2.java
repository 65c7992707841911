package com.gardazo.xpos;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

class VPosBluetoothManager$2
  implements BluetoothAdapter.LeScanCallback
{
  final VPosBluetoothManager manager;

  VPosBluetoothManager$2(VPosBluetoothManager manager) {
    this.manager = manager;
  }
  
  public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
  {
    // Each device is reported to the scan listener once, deduplicated by BluetoothDevice equality.
    if (!VPosBluetoothManager.getFoundDevices(this.manager).contains(device))
    {
      VPosBluetoothManager.getFoundDevices(this.manager).add(device);
      VPosBluetoothManager.getScanListener(this.manager).onDeviceFound(device);
    }
  }
}
