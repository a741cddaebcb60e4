/*
 * Runs one BLE device session as a fixed sequence of actions. On connect, onConnected builds a
 * three-step queue (read one characteristic, enable the notifiable characteristics, then wait).
 * onStateChanged moves to the next step as each GATT read or enable completes. Push setting
 * commands are accepted only in the final waiting step. Each one is recorded in pendingCommands
 * under its hex command code and later reported through handlePushConfirm or onDataProcessed.
 * Received notifications and responses are forwarded to deliverData or handleNotification, and
 * runTasks is called after each write and each received packet.
 */
package com.brirotro.sdk.ble.command;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.pridevan.plugin.ble.data.BTDeviceInfo;
import com.brirotro.sdk.bluetooth3.ConnectionState;
import com.brirotro.sdk.bluetooth3.GattEventInfo;
import com.brirotro.sdk.gatt2.ConnectionCallback;
import com.brirotro.sdk.gatt2.GattServices;
import com.brirotro.sdk.gatt2.DeviceConnection;
import com.brirotro.sdk.gatt2.DisconnectReason;
import com.brirotro.sdk.gatt2.GattMessage;
import com.brirotro.sdk.gatt2.GattOperationType;
import com.brirotro.sdk.gatt2.GattPacket;
import com.brirotro.sdk.log4.EventType;
import com.brirotro.sdk.session.ActionItem;
import com.brirotro.sdk.session.BaseDeviceSession;
import com.brirotro.sdk.session.DeviceAction;
import com.brirotro.sdk.session.GattUuids;
import com.brirotro.sdk.push.PushMessage;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;

public class BleCommandHandler extends BaseDeviceSession {

    public BleCommandHandler(String address) {
        super(address);
    }

    /**
     * Maps a two-digit hex command code to the message key of the push waiting for it. It is null
     * until onConnected replaces it on each connection. A second push with the same code before
     * confirmation overwrites the first key, so only one result is reported for that code.
     */
    public Map<String, String> pendingCommands;

    // Takes the next queued action of the given handler.
    public static DeviceAction nextActionOf(BleCommandHandler handler) {
        return handler.nextAction();
    }

    /**
     * Static entry point that DelayedTask uses, paired with nextActionOf.
     */
    public static void dispatchAction(BleCommandHandler handler, DeviceAction action) {
        handler.handleAction(action);
    }

    @Override
    public void onStatusCode(int status) {
        super.onStatusCode(status);
    }

    /**
     * Returns quietly when nothing is pending. Otherwise it removes the entry, so each code is
     * reported at most once, and logs even when no key matched. A result goes out only for a found
     * key, and failure maps to DeviceUnsupported.
     */
    public final void handlePushConfirm(int cmd, boolean success) {
        if (pendingCommands == null || pendingCommands.size() == 0) {
            return;
        }

        // For example, cmd 10 gives "0A" and 255 gives "FF". This must match the key format used
        // in sendSettingCommand or the lookup misses.
        String cmdKey = String.format("%02X", cmd);
        String key = pendingCommands.remove(cmdKey);
        final String message = "#PushConfirm.Cmd=" + cmdKey + "; Key=" + key + "; State=" + success;
        writeLog(newInfoLog(deviceAddress, message, EventType.Warning_Message, null, true));
        if (key != null) {
            onPushResult(deviceAddress, key, success, success ? GattEventInfo.Success : GattEventInfo.DeviceUnsupported);
        }
    }

    @Override
    public void onGattEvent(BluetoothGatt gatt, int status, int newState) {

    }

    @Override
    public String getAddress() {
        return null;
    }

    @Override
    public void onStatusMessage(String connectStatus) {

    }

    @Override
    public void initialize(Context context, Handler handler, ConnectionCallback callback) {
        super.initialize(context, handler, callback);
    }

    @Override
    public void handleMessage(Message msg) {
        // not used
    }

    public final void handleConnectionState(ConnectionState connectionState) {
        // Only these four states are forwarded, converted by numeric code into the gatt2
        // connection state. Any other state is ignored.
        if (ConnectionState.ConnectSuccess == connectionState ||
                ConnectionState.Disconnect == connectionState ||
                ConnectionState.ConnectFailure == connectionState ||
                ConnectionState.Connecting == connectionState) {
            updateConnectionState(com.brirotro.sdk.gatt2.ConnectionState.fromCode(connectionState.getCode()));
        }
    }

