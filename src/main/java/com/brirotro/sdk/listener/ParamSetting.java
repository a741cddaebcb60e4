package com.brirotro.sdk.listener;

/**
 * Status text of a parameter setting sent to the device.
 */
public interface ParamSetting {

    void onStatus(String status);
}
