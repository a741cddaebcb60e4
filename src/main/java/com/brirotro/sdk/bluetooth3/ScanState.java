package com.brirotro.sdk.bluetooth3;

/**
 * 蓝牙状态
 *
 */
public enum ScanState {
    /**
     * Free is the idle state. Syncing is the state while binding a device.
     */
    Free,  //空闲
    Scanning,  //扫描
    Syncing  //绑定
}
