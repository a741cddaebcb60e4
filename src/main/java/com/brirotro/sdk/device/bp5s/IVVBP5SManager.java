/*
 * Lists what a caller can ask of a BP5S monitor: reads of info, battery, history and offline
 * count, measurement start and stop, deletion and settings.
 */
package com.brirotro.sdk.device.bp5s;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.model.Device;

/**
 * The commands of a BP5S blood-pressure monitor that BP5SManager forwards to the device's handler.
 */
public interface IVVBP5SManager {
    /**
     * Each operation names its target Device and passes a Callback.
     */
    void readDeviceInfo(Device device, Callback callback);

    void startMeasure(Device device, Callback callback);

    void stopMeasure(Device device, Callback callback);

    void readHistory(Device device, Callback callback, boolean isDeleteHistory);

    void deleteAllHistoryData(Device device, Callback callback);

    void getOfflineDataNum(Device device, Callback callback);

    void readDeviceBattery(Device device, Callback callback);

    /**
     * The unit is one of the BP5SManager.UnitName values.
     */
    void setUnit(Device device, BP5SManager.UnitName unitName, Callback callback);

    void setOfflineDetector(Device device, boolean isOffline, Callback callback);
}
