package com.brirotro.sdk.session;

/**
 * A step that a device session runs after connecting, in the order of its action queue.
 */
public enum DeviceAction {
    READ_DEVICE_INFO, ENABLE_CHARACTERISTIC, WRITE_UTC_TIME, GET_STATUS, GET_HISTORY_DATA, SYNC_STATUS,
    WAITING_FOR_DISCONNECT
}
