package com.brirotro.vdireader;

import com.brirotro.model.CacheTempData;
import com.brirotro.model.ChargerInfo;
import com.brirotro.model.DeviceInfo;
import com.brirotro.model.TemperatureInfo;

import java.util.List;

/**
 * Receives what a {@link VDICommonBleReader} finds and reads: devices, live and cached
 * temperatures, charger information, lost devices and the phone's Bluetooth and location state.
 */
public interface VDICommonBleListener {
    void onNewDeviceDiscovered(DeviceInfo deviceInfo);

    void onTemperatureUpdated(TemperatureInfo temperatureInfo);

    void onCachedRealTemperatureUpdated(CacheTempData cacheTempData);

    /**
     * @param history the cached history records, may be null
     */
    void onCachedHistoryTemperatureUpdated(CacheTempData cacheTempData, List<CacheTempData> history);

    void onChargerInfoUpdate(ChargerInfo chargerInfo);

    void onDeviceLost(String deviceId);

    void onTemperatureMissed(String deviceId);

    void onTemperatureAbnormalStatusUpdate(String deviceId, VDIType.ABNORMAL_TEMPERATURE_STATUS status);

    void phoneBluetoothOff();

    void phoneLocationOff();
}
