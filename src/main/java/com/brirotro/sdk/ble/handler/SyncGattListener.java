/*
 * Translates DeviceConnection events into work for SyncService, mostly by posting messages to its
 * handler. A cancelled reconnect logs the event, drops the device from scanning and from the
 * client map, then requests a sync retry. Data events are posted by payload type. A
 * connection-state change is reported straight away and also posted as MSG_RETRY_SYNC.
 */
package com.brirotro.sdk.ble.handler;

import android.os.Message;

import com.pridevan.plugin.ble.data.BTDeviceInfo;
import com.brirotro.sdk.bluetooth3.BaseRecord;
import com.brirotro.sdk.bluetooth3.ConnectionState;
import com.brirotro.sdk.bluetooth3.HandlerMessage;
import com.brirotro.sdk.gatt2.DeviceConnection;
import com.brirotro.sdk.gatt2.GattListener;
import com.brirotro.sdk.log4.EventType;

public class SyncGattListener implements GattListener {
    public final SyncService controller;

    public SyncGattListener(SyncService controller) {
        this.controller = controller;
    }

    @Override
    public void onEvent(String deviceId, DeviceConnection client) {
        String message = "onReconnectCancel=" + deviceId;
        SyncService.sendMessage(controller, SyncService.createMessage(controller, deviceId, message, EventType.Warning_Message, null, true));
        // Both removals happen before the retry is requested, and removeClient disconnects the
        // connection it removes, so the retry does not find the old client for this id.
        ScanController.getInstance().removeDevice(deviceId);
        GattClientManager.getInstance().removeClient(deviceId);

        SyncService.forwardRetrySync(controller, true);
    }

    @Override
    public void onEventWithData(String deviceId, DeviceConnection client, Object obj) {
        if (obj != null) {
            Message message;
            // Device info becomes MSG_DEVICE_CALLBACK, a record is wrapped with the device id as
            // MSG_DATA_CALLBACK, and any other payload is ignored.
            if (obj instanceof BTDeviceInfo) {
                BTDeviceInfo info = (BTDeviceInfo) obj;
                message = SyncService.getHandler(controller).obtainMessage();
                message.obj = info;
                message.arg1 = SyncService.MSG_DEVICE_CALLBACK;
            } else if (obj instanceof BaseRecord) {
                HandlerMessage msg = new HandlerMessage();
                msg.setData(obj);
                msg.setMacAddress(deviceId);
                message = SyncService.getHandler(controller).obtainMessage();
                message.obj = msg;
                message.arg1 = SyncService.MSG_DATA_CALLBACK;
            } else {
                return;
            }
            SyncService.getHandler(controller).sendMessage(message);
        }
    }

    @Override
    public void onEventWithSource(String deviceId, com.brirotro.sdk.gatt2.ConnectionState connectionState, DeviceConnection client) {
        // The gatt2 state is mapped to the bluetooth3 enum by numeric code; the change is reported
        // synchronously before the retry message is queued.
        ConnectionState status = ConnectionState.fromCode(connectionState.getCode());
        SyncService.forwardStateChanged(controller, deviceId, status);

        HandlerMessage hm = new HandlerMessage();
        hm.setConnectState(status);
        hm.setMacAddress(deviceId);
        Message message = SyncService.getHandler(controller).obtainMessage();
        message.arg1 = SyncService.MSG_RETRY_SYNC;
        message.obj = hm;
        SyncService.getHandler(controller).sendMessage(message);
    }
}
