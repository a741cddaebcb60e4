/*
 * Turns the error code of a device status report of type 400 or 401 into a DeviceStatusBus update.
 * isSupported gates the types, and handleErrorCode works only from the code, ignoring type and
 * revision.
 */
package com.brirotro.sdk.dispatch;

import com.brirotro.sdk.callback4.DeviceStatusBus;

/**
 * Forwards the device status carried in the error code.
 */

public final class DeviceErrorHandler {

    public static boolean isSupported(final int type) {
        switch (type) {
            case 400:
            case 401:
                return true;
            default:
                return false;
        }
    }

    /**
     * Code 0 calls resetStatus and returns early, so no update is sent. 1 maps to LOW_BATTERY, 2
     * to DEVICE_NOT_SUPPORT and 3 to PARA_ERROR. Any other value, including negatives, becomes
     * PARA_OTHER, for example 7 gives PARA_OTHER.
     */
    public static void handleErrorCode(final int type, final int errorCode, final int revision) {
        if (errorCode == 0) {
            DeviceStatusBus.resetStatus();
            return;
        }
        DeviceStatusBus.DeviceStatusType statusType;
        if (errorCode == 1) {
            statusType = DeviceStatusBus.DeviceStatusType.LOW_BATTERY;
        } else if (errorCode == 2) {
            statusType = DeviceStatusBus.DeviceStatusType.DEVICE_NOT_SUPPORT;
        } else {
            if (errorCode == 3) {
                statusType = DeviceStatusBus.DeviceStatusType.PARA_ERROR;
            } else {
                statusType = DeviceStatusBus.DeviceStatusType.PARA_OTHER;
            }
        }
        DeviceStatusBus.updateStatus(statusType);
    }

    /**
     * Status reports carry everything in the error code, so payload bytes are ignored.
     */
    public static void handleData(final int type, final byte[] data, final int revision) {

    }

}