    public final void handleAction(DeviceAction action) {
        if (action == null) {
            writeLog(newInfoLog(deviceAddress, "failed to handle msg action,is null.", EventType.Warning_Message, null, true));
            return;
        }
        // Reads a single characteristic given by its 16-bit UUID string. Its ReadDone in
        // onStateChanged advances the queue.
        if (action == DeviceAction.READ_DEVICE_INFO) {
            List<String> list = new ArrayList<>();
            list.add("2A23");
            readCharacteristics(list);
        } else if (action == DeviceAction.ENABLE_CHARACTERISTIC) {
            enableCharacteristics(null, gattProfile.getNotifiableCharacteristics());
        } else if (action == DeviceAction.WAITING_FOR_DISCONNECT) {
            // The session is reported as connected only once the read and enable steps have
            // finished and the waiting step is reached.
            handleConnectionState(ConnectionState.ConnectSuccess);
        } else {
            String msg = "failed to handle msg action,undefined=" + action;
            writeLog(newInfoLog(deviceAddress, msg, EventType.Warning_Message, null, true));
        }
    }

    @Override
    public void sendSettingCommand(PushMessage config) {
        if (config == null) {
            String msg = "failed to send setting cmd,no data.";
            writeLog(newInfoLog(deviceAddress, msg, EventType.Warning_Message, null, true));
            return;
        }
        // Before the waiting step, the push is refused at once with ManagerStateError and nothing
        // is recorded.
        if (currentAction != DeviceAction.WAITING_FOR_DISCONNECT) {
            String msg = "failed to send setting cmd,state error." + this.currentAction;
            writeLog(newInfoLog(deviceAddress, msg, EventType.Warning_Message, null, true));
            onPushResult(deviceAddress, config.getMsgKey(), false, GattEventInfo.ManagerStateError);
            return;
        }
        String cmdKey = String.format("%02X", config.getCmd());
        // The entry is recorded before dispatch so that an immediate handlePushConfirm call below
        // can find and remove it.
        pendingCommands.put(cmdKey, config.getMsgKey());
        // Enable and disable commands are never written as data. If the notification state already
        // matches, the push is confirmed at once; otherwise the toggle is started and confirmation
        // comes from EnableDone or DisableDone in onStateChanged.
        if (config.getCmd() == GattOperationType.DisableCharacteristic.getCode()) {
            if (!notifyEnabled) {
                handlePushConfirm(config.getCmd(), true);
            } else {
                disableCharacteristics(null, gattProfile.getNotifiableCharacteristics());
            }
        } else if (config.getCmd() == GattOperationType.EnableCharacteristic.getCode()) {
            if (notifyEnabled) {
                handlePushConfirm(config.getCmd(), true);
            } else {
                enableCharacteristics(null, gattProfile.getNotifiableCharacteristics());
            }
        } else {
            // If the data is empty, writeCommand returns without writing, and the entry stays in
            // pendingCommands.
            writeCommand(config.getCmd(), config.getData(), config.getMsgKey());
        }
    }

    @Override
    public void onStateChanged(GattOperationType operationType, UUID service, UUID characteristic) {
        // Advances only while the read step is current, but deviceInfo is delivered on every
        // completed read.
        if (GattOperationType.ReadDone == operationType) {
            if (currentAction == DeviceAction.READ_DEVICE_INFO) {
                handleAction(nextAction());
            }
            deliverData(deviceInfo);
        } else if (GattOperationType.EnableDone == operationType) {
            // The flag is set before advancing. When advancing reaches the waiting step, the next
            // check also runs in the same callback, but handlePushConfirm then returns at once
            // because no push could have been recorded yet.
            this.notifyEnabled = true;
            if (currentAction == DeviceAction.ENABLE_CHARACTERISTIC) {
                handleAction(nextAction());
            }
            if (currentAction == DeviceAction.WAITING_FOR_DISCONNECT) {
                handlePushConfirm(GattOperationType.EnableCharacteristic.getCode(), true);
            }
        } else if (GattOperationType.DisableDone == operationType) {
            this.notifyEnabled = false;
            if (currentAction == DeviceAction.WAITING_FOR_DISCONNECT) {
                handlePushConfirm(GattOperationType.DisableCharacteristic.getCode(), true);
            }
        }
    }

