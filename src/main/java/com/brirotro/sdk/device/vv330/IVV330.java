/*
 * Five calls, each asking the given device to switch its data-stream mode and reporting the
 * outcome through the callback.
 */
package com.brirotro.sdk.device.vv330;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.model.Device;

/**
 * Switches a VV330 patch between its data-stream modes.
 */
public interface IVV330 {

    void switchToDualMode(Device device, Callback callback);

    void switchToFullDualMode(Device device, Callback callback);

    void switchToLiveMode(Device device, Callback callback);

    void switchToNoneMode(Device device, Callback callback);

    void switchToRTSMode(Device device, Callback callback);
}
