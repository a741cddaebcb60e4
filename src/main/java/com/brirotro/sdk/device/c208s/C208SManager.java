/*
 * Binds one ChoiceMMed_C208S Device to its DeviceMasterC208S from DeviceHub and exposes
 * notification toggling, battery reads and serial reads. Every method is synchronized on the
 * manager, so calls through one instance are issued one at a time. Each call only starts an
 * asynchronous request, and its result arrives later through the Callback.
 */
package com.brirotro.sdk.device.c208s;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.common.ble.connect.request.NotifyRequest;
import com.brirotro.sdk.device7.DeviceHub;
import com.brirotro.sdk.device7.DeviceMasterC208S;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceModel;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class C208SManager {
    
    public DeviceMasterC208S masterC208S;
    public Device mDevice;
    
    public C208SManager(Device device) {
        mDevice = device;
        if (device.getModel() != DeviceModel.ChoiceMMed_C208S) {
            throw new RuntimeException("not a c208s device");
        }
        masterC208S = (DeviceMasterC208S) DeviceHub.getInstance().getDeviceHandler(device);
    }

    public synchronized void disableNotification(Callback callback) {
        // Uses the same two UUIDs as enableNotification, so both act on one notification; the
        // callback is passed straight through.
        masterC208S.disableNotification(callback, UUID.fromString("00001822-0000-1000-8000-00805f9b34fb"), UUID.fromString("00002a5f-0000-1000-8000-00805f9b34fb"),true);
    }
    
    public synchronized void enableNotification(Callback callback) {
        // Adapts the listener to Callback: the boolean result is wrapped in a map under the key
        // enable, while onError and onStart are forwarded unchanged.
        masterC208S.enableNotification(new NotifyRequest.NotifyChangeListener() {
            @Override
            public void onComplete(boolean enable) {
                Map<String, Object> map = new HashMap<>();
                map.put("enable",enable);
                callback.onComplete(map);
            }

            @Override
            public void onError(int code, String msg) {
                callback.onError(code, msg);
            }

            @Override
            public void onStart() {
                callback.onStart();
            }

        }, UUID.fromString("00001822-0000-1000-8000-00805f9b34fb"), UUID.fromString("00002a5f-0000-1000-8000-00805f9b34fb"),true);
    }
    
    public synchronized void readBatteryLevel(Callback callback) {
        masterC208S.readBatteryInfo(callback);
    }

    public synchronized void readDeviceInfo(Callback callback) {
        // Device info here is only the serial number read.
        masterC208S.readSerialNumber(callback);
    }

}
