/*
 * Maps BaseGattHandler's callbacks onto abstract session hooks: each overridden handler method
 * forwards to one on* or accepts* method, so a concrete session implements only those hooks.
 * dispatchAction runs queued GATT operations on Android's BluetoothGatt and ends a task in the
 * task manager whenever it cannot start. nextAction walks the action queue.
 * parseCharacteristicValue fills deviceInfo from Device Information reads.
 */
package com.brirotro.sdk.session;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.brirotro.sdk.codec.ByteConversions;
import com.brirotro.sdk.codec.DeviceLookup;
import com.brirotro.sdk.gatt2.BaseGattHandler;
import com.brirotro.sdk.gatt2.GattServices;
import com.brirotro.sdk.gatt2.DeviceConnection;
import com.brirotro.sdk.gatt2.DisconnectReason;
import com.brirotro.sdk.gatt2.GattMessage;
import com.brirotro.sdk.gatt2.GattOperationType;
import com.brirotro.sdk.gatt2.GattPacket;
import com.brirotro.sdk.log4.EventType;
import com.brirotro.sdk.push.PushMessage;
import com.pridevan.plugin.ble.data.BTDeviceInfo;

import java.util.Queue;
import java.util.UUID;

/**
 * A GATT worker that runs a queue of actions after connecting (read the device information,
 * enable notifications, device commands), then waits for settings to push. The GATT events of the
 * connection reach the session's hooks below; GattHandlerFactory creates a session by its address
 * once it is registered for a device type and service.
 */
public abstract class BaseDeviceSession extends BaseGattHandler {

    /**
     * Filled by parseCharacteristicValue; reads are ignored while it is null.
     */
    public BTDeviceInfo deviceInfo;
    /**
     * May be null; nextAction treats a null queue as empty.
     */
    public Queue<ActionItem> actionQueue;
    /**
     * Only nextAction sets this field and currentAction, always together from the same item.
     */
    public ActionItem currentItem;
    public DeviceAction currentAction;
    public boolean notifyEnabled;

    public BaseDeviceSession(String address) {
        super(address);
    }

    public abstract void onGattEvent(BluetoothGatt gatt, int status, int newState);

    public abstract void sendSettingCommand(PushMessage message);

    public abstract void onSettingRead(GattOperationType operationType, GattMessage message);

    public abstract void onStateChanged(GattOperationType operationType, UUID service, UUID characteristic);

    /** A finished characteristic read, or a notification handed on by handleNotification. */
    public abstract void onResponse(UUID service, UUID characteristic, byte[] data);

    public abstract void onDataProcessed(UUID service, UUID characteristic, byte[] data, GattPacket packet);

    /** A notification from the device. */
    public abstract void onDataReceived(UUID service, UUID characteristic, byte[] data);

    public abstract boolean acceptsCommand(int command);

    public abstract boolean acceptsData(UUID characteristic, int writeType, byte[] data);

    /** The label of the session's write messages. */
    public abstract String getAddress();

    public abstract void onStatusMessage(String message);

    /**
     * The three hooks with a default body call the super method. Calling the overridden
     * markDisconnected, notifyResult or handleResult here instead would forward straight back to
     * the hook and loop.
     */
    public void onStatusCode(int status) {
        super.markDisconnected(status);
    }

    public void onConnected(DeviceConnection connection, GattServices params, int count) {
        super.notifyResult(connection, params, count);
    }

    public void onCommandQueue(DisconnectReason reason) {
        super.handleResult(reason);
    }

    /** Takes the next action off the queue; null, and the current action kept, when it is empty. */
    public DeviceAction nextAction() {
        // A null queue and an empty queue both give null.
        ActionItem item = actionQueue == null ? null : actionQueue.poll();
        if (item == null) {
            return null;
        }
        // If the queue holds an item with WRITE_UTC_TIME, both fields switch to it. If the queue
        // is empty, the previous action stays current.
        currentItem = item;
        currentAction = item.getAction();
        return currentAction;
    }

    public void handleNotification(UUID service, UUID characteristic, byte[] data) {
        onResponse(service, characteristic, data);
    }

    /** Keeps a Device Information value (serial, firmware, hardware, software) on the device info. */
    public void parseCharacteristicValue(UUID service, UUID characteristic, byte[] data) {
        // When any of these is null, nothing is stored.
        if (deviceInfo == null || characteristic == null || data == null) {
            return;
        }
        String value = ByteConversions.decodeUtf8(data);
        String id = DeviceLookup.shortUuid(characteristic);
        // These are the Bluetooth SIG Device Information ids: 2A25 is the serial number, 2A26 the
        // firmware revision, 2A27 the hardware revision and 2A28 the software revision. Any other
        // id is ignored.
        if ("2A25".equals(id)) {
            deviceInfo.setDeviceSn(value);
        } else if ("2A26".equals(id)) {
            deviceInfo.setFirmwareVersion(value);
        } else if ("2A27".equals(id)) {
            deviceInfo.setHardwareVersion(value);
        } else if ("2A28".equals(id)) {
            deviceInfo.setSoftwareVersion(value);
        }
    }

    @Override
    public void handleMtuChanged(BluetoothGatt gatt, int status, int newState) {
        // MTU changes reach the session through the same onGattEvent hook, with their status and
        // new state.
        onGattEvent(gatt, status, newState);
    }

