package com.brirotro.sdk;

import com.brirotro.sdk.model.Device;

import java.util.Map;

/**
 * Receives a device's status changes: device information, flash upload and status, lead contact
 * and battery.
 */
public interface DeviceStatusListener {
    default void onDeviceInfoUpdate(Device device, Map<String, Object> info) {
    }

    default void onFlashUploadFinish(Device device) {
    }

    default void onFlashStatusChange(Device device, int status) {
    }

    default void onLeadStatusChange(Device device, boolean leadOn) {
    }

    default void onBatteryChange(Device device, Map<String, Object> battery) {
    }
}
