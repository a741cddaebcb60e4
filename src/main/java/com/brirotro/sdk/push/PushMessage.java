/*
 * BLE message extended with an optional file and sync or pair settings, set directly as public
 * fields or, for the sync setting, through its setter.
 */
package com.brirotro.sdk.push;

import com.brirotro.sdk.bluetooth3.DevicePairSetting;
import com.brirotro.sdk.bluetooth3.DeviceSyncSetting;
import com.brirotro.sdk.ble4.BleMessage;
import com.brirotro.sdk.ble4.CommandType;

import java.io.File;

public class PushMessage extends BleMessage {

  public File file;

  public DeviceSyncSetting syncSetting;

  public DevicePairSetting pairSetting;


  public PushMessage(CommandType msgType) {
    super(msgType);
  }

  /**
   * Lists only the subclass fields; the inherited key, MAC, command and payload are left out of
   * the string.
   */
  @Override public String toString() {
    return "IPushMessage{" +
            ", file=" + file +
            ", syncSetting=" + syncSetting +
            ", pairSetting=" + pairSetting +
            '}';
  }

  public void setSyncSetting(DeviceSyncSetting syncSetting) {
    this.syncSetting = syncSetting;
  }
}
