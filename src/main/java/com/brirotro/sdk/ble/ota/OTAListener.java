package com.brirotro.sdk.ble.ota;

import com.brirotro.sdk.model.Device;

/**
 * Progress of a patch firmware update, from its start through the DFU transfer to its end.
 */
public interface OTAListener {

    void onStart(Device device);

    void onDfuStart(Device device);

    void onProgressChanged(Device device, int progress);

    void onComplete(Device device);

    void onCancel(Device device, String msg);

    void onError(Device device, int errorCode, String msg);
}
