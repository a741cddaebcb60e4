/*
 * Names the two scan modes: a plain Bluetooth search or a scan to bind a device.
 */
package com.brirotro.sdk.bluetooth3;

public enum ScanMode2 {
    BluetoothSearch, //蓝牙搜索
    DeviceSync //设备绑定
}
