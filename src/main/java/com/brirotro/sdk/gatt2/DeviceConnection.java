/*
 * Runs one device's GATT connection on its own handler thread, which the constructor starts, and
 * resolves the BluetoothDevice by trying connected, then bonded, then remote lookup. connect and
 * connectWithService use the inherited factory to build a worker for the device's services and
 * type, initialize it on the worker handler and hand it the services and retry count. Every state
 * change goes through updateState, which can hide a Disconnected while a retry is still allowed.
 * handleGattState then either schedules a reconnect or reports a final disconnect. Retries at
 * count 0 go straight to the manager; later ones are posted with a delay as reconnectTask. Push
 * messages reach the worker only in ConnectSuccess, and push callbacks are relayed to the last
 * listener given.
 */
package com.brirotro.sdk.gatt2;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import com.brirotro.sdk.bluetooth3.DeviceType;
import com.brirotro.sdk.bluetooth3.GattEventInfo;
import com.brirotro.sdk.codec.DeviceLookup;
import com.brirotro.sdk.log4.EventType;
import com.brirotro.sdk.log4.LogInfo;
import com.brirotro.sdk.push.PushMessage;

public final class DeviceConnection extends GattHandlerFactory implements ConnectionListener, ConnectionCallback {
    /**
     * Upper-cased with colons kept; used in logs, manager calls and the thread name.
     */
    public String deviceAddress;
    public Context context;
    /**
     * One thread per connection, started in the constructor and quit by clearWorker; workerHandler
     * and both tasks run on it.
     */
    public HandlerThread handlerThread;
    public ConnectParams connectParams;
    public Handler workerHandler;
    /**
     * Set by connect and scheduleReconnect; receives state changes, callback data and the final
     * disconnect event.
     */
    public GattListener stateCallback;

    public boolean refreshFlag;
    /**
     * Null until handleGattState stores the gatt from a state callback; cancelConnection passes
     * this value to the manager.
     */
    public BluetoothGatt gatt;
    public BluetoothDevice bluetoothDevice;
    public BluetoothGattCallback gattCallback;

    public GattClientConfig config;
    /**
     * Starts as Unknown and is changed only by updateState.
     */
    public ConnectionState connectionState;
    public DisconnectReason disconnectReason;

    /**
     * Replaced on every non-null sendPushMessage call, so push callbacks go to the listener of the
     * latest message, even if that message was not delivered.
     */
    public ConnectionListener listener;
    /**
     * Rebuilt by each connect or connectWithService; null when no handler class matched, and
     * shouldReconnect, handleGattState and WorkerHandler all branch on it.
     */
    public BaseGattHandler worker;
    public ConnectMode connectMode;
    public GattServices serviceInfo;
    /**
     * Set only by disconnect and never cleared in this class, so after disconnect shouldReconnect
     * always returns false.
     */
    public boolean userCancelled;
    /**
     * Once true, cancelConnection skips its log and the manager disconnect; set by
     * cancelConnection and by handleGattState on Disconnected.
     */
    public boolean gattCancelled;
    /**
     * Zero means the next scheduleReconnect connects at once; each counted retry raises it, and
     * shouldReconnect limits it.
     */
    public int reconnectCount;


    /**
     * cancelTimeout and clearWorker remove any pending post of this task from workerHandler.
     */
    public Runnable timeoutTask = new DeviceTimeoutTask(this);
    /**
     * Posted by scheduleReconnect for every retry after the first, and removed again by
     * clearWorker.
     */
    public Runnable reconnectTask = new ReconnectTask(this);


    /**
     * These static wrappers let ReconnectTask read the count and write logs; each one delegates
     * straight to the instance field or method.
     */
    public static int readReconnectCount(DeviceConnection connection) {
        return connection.reconnectCount;
    }

    public static LogInfo buildLog(DeviceConnection connection, String deviceAddress, String message, EventType type,
            String extra, boolean success) {
        return connection.newWarningLog(deviceAddress, message, type, extra, success);
    }

    public static LogInfo buildLogEntry(DeviceConnection connection, String deviceAddress, String message, EventType type,
            String extra, boolean success) {
        return connection.newWarningLog(deviceAddress, message, type, extra, success);
    }

