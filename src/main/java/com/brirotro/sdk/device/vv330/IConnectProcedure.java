/*
 * Single hook that runs a connection procedure on a device master and reports through a callback.
 */
package com.brirotro.sdk.device.vv330;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.device7.DeviceMaster;

public interface IConnectProcedure {
    void doConnectionProcedure(DeviceMaster master, Callback callback);

}
