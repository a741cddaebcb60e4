/*
 * Abstract GATT handler that turns Android Bluetooth GATT callbacks into steps on a GattManager
 * task queue and forwards the results to a DeviceConnection and to subclass hooks. The required
 * order is: construct it with an address, call initialize to create the queue, then call
 * notifyResult to supply the BluetoothGatt, the discovered GattServices and the connection. Until
 * then, the null-checked queue accessors return false or null. Read, enable, disable and MTU
 * requests enqueue one GattMessage per characteristic, add a closing Done marker for the batch
 * kinds, and call drain. The read, write and notification handlers call their subclass hooks from
 * finally, so those hooks run even when parsing throws.
 */
package com.brirotro.sdk.gatt2;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.os.Handler;

import com.brirotro.sdk.bluetooth3.GattEventInfo;
import com.brirotro.sdk.codec.ByteConversions;
import com.brirotro.sdk.codec.DeviceLookup;
import com.brirotro.sdk.log4.DebugLog;
import com.brirotro.sdk.log4.EventType;
import com.brirotro.sdk.log4.LogInfo;
import com.brirotro.sdk.log4.ReportCentre;

import java.util.List;
import java.util.Queue;
import java.util.UUID;

/**
 * 负责 Gatt 回调的解析，调用 TaskManager;
 * 包含一些可复用子类的方法
 */
@SuppressLint({"DefaultLocale", "NewApi"})
public abstract class BaseGattHandler extends GattHandler implements ConnectionListener {

    // Set only by initialize; getContext returns null before that call.
    public Context context;
    // The handler given to initialize, which is also passed to the GattManager it creates.
    public Handler handler;
    public ConnectionCallback listener;

    // Set by notifyResult; every forwarding method below checks it for null and skips the event
    // when it is missing (deliverData logs instead).
    public DeviceConnection deviceCallback;
    // Created in initialize and null before then. runTasks, getTaskQueue, currentTask, peekTask
    // and flushQueue guard against that, while requestMtu, the read/enable/disable paths and the
    // callbacks use it directly.
    public GattManager taskManager;
    public String deviceAddress;
    // Cleared by initialize, handleResult and markDisconnected; nothing shown here sets it to
    // true.
    public boolean isConnecting;
    // Taken from the DeviceConnection in notifyResult; every queued GattMessage is built around
    // it, and handleCharacteristicChanged compares incoming callbacks against it.
    public BluetoothGatt gatt;
    // Built with this handler at construction and handed to the GattManager in initialize, so
    // queue events come back to this object.
    public GattCallback gattCallback = new GattEventDispatcher(this);
    // Becomes ConnectGatt in notifyResult and Disconnected in handleResult or markDisconnected.
    public ConnectionState connectionState;
    // Holds the last bulk operation started or the last Done marker accepted;
    // updateCharacteristicState compares Done markers against it.
    public GattOperationType currentOperation;
    // The discovered services from notifyResult; read, enable and disable refuse to run while it
    // is null.
    public GattServices gattProfile;

    // Only records the address; initialize and notifyResult must follow before any queue or GATT
    // work is possible.
    public BaseGattHandler(String deviceAddress) {
        this.deviceAddress = deviceAddress;

    }

    // Only cancels the connection's timeout; connectionState and isConnecting stay as they are,
    // unlike in handleResult and markDisconnected.
    public void notifyDisconnect() {
        if (deviceCallback != null) {
            deviceCallback.cancelTimeout();
        }
    }

    // Returns false when initialize has not yet created the queue; otherwise starts it and returns
    // true.
    public boolean runTasks() {
        if (this.taskManager == null) {
            return false;
        }
        this.taskManager.start();
        return true;
    }

    public Queue<GattMessage> getTaskQueue() {
        return this.taskManager == null ? null : this.taskManager.getQueue();
    }

    public Context getContext() {
        return this.context;
    }

    public final GattMessage currentTask() {
        return this.taskManager != null ? this.taskManager.current() : null;
    }