    @Override
    public void processPacket(PushMessage packet) {
        sendSettingCommand(packet);
    }

    /**
     * Runs the queued GATT operation that the task manager hands over. An operation that cannot
     * start ends at once, so the queue goes on; a done marker ends its batch and reports it.
     */
    @Override
    public void dispatchAction(GattOperationType action, GattMessage message) {
        // The message's own BluetoothGatt is used when it carries one; otherwise the session's
        // gatt field is used.
        BluetoothGatt target = message.getGatt() != null ? message.getGatt() : gatt;
        BluetoothGattCharacteristic characteristic = message.getCharacteristic();
        boolean started = false;
        try {
            // A write ignores the message's characteristic. It looks the characteristic up on the
            // target by the packet's service and characteristic UUIDs. If either is missing there,
            // nothing is written and started stays false.
            if (action == GattOperationType.WriteCharacteristic && target != null) {
                GattPacket packet = message.getDataPacket();
                BluetoothGattService service = target.getService(packet.service);
                characteristic = service == null ? null : service.getCharacteristic(packet.getCharacteristic());
                if (characteristic != null) {
                    // The write type and value must be set before writeCharacteristic, because the
                    // write sends what the characteristic holds at that moment.
                    characteristic.setWriteType(packet.getWriteMode());
                    characteristic.setValue(packet.getData());
                    started = target.writeCharacteristic(characteristic);
                }
            } else if (action == GattOperationType.ReadCharacteristic && target != null && characteristic != null) {
                started = target.readCharacteristic(characteristic);
            } else if ((action == GattOperationType.EnableCharacteristic || action == GattOperationType.DisableCharacteristic)
                    && target != null && characteristic != null) {
                boolean enable = action == GattOperationType.EnableCharacteristic;
                target.setCharacteristicNotification(characteristic, enable);
                // The Client Characteristic Configuration descriptor is what the device reads.
                // Without it, setCharacteristicNotification alone leaves started false, and the
                // task ends at once.
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(GattServices.CONFIG_DESCRIPTOR_UUID);
                if (descriptor != null) {
                    // Enabling a characteristic whose properties include the indicate bit, 0x20,
                    // writes the indication value. One with only notify, 0x10, writes the
                    // notification value. Disabling always writes the disable value.
                    boolean indicate = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
                    descriptor.setValue(!enable ? BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                            : indicate ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    started = target.writeDescriptor(descriptor);
                }
            } else if (action == GattOperationType.RequestMtu && target != null) {
                started = target.requestMtu(message.getMtuValue());
            } else if (action == GattOperationType.ReadRssi && target != null) {
                started = target.readRemoteRssi();
            } else if (action == GattOperationType.EnableDone || action == GattOperationType.DisableDone
                    || action == GattOperationType.ReadDone) {
                // A done marker starts no GATT call. It completes its task, updates the
                // characteristic state, and sets started to true so the check below does not
                // complete it a second time.
                taskManager.complete(message);
                updateCharacteristicState(action, message.getServiceUuid(), message.getCharacteristicUuid());
                started = true;
            }
        } catch (RuntimeException e) {
            // A runtime exception is logged as a warning. started stays false, so the task is
            // still completed below.
            writeLog(newInfoLog(deviceAddress, "failed to run " + action + " >> " + e, EventType.Warning_Message, null, true));
        }
        // This also ends operations whose target or characteristic is null, and any action type
        // not handled above.
        if (!started) {
            taskManager.complete(message);
        }
        // The hook hears of every action, whether it started, failed or was a done marker.
        onSettingRead(action, message);
    }

    @Override
    public void sendAction(GattOperationType action, UUID service, UUID characteristic) {
        onStateChanged(action, service, characteristic);
    }

    @Override
    public void notifyResult(DeviceConnection entry, GattServices params, int newState) {
        onConnected(entry, params, newState);
    }

    @Override
    public void handleResult(DisconnectReason result) {
        onCommandQueue(result);
    }

    @Override
    public void markDisconnected(int status) {
        onStatusCode(status);
    }

    @Override
    public void deliverNotification(UUID service, UUID characteristic, byte[] data) {
        onDataReceived(service, characteristic, data);
    }

    @Override
    public void deliverWriteResult(UUID service, UUID characteristic, byte[] data, GattPacket callback) {
        onDataProcessed(service, characteristic, data, callback);
    }

    @Override
    public void writeCharacteristicNoResponse(UUID service, UUID characteristic, byte[] data) {
        // A no-response write is routed through handleNotification to onResponse, the same hook
        // that a finished read reaches.
        handleNotification(service, characteristic, data);
    }

    @Override
    public void completeRead(UUID service, UUID characteristic, byte[] value) {
        onResponse(service, characteristic, value);
    }

    @Override
    public boolean checkFlag(int status) {
        return acceptsCommand(status);
    }

    @Override
    public boolean acceptsValue(UUID characteristic, int flag, byte[] value) {
        return acceptsData(characteristic, flag, value);
    }

    @Override
    public void handleStatusMessage(String message) {
        onStatusMessage(message);
    }

    @Override
    public String getDeviceAddress() {
        return deviceAddress;
    }

    @Override
    public String getMessageLabel() {
        // The message label comes from the subclass's getAddress, whereas getDeviceAddress returns
        // the deviceAddress field.
        return getAddress();
    }
}