    public static ConnectMode readConnectMode(DeviceConnection connection) {
        return connection.connectMode;
    }

    public static void dispatchMessage(DeviceConnection connection, LogInfo logInfo) {
        connection.writeLog(logInfo);
    }

    public static void sendMessage(DeviceConnection connection, LogInfo logInfo) {
        connection.writeLog(logInfo);
    }

    /**
     * Delegates to shouldReconnect, which also writes a warning log when it refuses.
     */
    public static boolean canReconnect(DeviceConnection connection, int count, String event) {
        return connection.shouldReconnect(count, event);
    }

    @SuppressLint("DefaultLocale")
    public DeviceConnection(Context context, ConnectParams connectionInfo, ConnectMode connectMode) {
        connectParams = connectionInfo;
        // Upper-casing here means every later manager call and log uses one case, whatever case
        // the params gave.
        deviceAddress = connectionInfo.getAddress().toUpperCase();
        this.context = context;

        // The thread must be started before getLooper, which returns null for a thread that was
        // never started.
        handlerThread = new HandlerThread(String.format("WorkerHandler[%s]", deviceAddress));
        handlerThread.start();
        workerHandler = new WorkerHandler(this, handlerThread.getLooper());
        handlerThread.setPriority(Thread.MAX_PRIORITY);

        this.connectMode = connectMode;

        reconnectCount = 0;
        config = new GattClientConfig();
        worker = null;
        refreshFlag = false;

        gatt = null;

        disconnectReason = DisconnectReason.Unknown;
        connectionState = ConnectionState.Unknown;

        // Prefer a device that is already connected, then a bonded one, and only then build one
        // from the address.
        bluetoothDevice = com.brirotro.sdk.ble4.BleConnectionManager.getInstance().findConnectedDevice(deviceAddress);
        if (bluetoothDevice == null) {
            bluetoothDevice = com.brirotro.sdk.ble4.BleConnectionManager.getInstance().findBondedDevice(deviceAddress);
        }
        if (bluetoothDevice == null) {
            bluetoothDevice = com.brirotro.sdk.ble4.BleConnectionManager.getInstance().getRemoteDevice(deviceAddress);
        }
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    /**
     * True when there is no device, the device has an empty address, or no gatt callback has been
     * set.
     */
    public boolean isCallbackUnset() {
        return bluetoothDevice == null || TextUtils.isEmpty(bluetoothDevice.getAddress()) || gattCallback == null;
    }

    public ConnectParams getConnectParams() {
        return connectParams;
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    public void cancelTimeout() {
        if (workerHandler != null) {
            workerHandler.removeCallbacks(timeoutTask);
        }
    }

    /**
     * The count is raised before scheduling, so it is at least 1 and the retry always takes the
     * delayed path; for example, count 0 becomes 1 and the retry is posted after reconnectTime
     * (5000 ms by default).
     */
    public void onConnectionFailed() {
        reconnectCount++;
        writeLog(newInfoLog(deviceAddress, "onConnectionFailed,device=" + deviceAddress + ", count=" + reconnectCount, EventType.Warning_Message, null, true));
        scheduleReconnect(stateCallback);
    }


    /**
     * userCancelled must be set before updateState: shouldReconnect then returns false, so the
     * Disconnected is reported and not masked. Close then releases the gatt, and clearWorker stops
     * the thread.
     */
    public void disconnect() {
        userCancelled = true;
        disconnectReason = DisconnectReason.Request;
        updateState(deviceAddress, ConnectionState.Disconnected);

        cancelConnection(DisconnectReason.Close);
        clearWorker();
    }

    /**
     * Removes both pending tasks before quitting the thread; any exception is logged and not
     * rethrown.
     */
    public void clearWorker() {
        String deviceId = this.getClass().getSimpleName();
        try {
            if (workerHandler != null) {
                workerHandler.removeCallbacks(reconnectTask);
                workerHandler.removeCallbacks(timeoutTask);
            }

            if (handlerThread != null) {
                writeLog(newWarningLog(deviceAddress, "clear worker:" + deviceId + "[" + deviceAddress + "]", EventType.Warning_Message, null, true));
                // quitSafely lets messages that are already due finish and drops delayed ones,
                // such as a queued reconnect.
                handlerThread.quitSafely();
            }
        } catch (Exception e) {
            e.printStackTrace();
            writeLog(newWarningLog(deviceAddress, "failed to clear handler,has exception:" + deviceId, EventType.Warning_Message, null, true));
        }
    }

    public int getReconnectCount() {
        return reconnectCount;
    }

    /**
     * The final "no more retries" report, used by handleGattState and ReconnectTask; nothing
     * happens if no state callback is set.
     */
    public void notifyDisconnected() {
        if (stateCallback != null) {
            stateCallback.onEvent(deviceAddress, this);
        }
    }

    public void setGattCallback(BluetoothGattCallback callback) {
        this.gattCallback = callback;
    }

    public GattClientConfig getConfig() {
        return config;
    }

    public boolean isRefreshFlag() {
        return refreshFlag;
    }

    public void setRefreshFlag(boolean refreshFlag) {
        this.refreshFlag = refreshFlag;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public boolean isUserCancelled() {
        return userCancelled;
    }

    public BaseGattHandler getWorker() {
        return worker;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public BluetoothGattCallback getGattCallback() {
        return gattCallback;
    }

    public ConnectMode getConnectMode() {
        return connectMode;
    }

    /**
     * Returns false only when config is null; the default config has refresh enabled.
     */
    public boolean isRefreshGatt() {
        if (config != null) {
            return config.isRefreshGatt();
        }
        return false;
    }

    /**
     * A null message returns before the listener is touched. Otherwise the listener is replaced
     * first, and delivery needs both ConnectSuccess and a worker. A failed send is only logged,
     * and the caller gets no callback from here.
     */
    public void sendPushMessage(PushMessage pushMessage, ConnectionListener serviceListenerInfo) {
        if (pushMessage == null) {
            return;
        }
        listener = serviceListenerInfo;
        String workerId = worker != null ? worker.getClass().getSimpleName() : "NULL";
        if (connectionState == ConnectionState.ConnectSuccess) {
            GattHandler client = worker;
            if (client != null) {
                client.processPacket(pushMessage);
                return;
            }

        }
        writeLog(newInfoLog(null, "failed to send push msg to device=" + deviceAddress + "[" + workerId + "], not connect=" + connectionState, EventType.Warning_Message, null, true));
    }


    /**
     * Reports Connecting before the worker is built. If serviceInfo was never set by
     * connectWithService, createHandler sees null services and returns null, so this call ends in
     * disconnect.
     */
    public void connect(ConnectMode connectMode, GattListener callback) {
        writeLog(newInfoLog(deviceAddress, "update connect mode=" + this.connectMode + ", to=" + connectMode, EventType.Warning_Message, null, true));
        stateCallback = callback;
        this.connectMode = connectMode;

        updateState(deviceAddress, ConnectionState.Connecting);

        DeviceType deviceType = DeviceType.fromCode(connectParams.getType());
        worker = createHandler(this.connectMode, deviceAddress, this.serviceInfo, deviceType);
        if (worker == null) {
            String message = "failed to create connection worker,undefined:" + deviceAddress;
            writeLog(newInfoLog(deviceAddress, message, EventType.Warning_Message, null, true));
            // disconnect sets userCancelled, so no reconnect follows this failure.
            disconnect();
            return;
        }
        String handlerInfo = "#MainService=" + DeviceLookup.shortUuid(serviceInfo.getMainService())
                + "; cls=" + worker.getClass().getSimpleName() + "[" + deviceType + "]";
        writeLog(newInfoLog(deviceAddress, handlerInfo, EventType.Warning_Message, null, true));
        // The worker is initialized with the context, handler and this listener before
        // notifyResult hands it the services and current retry count.
        worker.initialize(context, workerHandler, this);
        worker.notifyResult(this, serviceInfo, reconnectCount);
    }


    /**
     * With Close, the gatt is released on every call, even a repeated one. The manager disconnect
     * runs only once, because gattCancelled is checked after the release.
     */
    public void cancelConnection(DisconnectReason reason) {
        if (DisconnectReason.Close == reason) {
            BleConnectionManager.getInstance().releaseGatt(deviceAddress, gatt, false);
        }

        if (gattCancelled) {
            return;
        }

        LogInfo logInfo = newLogInfo("cancel gatt connection with status =" + reason, 3);
        writeLog(logInfo);


        gattCancelled = true;
        BleConnectionManager.getInstance().disconnect(gatt, deviceAddress, false);
    }

    /**
     * Resets the reason to Unknown. At count 0 it asks the manager to connect at once. Otherwise
     * it removes any queued reconnectTask so that only one is pending, then posts it after
     * config.getReconnectTime().
     */
    public void scheduleReconnect(GattListener callback) {
        stateCallback = callback;
        disconnectReason = DisconnectReason.Unknown;
        if (reconnectCount == 0) {
            BleConnectionManager.getInstance().requestConnect(deviceAddress, this);
        } else {
            int delayTime = config.getReconnectTime();
            workerHandler.removeCallbacks(reconnectTask);
            workerHandler.postDelayed(reconnectTask, delayTime);
        }
    }

    /**
     * The listener gets DeviceLookup.lookupName(deviceAddress) as its first argument, not the raw
     * address.
     */
    public void invokeCallback(Object data) {
        if (stateCallback != null) {
            String goodForLogger = DeviceLookup.lookupName(deviceAddress);
            stateCallback.onEventWithData(goodForLogger, this, data);
        } else {
            writeLog(newInfoLog(deviceAddress, "failed to invoked methods of callbackData,no listener." + data, EventType.Warning_Message, null, true));
        }
    }

    /**
     * Stores the services so a later connect can rebuild the worker. The handler is keyed by the
     * address argument, not the field.
     */
    public void connectWithService(String deviceAddress, BluetoothGatt gatt, GattServices params) {
        serviceInfo = params;
        DeviceType deviceType = DeviceType.fromCode(connectParams.getType());
        worker = createHandler(connectMode, deviceAddress, params, deviceType);
        if (worker == null) {
            String message = "failed to create connection worker,undefined:" + deviceAddress;
            writeLog(newInfoLog(deviceAddress, message, EventType.Warning_Message, null, true));
            // In Pair mode a missing handler is only logged and the connection stays up; every
            // other mode disconnects.
            if (connectMode == ConnectMode.Pair) {
                return;
            }
            disconnect();
            return;
        }
        String handlerInfo = "#MainService=" + DeviceLookup.shortUuid(params.getMainService())
                + "; cls=" + worker.getClass().getSimpleName()
                + "; adv=" + connectParams.getAdvertisement()
                + "[" + deviceType + "]";
        writeLog(newInfoLog(deviceAddress, handlerInfo, EventType.Warning_Message, null, true));
        worker.initialize(context, workerHandler, this);
        worker.notifyResult(this, params, reconnectCount);
    }

    /**
     * The gatt is stored first so that later cancelConnection and release calls use it.
     * updateState runs before the disconnect handling, and the handling below goes on even when
     * updateState masked the event.
     */
    public void handleGattState(String address, BluetoothGatt gatt, ConnectionState state) {
        this.gatt = gatt;
        updateState(address, state);

        if (ConnectionState.Disconnected == state) {
            // The reason is Abnormal unless disconnect was requested, in which case it is Request.
            disconnectReason = DisconnectReason.Abnormal;
            if (isUserCancelled()) {
                disconnectReason = DisconnectReason.Request;
            }
            // Marks the gatt as gone, so a later cancelConnection does not disconnect it again.
            gattCancelled = true;
            if (worker == null) {
                // With no worker, shouldReconnect allows counts 0, 1 and 2, so the count rises to
                // 1, 2 and 3. The fourth disconnect, at count 3, is reported as final. Each count
                // is raised before scheduling, so these retries are delayed.
                if (shouldReconnect(reconnectCount, "onStateChanged")) {
                    reconnectCount++;

                    String log = "send connection request again without worker=[" + deviceAddress + "]; count=" + reconnectCount;
                    writeLog(newWarningLog(deviceAddress, log, EventType.Reconnect_Message, null, true));
                    scheduleReconnect(stateCallback);
                } else {
                    notifyDisconnected();
                }
            } else {
                // The worker gets the reason before its own isReconnectAllowed decides, through
                // shouldReconnect, whether to retry.
                worker.handleResult(disconnectReason);
                if (shouldReconnect(reconnectCount, "onStateChanged")) {
                    reconnectCount++;
                    scheduleReconnect(stateCallback);
                } else {
                    notifyDisconnected();
                }
            }
        }

    }

    /**
     * A repeated Disconnected is logged and dropped.
     */
    public void updateState(String address, ConnectionState status) {
        if (connectionState == ConnectionState.Disconnected && status == ConnectionState.Disconnected) {
            writeLog(newLogInfo(">> onStateChanged=" + status + ", currentState=" + connectionState + ", forDevice=" + deviceAddress, 1));
            return;
        }

        // A Disconnected that arrives from Unknown or Connecting is stored but not reported while
        // a retry is still allowed. For example, Connecting with count 0, no worker and Bluetooth
        // on gives shouldReconnect(0) true, so the state becomes Disconnected and the callback is
        // skipped. From ConnectGatt or ConnectSuccess, Disconnected is always reported.
        if (status == ConnectionState.Disconnected) {
            if (connectionState == ConnectionState.Unknown
                    || connectionState == ConnectionState.Connecting) {
                this.connectionState = status;
                if (shouldReconnect(reconnectCount, "#OnStateChangedCallback")) {
                    String log = "#OnStateChanged.Masking = " + status + ",count=" + reconnectCount;
                    writeLog(newInfoLog(deviceAddress, log, EventType.Warning_Message, null, true));
                    return;
                }
            }
        }

        this.connectionState = status;
        if (address != null) {
            // Only the address passed to the callback is reformatted, so "aa:bb:cc" becomes
            // "AABBCC"; the deviceAddress field keeps its colons.
            address = address.toUpperCase().replace(":", "");
        }
        if (stateCallback != null) {
            stateCallback.onEventWithSource(address, this.connectionState, this);
        }
    }

    /**
     * The push relays below replace the incoming address with this connection's deviceAddress, and
     * they do nothing when no listener has been set.
     */
    @Override
    public void onPushProgress(String deviceAddress, String messageKey, int progress) {
        if (listener != null) {
            listener.onPushProgress(this.deviceAddress, messageKey, progress);
        }
    }

    @Override
    public void onPushStatusChanged(String deviceAddress, String messageKey, int status, int code) {
        if (listener != null) {
            listener.onPushStatusChanged(this.deviceAddress, messageKey, status, code);
        }
        // Status changes also go to the worker with the message key, whether or not a listener
        // exists.
        GattHandler client = worker;
        if (client != null) {
            client.handleStatusMessage(messageKey);
        }
    }

    @Override
    public void onPushResponse(String deviceAddress, String messageKey, Object response) {
        if (listener != null) {
            listener.onPushResponse(this.deviceAddress, messageKey, response);
        }

    }

    @Override
    public void onPushResult(String deviceAddress, String messageKey, boolean success, GattEventInfo info) {
        if (listener != null) {
            listener.onPushResult(this.deviceAddress, messageKey, success, info);
        }
    }


    public String getDeviceId() {
        return deviceAddress;
    }

    /**
     * A user cancel always refuses a retry. Without a worker the limit is count < 3; with a worker
     * the worker's isReconnectAllowed(count) decides. Every case also needs Bluetooth to be
     * enabled.
     */
    public final boolean shouldReconnect(int count, String event) {
        boolean isBtOpen = com.brirotro.sdk.ble4.BleConnectionManager.getInstance().isBluetoothEnabled();
        boolean result = ((worker == null && !isUserCancelled()) ? count < 3 : (worker != null && !isUserCancelled())
                ? worker.isReconnectAllowed(count) : false)
                && com.brirotro.sdk.ble4.BleConnectionManager.getInstance().isBluetoothEnabled();
        if (!result) {
            // The log shows the reconnectCount field, not the count argument, and the Bluetooth
            // state read before the decision.
            writeLog(newWarningLog(deviceAddress, "#OnReconnectFails=" + deviceAddress
                    + ", count=" + reconnectCount + "[userCancel=" + isUserCancelled() + "], tag=" + event + ", BT=" + isBtOpen, EventType.Warning_Message, null, true));
            return result;
        }
        return result;
    }

}
