package com.brirotro.sdk.constant;

/**
 * Log tags of the watch's connect state machine (com.brirotro.sdk.connect).
 */
public class LogTag {
    public static final String TAG = "BLE_CONNECT";
    public static final String CONNECT = "BLE_CONNECT_STATE";
    public static final String DEFAULT = "BLE_SDK";
}
