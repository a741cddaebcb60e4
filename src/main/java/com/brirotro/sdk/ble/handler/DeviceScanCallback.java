/*
 * Turns scan-layer callbacks into messages on SyncService's handler, so connection work runs on
 * that handler's thread rather than inside the callback. A scan start posts MSG_RESTART_SYNC. A
 * scan result that has an address is turned into a BTDeviceInfo and posted as MSG_CONNECT_DEVICE
 * with the info in obj. Device info delivered directly is posted the same way.
 */
package com.brirotro.sdk.ble.handler;

import android.os.Message;
import android.text.TextUtils;

import com.pridevan.plugin.ble.data.BTDeviceInfo;
import com.brirotro.sdk.ble4.BleCallback;
import com.brirotro.sdk.bluetooth3.DeviceType;
import com.brirotro.sdk.bluetooth3.ProtocolStandard;
import com.brirotro.sdk.bluetooth3.ScanResult2;

public class DeviceScanCallback extends BleCallback {
    public final SyncService controller;

    public DeviceScanCallback(SyncService controller) {
        this.controller = controller;
    }

    @Override
    public void onStart() {
        Message m = SyncService.getHandler(controller).obtainMessage();
        m.arg1 = SyncService.MSG_RESTART_SYNC;
        SyncService.getHandler(controller).sendMessage(m);
    }

    @Override
    public void onResponse(ScanResult2 result) {
        // Results without an address are dropped, because the address is where both the MAC and
        // the broadcast id below come from.
        if (result == null || TextUtils.isEmpty(result.getAddress())) {
            return;
        }
        // Builds info with the Standard protocol and Unknown type. The raw address goes to setMacAddress,
        // the colon-free upper-case form to setBroadcastId.
        BTDeviceInfo info = new BTDeviceInfo();
        info.setProtocolType(ProtocolStandard.Standard.toString());
        info.setDeviceType(DeviceType.Unknown.getCode());
        info.setMacAddress(result.getAddress());
        // For example "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF", which GattClientManager.connect
        // upper-cases again and uses as its client key.
        String sn = result.getAddress().replace(":", "");
        sn = sn.toUpperCase();
        info.setBroadcastId(sn);
        Message m = SyncService.getHandler(controller).obtainMessage();
        m.arg1 = SyncService.MSG_CONNECT_DEVICE;
        m.obj = info;
        SyncService.getHandler(controller).sendMessage(m);
    }

    @Override
    public void onDeviceInfo(String deviceId, BTDeviceInfo info) {
        if (info == null || deviceId == null) {
            return;
        }
        Message m = SyncService.getHandler(controller).obtainMessage();
        m.arg1 = SyncService.MSG_CONNECT_DEVICE;
        m.obj = info;
        SyncService.getHandler(controller).sendMessage(m);
    }
}