    // Synchronized on this handler; remove is passed straight to GattManager.peek, and null comes
    // back before initialize.
    public synchronized GattMessage peekTask(boolean remove) {
        if (this.taskManager == null) {
            return null;
        }
        return this.taskManager.peek(remove);
    }

    public Handler getHandler() {
        return this.handler;
    }

    // Makes the same drain call that the request methods make after enqueueing, and does nothing
    // before initialize.
    public void flushQueue() {
        if (this.taskManager != null) {
            this.taskManager.drain();
        }
    }

    public boolean isConnecting() {
        return this.isConnecting;
    }

    // Both disconnect hooks reset the same two fields, whatever the reason or status.
    @Override
    public void handleResult(DisconnectReason reason) {
        connectionState = ConnectionState.Disconnected;
        isConnecting = false;
    }

    @Override
    public void markDisconnected(int status) {
        this.connectionState = ConnectionState.Disconnected;
        this.isConnecting = false;
    }

    // Returns false without queueing when no gatt is attached yet or when mtu is 20 or less; for
    // example requestMtu(20) is refused, while requestMtu(185) queues a RequestMtu task and
    // drains.
    public boolean requestMtu(int mtu) {
        if (gatt != null && mtu > 20) {
            // The current task is used only in the log text; "null" is logged when no task is
            // current.
            GattMessage task = this.taskManager.current();
            String detail = task != null ? task.toDebugString() : "null";
            String log = "try to request MTU:" + mtu + "; obj="
                    + DeviceLookup.gattToString(gatt) + "; task=" + detail;
            writeLog(newInfoLog(deviceAddress, log, EventType.Gatt_Message, null, true));
            GattMessage message = new GattMessage(gatt);
            message.setAction(GattOperationType.RequestMtu);
            message.setMtuValue(mtu);
            taskManager.enqueue(message);
            taskManager.drain();
            return true;
        }
        return false;
    }

    @Override
    public void notifyResult(DeviceConnection deviceCallback, GattServices services, int reconnectCount) {
        this.connectionState = ConnectionState.ConnectGatt;
        this.gatt = deviceCallback.getGatt();
        this.deviceCallback = deviceCallback;
        this.gattProfile = services;
        this.gatt = deviceCallback.getGatt();
    }

    @Override
    public void initialize(Context context, Handler handler, ConnectionCallback listener) {
        this.isConnecting = false;
        this.context = context;
        this.handler = handler;
        this.listener = listener;
        this.taskManager = new GattManager(deviceAddress, handler, gattCallback);
    }

