/*
 * Abstract event listener whose methods are all empty by default, so a subclass overrides only the
 * per-device events it needs: connection state, device info and state records.
 */
package com.brirotro.sdk.api;

import com.pridevan.plugin.ble.data.BTDeviceInfo;
import com.brirotro.sdk.bluetooth3.BaseRecord;
import com.brirotro.sdk.bluetooth3.ConnectionState;

public abstract class DeviceCallback2 {

    /**
     * 设备状态
     */
    public void onDeviceStatus(String deviceId, ConnectionState status) {

    }


    /**
     * 设备信息
     */
    public void onDeviceInfo(String deviceId, BTDeviceInfo info) {

    }

    /**
     * 设备状态
     */
    public void onDeviceState(String deviceId, BaseRecord state) {

    }

}
