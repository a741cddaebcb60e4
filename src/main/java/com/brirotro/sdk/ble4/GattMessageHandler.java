/*
 * Runs GATT operations for a BleConnectionManager on the looper passed in. It picks the operation
 * by comparing message.arg1 (not what) with the manager's connectWhat, discoverWhat, cancelWhat,
 * closeWhat and reconnectWhat codes. It then casts message.obj to the argument that step needs. An
 * exception thrown by a step is caught and written as a Program_Exception error log, so a wrong
 * obj type is reported instead of propagating out of the looper.
 */
package com.brirotro.sdk.ble4;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.brirotro.sdk.gatt2.DeviceConnection;
import com.brirotro.sdk.gatt2.DeviceUtils;
import com.brirotro.sdk.log4.EventType;

public class GattMessageHandler extends Handler {
    public final BleConnectionManager owner;

    public GattMessageHandler(BleConnectionManager manager, Looper looper) {
        super(looper);
        this.owner = manager;
    }

    @Override
    public void handleMessage(Message message) {
        // A null message is logged as an error and dropped.
        if (message == null) {
            owner.writeLog(owner.newErrorLog(null, "failed to handle gatt message,no message...", EventType.Program_Exception, null, true));
            return;
        }
        try {
            // The codes are checked in order. An arg1 that matches none of them is ignored without
            // any log.
            if (message.arg1 == owner.connectWhat) {
                DeviceConnection deviceConnection = (DeviceConnection) message.obj;
                owner.connectGatt(deviceConnection);
            } else if (message.arg1 == owner.discoverWhat) {
                BluetoothGatt gatt = (BluetoothGatt) message.obj;
                gatt.discoverServices();
            } else if (message.arg1 == owner.cancelWhat) {
                BluetoothGatt gatt = (BluetoothGatt) message.obj;
                // The disconnect is requested on the gatt before the manager's disconnectGatt
                // runs, so the manager sees the request already issued.
                gatt.disconnect();
                owner.disconnectGatt(gatt);
            } else if (message.arg1 == owner.closeWhat) {
                BluetoothGatt gatt = (BluetoothGatt) message.obj;
                // The address is read before close(). The callback then gets true when the device
                // and address are present, and false with a null address otherwise.
                String mac = (gatt.getDevice() != null ? gatt.getDevice().getAddress() : null);
                gatt.close();
                owner.closeGatt(gatt);
                owner.connectCallback.onDeviceConnectionChanged(mac, (mac != null));
            } else if (message.arg1 == owner.reconnectWhat) {//reconnect
                Object object = message.obj;
                // This is the only branch that checks the type of obj. A null or non-gatt object
                // is skipped without logging.
                if (object != null && object instanceof BluetoothGatt) {
                    BluetoothGatt gatt = (BluetoothGatt) object;
                    // The result of connect() is only logged. A false status triggers no retry
                    // here.
                    boolean status = gatt.connect();
                    String logMessage = "init gatt reconnect:" + DeviceUtils.gattToString(gatt) + "; device=" + gatt.getDevice() + "; status=" + status;
                    owner.writeLog(owner.newInfoLog(null, logMessage, EventType.Operating_Msg, null, true));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            String logMessage = "failed to handle gatt message,has exception:" + message.arg1 + "; obj=" + message.obj;
            owner.writeLog(owner.newErrorLog(null, logMessage, EventType.Program_Exception, null, true));
        }
    }
}
