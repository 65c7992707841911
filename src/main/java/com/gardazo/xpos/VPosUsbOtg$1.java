package com.gardazo.xpos;

import com.gardazo.xpos.otg.OtgConnection;

class VPosUsbOtg$1
  implements OtgConnection.Listener
{
  final VPosUsbOtg owner;

  VPosUsbOtg$1(VPosUsbOtg owner) {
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
