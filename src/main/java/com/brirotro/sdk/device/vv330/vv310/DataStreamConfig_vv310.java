/*
 * Data stream configuration for VV310-family devices, which cannot change mode. getDataStreamMode
 * reports DualMode for a VV310 or VV310_1 device and None otherwise. setDataStreamMode rejects
 * every request with error 5100.
 */
package com.brirotro.sdk.device.vv330.vv310;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.device.vv330.DataStreamMode;
import com.brirotro.sdk.device.vv330.IDataStreamConfig;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceInfoUtils;
import com.brirotro.sdk.model.DeviceModel;
import com.brirotro.sdk.device7.EcgDeviceMaster;

import java.io.Serializable;

public class DataStreamConfig_vv310 implements IDataStreamConfig, Serializable {

  private Device mDevice;
  private String fwVersion;

  public DataStreamConfig_vv310(EcgDeviceMaster master, Device mDevice) {
    this.mDevice = mDevice;
    this.fwVersion = DeviceInfoUtils.getFwVersion(mDevice);
  }

  @Override
  public DataStreamMode getDataStreamMode() {

    // Either check alone is enough to report DualMode.
    if (DeviceInfoUtils.isVV310(mDevice) || DeviceInfoUtils.getModel(mDevice) == DeviceModel.VV310_1) {
      return DataStreamMode.DualMode;
    }

    return DataStreamMode.None;
  }

  @Override
  public void setDataStreamMode(DataStreamMode dataMode, Callback callback) {
    // Only onError is called, never onStart or onComplete, and the callback must be non-null.
    callback.onError(5100, "un-support operation for VV310/VV310_1");
  }
}