    @Override
    public void onConnected(DeviceConnection connection, GattServices params, int count) {
        super.onConnected(connection, params, count);
        // All per-connection state is reset here, so nothing pending or queued survives a
        // reconnect.
        this.deviceInfo = (BTDeviceInfo) connection.getConnectParams();
        this.notifyEnabled = false;
        this.pendingCommands = new ConcurrentSkipListMap<>();
        this.actionQueue = createCommandQueue();
        // The first item is taken and run directly; later steps come from nextAction.
        this.currentItem = actionQueue.remove();
        currentAction = currentItem.getAction();
        handleAction(currentAction);
    }

    @Override
    public void onCommandQueue(DisconnectReason reason) {
        super.onCommandQueue(reason);
    }

    @Override
    public void onSettingRead(GattOperationType operationType, GattMessage message) {

    }

    @Override
    public void onResponse(UUID service, UUID characteristic, byte[] data) {
        // Data is delivered only when the packet yields a non-null payload.
        BpmPacket packet = new BpmPacket(data);
        if (packet.getData() != null) {
            deliverData(packet.getData());
        }
    }

    @Override
    public void onDataProcessed(UUID service, UUID characteristic, byte[] data, GattPacket packet) {
        // Success is reported only on the last frame, for example frame index 3 of frame count 3.
        // Earlier frames of the same push report nothing.
        if (packet != null && packet.hasMsgKey() && packet.getFrameCount() == packet.getFrameIndex()) {
            onPushResult(deviceAddress, packet.getMsgKey(), true, GattEventInfo.Success);
        }

        runTasks();

        // For these actions the next action is not run inline; DelayedTask runs it on the handler
        // one second later.
        if (currentAction == DeviceAction.GET_HISTORY_DATA || currentAction == DeviceAction.SYNC_STATUS || currentAction == DeviceAction.WRITE_UTC_TIME) {
            // Trigger the next action.
            handler.postDelayed(new DelayedTask(this), 1000L);
        }
    }

    @Override
    public void onDataReceived(UUID service, UUID characteristic, byte[] data) {
        // Only notifications from the notify service pass. A null characteristic or the ignored
        // characteristic is dropped, though runTasks still runs.
        if (GattUuids.NOTIFY_SERVICE_UUID.equals(service) && characteristic != null && !characteristic.equals(GattUuids.IGNORED_CHARACTERISTIC_UUID)) {
            handleNotification(service, characteristic, data);
        }

        runTasks();
    }

    // Actions run in this order after connecting.
    public final Queue<ActionItem> createCommandQueue() {
        // A FIFO queue, so actions run in insertion order.
        Queue<ActionItem> queue = new LinkedList<>();
        queue.add(new ActionItem(DeviceAction.READ_DEVICE_INFO));
        queue.add(new ActionItem(DeviceAction.ENABLE_CHARACTERISTIC));
        queue.add(new ActionItem(DeviceAction.WAITING_FOR_DISCONNECT));
        return queue;
    }

    @Override
    public boolean acceptsCommand(int command) {
        // Every command code is accepted.
        return true;
    }

    @Override
    public boolean acceptsData(UUID characteristic, int writeType, byte[] data) {
        // Every write is accepted, whatever its characteristic, type or payload.
        return true;
    }

    public final void writeCommand(int command, byte[] data, String messageKey) {
        // Empty data is dropped with no log and no push result, unlike writeCommandData, which
        // logs the same case.
        if (data == null || data.length == 0) {
            return;
        }
        writeCommandData(command, data, GattUuids.WRITE_SERVICE_UUID, GattUuids.WRITE_CHARACTERISTIC_UUID, messageKey);
    }


    @SuppressLint("InlinedApi")
    public final synchronized void writeCommandData(int command, byte[] data, UUID service, UUID characteristic, String messageKey) {
        if (data == null || data.length == 0) {
            writeLog(newInfoLog(deviceAddress, "#OnCommandWrite.Failed = No Data!", EventType.Warning_Message, null, true));
        } else {
            // Queued as a write without response, then runTasks is called to process the queue.
            enqueueWrite(data, service, characteristic, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, command, messageKey);
            runTasks();
        }
    }
}