    // Handles a characteristic notification: logs it, reports non-empty data through ReportCentre
    // when acceptsValue allows, and always passes the raw parts to deliverNotification.
    public void handleCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic object) {
        byte[] value = null;
        UUID service = null;
        UUID characteristic = null;
        try {
            value = object.getValue();
            characteristic = object.getUuid();
            service = object.getService().getUuid();
            // A null or empty value skips both the debug log and the report and writes only a
            // failure log.
            if (value != null && value.length != 0) {
                String data = ByteConversions.bytesToHexDashed(value);
                String log = "onChanged=" + data + "; length=" + value.length + "; from="
                        + DeviceLookup.shortUuid(characteristic);

                DebugLog.log(this, log, 3);
                // When the notification arrives on a BluetoothGatt other than the stored one, the
                // reported text becomes that gatt's description followed by the dashed hex in
                // braces.
                if (gatt != null && this.gatt != null && !this.gatt.equals(gatt)) {
                    StringBuilder buffer = new StringBuilder();
                    buffer.append(DeviceLookup.gattToString(gatt)).append("{").append(data).append("}");
                    data = buffer.toString();
                }
                // The data is reported only when acceptsValue returns true. The debug log above
                // is written either way.
                if (acceptsValue(characteristic, 0, value)) {
                    ReportCentre.getInstance().postMessage(deviceAddress, EventType.Receive_Data, true, data,
                            DeviceLookup.shortUuid(characteristic));
                }
            } else {
                String log = "failed to get characteristic data....";
                writeLog(newInfoLog(deviceAddress, log, EventType.Gatt_Message, null, true));
            }
        } catch (Exception e) {
            e.printStackTrace();
            String log = "failed to get characteristic data,has exception >> " + e.toString();
            writeLog(newInfoLog(deviceAddress, log, EventType.Gatt_Message, null, true));
        } finally {
            // Runs on every path, including empty values and exceptions, so the hook may receive
            // null service, characteristic or value.
            deliverNotification(service,characteristic,value);
        }
    }

    // Queues reads for the named characteristics, or for all of them when no names are given,
    // followed by a ReadDone marker; it logs and returns false when nothing can be queued.
    public boolean readCharacteristics(List<String> properties) {
        boolean status = false;
        LogInfo logResult = null;
        BluetoothGattCharacteristic characteristic = null;
        if (this.gattProfile != null && this.gattProfile.hasReadableCharacteristics()) {
            this.currentOperation = GattOperationType.ReadCharacteristic;
            // A null or empty name list means every characteristic in the profile is read.
            if (properties == null || properties.size() == 0) {
                for (BluetoothGattCharacteristic item : this.gattProfile.allCharacteristics) {
                    characteristic = item;
                    GattMessage message = new GattMessage(gatt);
                    message.setCharacteristic(characteristic);
                    message.setAction(GattOperationType.ReadCharacteristic);
                    taskManager.enqueue(message);
                }
                // The closing ReadDone marker carries the last characteristic enqueued.
                GattMessage message = new GattMessage(gatt);
                message.setAction(GattOperationType.ReadDone);
                message.setCharacteristic(characteristic);
                taskManager.enqueue(message);
                taskManager.drain();
                status = true;
            } else {
                int counter = 0;
                characteristic = null;
                for (String name : properties) {
                    // Names that findCharacteristicByName cannot resolve are skipped, and counter
                    // counts only the names that resolve; a list with no match enqueues nothing
                    // and returns false.
                    characteristic = DeviceUtils.findCharacteristicByName(name, this.gattProfile.allCharacteristics);
                    if (characteristic != null) {
                        counter++;
                        GattMessage message = new GattMessage(gatt);
                        message.setCharacteristic(characteristic);
                        message.setAction(GattOperationType.ReadCharacteristic);
                        taskManager.enqueue(message);
                    }
                }
                if (counter > 0) {
                    GattMessage message = new GattMessage(gatt);
                    message.setAction(GattOperationType.ReadDone);
                    // The marker carries the result of the last lookup, which is null when the
                    // final name did not resolve.
                    message.setCharacteristic(characteristic);
                    taskManager.enqueue(message);
                    taskManager.drain();
                }
                if (counter > 0) {
                    status = true;
                }
            }
            // Success returns early, so only failures reach writeLog.
            if (status) {
                return status;
            }
            String log = "failed to read characteristic:" + properties + "; does not exist,status=" + status;
            logResult = newInfoLog(deviceAddress, log, EventType.Warning_Message, null, true);
        } else {
            String log = "failed to read characteristic,unsupported...";
            logResult = newWarningLog(deviceAddress, log, EventType.Read_Character, null, false);
        }
        writeLog(logResult);
        return status;
    }

    // Same batch shape as readCharacteristics, but it queues EnableCharacteristic tasks and an
    // EnableDone marker. Synchronized with the disable path and with peekTask.
    public synchronized boolean enableCharacteristics(List<String> properties, Queue<BluetoothGattCharacteristic> items) {
        boolean status = false;
        if (this.gattProfile != null && this.gattProfile.hasNotifiableCharacteristics()) {
            // A null or empty items queue falls back to the profile's notifiable characteristics,
            // and named lookups search that same set.
            if (items == null || items.size() == 0) {
                items = this.gattProfile.notifiableCharacteristics;
            }
            this.currentOperation = GattOperationType.EnableCharacteristic;
            BluetoothGattCharacteristic characteristic2 = null;
            if (properties == null || properties.size() == 0) {
                for (BluetoothGattCharacteristic item : items) {
                    characteristic2 = item;
                    GattMessage message = new GattMessage(gatt);
                    message.setCharacteristic(characteristic2);
                    message.setAction(GattOperationType.EnableCharacteristic);
                    taskManager.enqueue(message);
                }
                GattMessage message = new GattMessage(gatt);
                message.setAction(GattOperationType.EnableDone);
                message.setCharacteristic(characteristic2);
                taskManager.enqueue(message);
                taskManager.drain();
                status = true;
            } else {
                int counter = 0;
                characteristic2 = null;
                for (String name : properties) {
                    // For example, with names [a, b] where only a resolves, one task is queued,
                    // counter is 1 and the EnableDone marker carries null.
                    characteristic2 = DeviceUtils.findCharacteristicByName(name, items);
                    if (characteristic2 != null) {
                        counter = counter + 1;
                        GattMessage message = new GattMessage(gatt);
                        message.setCharacteristic(characteristic2);
                        message.setAction(GattOperationType.EnableCharacteristic);
                        taskManager.enqueue(message);
                    }
                }
                if (counter > 0) {
                    GattMessage message = new GattMessage(gatt);
                    message.setAction(GattOperationType.EnableDone);
                    message.setCharacteristic(characteristic2);
                    taskManager.enqueue(message);
                    taskManager.drain();
                }
                if (counter > 0) {
                    status = true;
                }
            }
            if (!status) {
                String log = "failed to enable characteristic:" + properties + "; from{" + items + "}";
                writeLog(newInfoLog(deviceAddress, log, EventType.Warning_Message, null, true));
            }
        } else {
            String log = "failed to enable characteristic,unsupported...";
            writeLog(newWarningLog(deviceAddress, log, EventType.Enable_Character, null, false));
        }
        return status;
    }

    // Mirror of enableCharacteristics, using DisableCharacteristic tasks and a DisableDone marker,
    // and logging under Close_Character when unsupported.
    public synchronized boolean disableCharacteristics(List<String> properties, Queue<BluetoothGattCharacteristic> items) {
        boolean status = false;
        if (this.gattProfile != null && this.gattProfile.hasNotifiableCharacteristics()) {
            // The fallback to the profile's notifiable set is the same as in
            // enableCharacteristics.
            if (items == null || items.size() == 0) {
                items = this.gattProfile.notifiableCharacteristics;
            }
            this.currentOperation = GattOperationType.DisableCharacteristic;
            BluetoothGattCharacteristic characteristic2 = null;
            if (properties == null || properties.size() == 0) {
                for (BluetoothGattCharacteristic item : items) {
                    characteristic2 = item;
                    GattMessage message = new GattMessage(gatt);
                    message.setCharacteristic(characteristic2);
                    message.setAction(GattOperationType.DisableCharacteristic);
                    taskManager.enqueue(message);
                }
                GattMessage message = new GattMessage(gatt);
                message.setAction(GattOperationType.DisableDone);
                message.setCharacteristic(characteristic2);
                taskManager.enqueue(message);
                taskManager.drain();
                status = true;
            } else {
                int counter = 0;
                characteristic2 = null;
                for (String name : properties) {
                    characteristic2 = DeviceUtils.findCharacteristicByName(name, items);
                    if (characteristic2 != null) {
                        counter = counter + 1;
                        GattMessage message = new GattMessage(gatt);
                        message.setCharacteristic(characteristic2);
                        message.setAction(GattOperationType.DisableCharacteristic);
                        taskManager.enqueue(message);
                    }
                }
                if (counter > 0) {
                    GattMessage message = new GattMessage(gatt);
                    message.setAction(GattOperationType.DisableDone);
                    message.setCharacteristic(characteristic2);
                    taskManager.enqueue(message);
                    taskManager.drain();
                }
                if (counter > 0) {
                    status = true;
                }
            }

            if (!status) {
                String log = "failed to disable characteristic:" + properties + "; from{" + items + "}";
                writeLog(newInfoLog(deviceAddress, log, EventType.Warning_Message, null, true));
            }
        } else {
            String log = "failed to disable characteristic,unsupported...";
            writeLog(newWarningLog(deviceAddress, log, EventType.Close_Character, null, false));
        }
        return status;
    }

    // Completes and drains before logging; status is not checked.
    public void onReadRssi(BluetoothGatt gatt, int rssi, int status) {
        this.taskManager.complete(currentTask());
        this.taskManager.drain();
        // The log uses the address from the callback's gatt when present and falls back to the
        // stored address.
        String address = gatt != null && gatt.getDevice() != null
                ? gatt.getDevice().getAddress() : deviceAddress;
        String log = "rssi=" + rssi + "; obj=" + DeviceLookup.gattToString(gatt) + "; from[" + address + "]";
        writeLog(newInfoLog(address, log, EventType.Operating_Msg, null, true));
    }

    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        UUID service = null, id = null;
        byte[] value = null;
        try {
            // The task is completed before the value is parsed, so an exception below still
            // finishes it.
            GattMessage lastMessage = this.currentTask();
            this.taskManager.complete(lastMessage);
            value = characteristic.getValue();
            id = characteristic.getUuid();
            service = characteristic.getService().getUuid();
            String log = "";
            // For the device-information service, the log also shows the bytes decoded as UTF-8.
            if (service.equals(GattServices.DEVICE_INFO_SERVICE_UUID)) {
                StringBuilder buf = new StringBuilder();
                String hex = ByteConversions.bytesToHex(value);
                buf.append("onRead=").append(hex).append("; ");
                buf.append("len=").append(value.length).append("; ");
                buf.append("from=").append(DeviceLookup.shortUuid(service));
                buf.append("[").append(DeviceLookup.shortUuid(id)).append("]; ");
                buf.append("str=").append(ByteConversions.decodeUtf8(value));
                log = buf.toString();
            } else {
                StringBuilder buf = new StringBuilder();
                String hex = ByteConversions.bytesToHex(value);
                buf.append("onRead=").append(hex).append("; ");
                buf.append("len=").append(value.length).append("; ");
                buf.append("from=").append(DeviceLookup.shortUuid(service));
                buf.append("[").append(DeviceLookup.shortUuid(id)).append("]");
                log = buf.toString();
            }
            writeLog(newWarningLog(deviceAddress, log, EventType.Read_Character, null, true));
        } catch (Exception e) {
            e.printStackTrace();
            String log = "failed to read characteristic,excepetion >> " + e.toString() + " ; data=" + ByteConversions.bytesToHexDashed(value);
            writeLog(newWarningLog(deviceAddress, log, EventType.Read_Character, null, true));
        } finally {
            // Receives whatever fields were read before any exception, so any of them may be null.
            completeRead(service, id, value);
        }
    }

    /** Hands the value of a finished characteristic read to the device's handler. */
    public abstract void completeRead(UUID service, UUID characteristic, byte[] value);

    /** Whether a dropped connection may be retried after count attempts. */
    public boolean isReconnectAllowed(int count) {
        // Counts 0, 1 and 2 allow a retry; 3 and above do not, and negative counts also return
        // true.
        return count < 3;
    }

    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        // The task is completed and the queue drained before the new MTU is passed to
        // handleMtuChanged.
        this.taskManager.complete(currentTask());
        this.taskManager.drain();
        String log = "onMtuChanged >> " + mtu + "; status=" + status;
        writeLog(newInfoLog(deviceAddress, log, EventType.Warning_Message, null, true));
        // status is passed on unchecked, so handleMtuChanged also sees failed requests.
        this.handleMtuChanged(gatt, mtu, status);
    }

    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // The action of the task this descriptor write belongs to is read before complete is
        // called; Unknown is used when no task is current.
        GattOperationType prev = GattOperationType.Unknown;
        if (this.currentTask() != null) {
            prev = this.currentTask().getAction();
        }
        this.taskManager.complete(this.currentTask());
        try {
            UUID sid = descriptor.getCharacteristic().getService().getUuid();
            UUID cid = descriptor.getCharacteristic().getUuid();
            GattOperationType next = prev;
            String log = "characteristic=" + DeviceLookup.shortUuid(sid) + "[" + DeviceLookup.shortUuid(cid)
                    + "]; action=" + DeviceLookup.characteristicToString(next) + "; status=" + status;
            writeLog(newWarningLog(deviceAddress, log, EventType.Gatt_Message, null, true));
            // The captured action, such as EnableCharacteristic or EnableDone, decides what
            // updateCharacteristicState reports.
            updateCharacteristicState(next, sid, cid);
        } catch (Exception e) {
            String log = "on descriptor write has exception >>" + e.toString();
            writeLog(newWarningLog(deviceAddress, log, EventType.Program_Exception, null, true));
        } finally {
            // peekTask(false) looks at the next task without removing it.
            GattMessage next = this.peekTask(false);
            if (next != null && (GattOperationType.ReadCharacteristic != next.getAction() || GattOperationType.WriteCharacteristic != next.getAction())) {
                flushQueue();
            }
        }
    }

    // Sends a Done marker through sendAction only when it differs from currentOperation, which
    // then takes the marker's value. For example, after enableCharacteristics sets
    // EnableCharacteristic, the first EnableDone is logged and sent, and a repeated EnableDone is
    // dropped. Every other action is sent each time.
    public final void updateCharacteristicState(GattOperationType next, UUID service, UUID characteristic) {
        if (GattOperationType.EnableDone == next || GattOperationType.DisableDone == next || GattOperationType.ReadDone == next) {
            if (next == currentOperation) {

            } else {
                String log = "characteristic status change=" + next;
                writeLog(newWarningLog(deviceAddress, log, EventType.Callback_Msg, null, true));
                this.currentOperation = next;
                sendAction(next, service, characteristic);
            }
        } else {
            sendAction(next, service, characteristic);
        }
    }

    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        GattPacket pending = null;
        byte[] value = null;
        UUID cid = null;
        // stays null unless the whole callback was parsed
        UUID sid = null;
        GattMessage lastMessage = null;
        try {
            // The packet of the task being finished is captured before complete is called and is
            // passed to deliverWriteResult.
            lastMessage = this.currentTask();
            if (lastMessage != null) {
                pending = lastMessage.getDataPacket();
            }
            this.taskManager.complete(currentTask());
            value = characteristic.getValue();
            String log = "write success with status >> " + getDeviceAddress() + "; data=" + ByteConversions.bytesToHex(value);
            writeLog(newLogInfo(log, 3));
            cid = characteristic.getUuid();
            sid = characteristic.getService().getUuid();
        } catch (Exception e) {
            e.printStackTrace();
            String log = "faield to parse write characteristic callback,has exception >> " + e.toString();
            writeLog(newInfoLog(deviceAddress, log, EventType.Write_Response, null, true));
        } finally {
            // Runs on every path; after an exception sid is null, and cid, value or pending may
            // also be null.
            deliverWriteResult(sid, cid, value, pending);
        }
    }


    // Without a DeviceConnection the result is only logged, not delivered.
    public void deliverData(Object result) {
        if (this.deviceCallback != null) {
            deviceCallback.invokeCallback(result);
        } else {
            String log = "failed to invoked callbackDeviceData,undefined" + result;
            writeLog(newInfoLog(deviceAddress, log, EventType.Warning_Message, null, true));
        }
    }

    // Asks the connection to cancel with the given reason; nothing happens before notifyResult.
    public void dispatchEvent(DisconnectReason reason) {
        if (deviceCallback != null) {
            deviceCallback.cancelConnection(reason);
        }
    }

    // Forwards the stored address with the new state; the local connectionState field is not
    // changed here.
    public void updateConnectionState(ConnectionState status) {
        if (deviceCallback != null) {
            deviceCallback.updateState(deviceAddress, status);
        }
    }

    // The four push callbacks forward their arguments unchanged to the DeviceConnection and drop
    // the event when none is set.
    @Override
    public void onPushProgress(String device, String messageKey, int progress) {
        if (deviceCallback != null) {
            deviceCallback.onPushProgress(device, messageKey, progress);
        }
    }

    @Override
    public void onPushStatusChanged(String device, String messageKey, int status, int errorCode) {
        if (deviceCallback != null) {
            deviceCallback.onPushStatusChanged(device, messageKey, status, errorCode);
        }
    }

    @Override
    public void onPushResponse(String device, String messageKey, Object response) {
        if (deviceCallback != null) {
            deviceCallback.onPushResponse(device, messageKey, response);
        }
    }

    @Override
    public void onPushResult(String device, String messageKey, boolean success, GattEventInfo eventInfo) {
        if (deviceCallback != null) {
            deviceCallback.onPushResult(device, messageKey, success, eventInfo);
        }
    }

    // Each chunk from splitChunks becomes its own WriteCharacteristic task sharing service,
    // characteristic, write type, cmd label and message key. Frame indexes run from 1 to the chunk
    // total, so three chunks get indexes 1, 2 and 3 with count 3. Tasks are only enqueued; this
    // method neither starts nor drains the queue.
    public void enqueueChunkedWrite(byte[] data, UUID service, UUID characteristic, int type, int label, String messageKey) {
        List<byte[]> chunks = ByteConversions.splitChunks(data, 20);
        // Nothing is queued when splitting yields no chunks.
        if (chunks == null || chunks.size() == 0) {
            return;
        }
        int counter = 0;
        int total = chunks.size();
        for (byte[] chunk : chunks) {
            counter = counter + 1;
            GattPacket packet = new GattPacket();
            packet.setCmd(label);
            packet.setData(chunk);
            packet.setService(service);
            packet.setCharacteristic(characteristic);
            packet.setWriteMode(type);
            packet.setMsgKey(messageKey);
            packet.setFrameCount(total);
            packet.setFrameIndex(counter);
            GattMessage gattMessage = new GattMessage(gatt, packet);
            gattMessage.setAction(GattOperationType.WriteCharacteristic);
            // getMessageLabel sets the message label; the label parameter goes into the packet's
            // cmd instead.
            gattMessage.setLabel(getMessageLabel());
            // The ready flag comes from acceptsValue for each chunk, evaluated at enqueue time.
            gattMessage.setReady(acceptsValue(characteristic,type,chunk));
            taskManager.enqueue(gattMessage);
        }
    }

    // Single-frame form: the whole array goes into one packet as frame 1 of 1, whatever its
    // length. Null or empty data is ignored, and like the chunked form it only enqueues.
    public void enqueueWrite(byte[] data, UUID service, UUID characteristic, int type, int label, String messageKey) {
        if (data == null || data.length == 0) {
            return;
        }
        GattPacket packet = new GattPacket();
        packet.setCmd(label);
        packet.setService(service);
        packet.setCharacteristic(characteristic);
        packet.setWriteMode(type);
        packet.setMsgKey(messageKey);
        packet.setData(data);
        packet.setFrameIndex(1);
        packet.setFrameCount(1);
        GattMessage gattMessage = new GattMessage(gatt, packet);
        gattMessage.setAction(GattOperationType.WriteCharacteristic);
        gattMessage.setLabel(getMessageLabel());
        gattMessage.setReady(acceptsValue(characteristic,type,data));
        taskManager.enqueue(gattMessage);
    }

}
