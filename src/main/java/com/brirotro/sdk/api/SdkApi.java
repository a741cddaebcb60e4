/*
 * Public contract that DeviceManager implements: setup, logging, the sync service, the device
 * list, scanning, the Bluetooth receiver, device status, configuration and pushing settings. It
 * also holds shared constants.
 */
package com.brirotro.sdk.api;

import android.content.Context;

import com.pridevan.plugin.ble.data.BTDeviceInfo;
import com.brirotro.sdk.bluetooth3.BaseSyncSetting;
import com.brirotro.sdk.bluetooth3.ConnectionState;
import com.brirotro.sdk.bluetooth3.ScanFilter2;
import com.brirotro.sdk.bluetooth3.ScanState;
import com.brirotro.sdk.bluetooth3.TimeoutConstants;

import java.util.List;

public interface SdkApi {

    /**
     * Returned by getSdkVersion.
     */
    String VERSION = "1.0.0-beta18";
    String BUILD_DATE = "20220816";
    /**
     * Initial value of DeviceManager.workingStatus; 0xFF = 255 is not one of BluetoothAdapter's
     * STATE_ values, which run from 10 to 13.
     */
    int UNSET_STATUS = 0xFF;
    /**
     * Passed to ReportCentre.init during DeviceManager.init.
     */
    boolean DEBUG_ENABLED = false;

    /**
     * 版本
     */
    public String getSdkVersion();

    public boolean init(Context ctx);

    public void writeLog(String log);

    public void writeAppLog(String log);

    public void initLogging(boolean enable, String logFolder, String logPrefix);

    public boolean startSyncService(DeviceCallback2 callback);

    public boolean stopSyncService();

    /**
     * 蓝牙是否可用,当前设备是否支持蓝牙
     */
    public boolean isBleSupported();

    /**
     * 蓝牙是否开启
     */
    public boolean isBluetoothEnabled();

    public void setEventCallback(DeviceCallback2 callback);

    public boolean setDevices(List<BTDeviceInfo> btDevInfoList);

    public boolean addDevice(BTDeviceInfo btDevInfo);

    public List<BTDeviceInfo> getDevices();

    /**
     * DeviceManager passes the id unchanged to SyncService.removeDevice.
     */
    public boolean deleteDevice(String deviceId);

    public ScanState getWorkingStatus();

    public boolean searchDevice(ScanFilter2 filter, SearchCallback callback);

    public boolean stopSearch();

    public void clearSearchCache();

    public void registerReceiver(Context ctx);

    public void unregisterReceiver();

    public ConnectionState getDeviceStatus(String deviceId);

    public void updateConfig(TimeoutConstants constants);


    public void pushSetting(String deviceId, BaseSyncSetting setting, ResultCallback callback);

}
