package com.brirotro.sdk.gatt2;

import com.brirotro.sdk.bluetooth3.GattEventInfo;

/**
 * Callbacks for a pushed message, keyed by its message key: progress, status changes, the
 * device's response and the final result.
 */
public interface ConnectionListener {
    public void onPushProgress(String device, String messageKey, int progress);

    public void onPushStatusChanged(String device, String messageKey, int status, int code);

    public void onPushResult(String device, String messageKey, boolean success, GattEventInfo info);

    public void onPushResponse(String device, String messageKey, Object response);
}
