/*
 * Connects to one blood-pressure monitor over Bluetooth, queues the commands sent to it and turns
 * the device's notifications into results for the caller. A public method checks that a control
 * handle exists, builds a typed Bp5CommandRequest and enqueues a CommandTask on the
 * CommandDispatcher. handleRequest maps a request type to a call on the control. Replies arrive as
 * action strings in healthDevicesCallback.onDeviceNotify, which parses the JSON and completes or
 * fails whichever task is current in the dispatcher. After a connection, the setup runs in a
 * chain: bind the control, set the unit to mmHg, read the function info and store it on the
 * device, mark the device ready, then start polling the battery.
 */
package com.brirotro.sdk.device7;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ellelor.communication.control.Bp5sControl;
import com.ellelor.communication.manager.iHealthDevicesCallback;
import com.ellelor.communication.manager.iHealthDevicesManager;
import com.brirotro.sdk.Callback;
import com.brirotro.sdk.DataListener;
import com.brirotro.sdk.DataReceiveListener;
import com.brirotro.sdk.DeviceStatusListener;
import com.brirotro.sdk.ble.BluetoothConnectListener;
import com.brirotro.sdk.command5.CommandDispatcher;
import com.brirotro.sdk.command5.Bp5CommandRequest;
import com.brirotro.sdk.common.ble.connect.BleConnectOptions;
import com.brirotro.sdk.common.ble.connect.event.BluetoothStateEvent;
import com.brirotro.sdk.common.ble.utils.BluetoothUtils;
import org.greenrobot.eventbus.Subscribe;
import com.brirotro.sdk.common.utils.EventBusHelper;
import com.brirotro.sdk.common.utils.StringUtils;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.device.bp5s.BP5SConstant;
import com.brirotro.sdk.device.bp5s.BP5SManager;
import com.brirotro.sdk.device.bp5s.IVVBP5SManager;
import com.brirotro.sdk.device.bp5s.ResultEnum;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceInfoUtils;
import com.brirotro.sdk.model.Profile;
import com.brirotro.sdk.model.SampleData;
import com.brirotro.sdk.model.common.DataType;
import com.brirotro.sdk.repository.local.database.DatabaseManager;
import com.brirotro.sdk.repository.local.database.VitalData;
import com.brirotro.sdk.utils.DateFormat;
import com.brirotro.sdk.utils.GSON;
import com.brirotro.sdk.utils.LogCommon;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Tracks its own link state in the volatile state field and hands all device commands to
 * requestExecutor, so only the dispatcher's current call receives replies from onDeviceNotify.
 */
public class Bp5sDeviceMaster extends DeviceMaster implements IVVBP5SManager {

    public static final String TAG = "DeviceMaster_BP5S";

    /**
     * Link states that state takes. RELEASED marks a disconnect the caller asked for, and the
     * disconnect guards refuse to act once it is set.
     */
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    private static final int STATE_RELEASED = 3;

    /**
     * Timeout in milliseconds for every command except start measurement, which is given 120000 ms
     * because a cuff measurement runs much longer than a query.
     */
    private static final int DEFAULT_TIMEOUT = 5000;

    /**
     * Request type codes. handleRequest turns each one into a control call, and stopMeasure
     * compares the current call's type with INSTRUCTION_START_MEASUREMENT.
     */
    private static final int INSTRUCTION_START_MEASUREMENT = 5001;
    private static final int INSTRUCTION_READ_DEVICE_INFO = 5002;
    private static final int INSTRUCTION_SET_UNIT = 5003;
    private static final int INSTRUCTION_READ_DEVICE_BATTERY = 5004;
    private static final int INSTRUCTION_DELETE_ALL_HISTORY_DATA = 5005;
    private static final int INSTRUCTION_SET_OFFLINE_DETECTOR = 5006;
    private static final int INSTRUCTION_GET_OFFLINE_DATA_NUM = 5007;
    private static final int INSTRUCTION_READ_HISTORY_DATA = 5008;
    private static final int INSTRUCTION_STOP_MEASUREMENT = 5009;
    private static final int INSTRUCTION_READ_HISTORY = 5010;

    /**
     * Handle for sending commands to the device. It stays null until bindDevice runs after a
     * successful connection, and each public command method checks it before enqueuing anything.
     */
    public Bp5sControl control;
    /**
     * Id returned when healthDevicesCallback is registered. It is needed to unregister the
     * callback on timeout, failure, disconnect and in disconnect().
     */
    public int clientCallbackId;
    /**
     * Pending timeout runnable on mainHandler. It is replaced on every connect and removed in
     * onConnected and close.
     */
    public Runnable connectTimeoutTask;
    /**
     * Serialized subject, so onNext may be called from any thread. The constructor subscribes it
     * on a single-thread scheduler, so posted Runnables run one at a time, in the order they were
     * posted.
     */
    public io.reactivex.subjects.Subject<Runnable> pendingTasks = io.reactivex.subjects.PublishSubject.<Runnable>create().toSerialized();
    public io.reactivex.disposables.CompositeDisposable taskDisposables = new io.reactivex.disposables.CompositeDisposable();

    /**
     * Queue of CommandTasks. Its getCurrentCall() is the task that deliverResult and deliverError
     * complete when the device answers.
     */
    public CommandDispatcher requestExecutor;

    /**
     * Forwards events to the status and data listeners held by the base class. Each method copies
     * the field into a local first, so the null check and the call use the same reference even if
     * the listener is cleared in between.
     */
    public DataReceiveListener dataReceiveListener = new DataReceiveListener() {
        @Override
        public void onBatteryChange(Device device, Map<String, Object> data) {
            DeviceStatusListener statusListener = Bp5sDeviceMaster.this.statusListener;
            if (statusListener != null) {
                statusListener.onBatteryChange(device, data);
            }
        }

        @Override
        public void onDeviceInfoUpdate(Device device, Map<String, Object> data) {
            DeviceStatusListener statusListener = Bp5sDeviceMaster.this.statusListener;
            if (statusListener != null) {
                statusListener.onDeviceInfoUpdate(device, data);
            }
        }

        @Override
        public void onFlashStatusChange(Device device, int remainderFlashBlock) {
            DeviceStatusListener statusListener = Bp5sDeviceMaster.this.statusListener;
            if (statusListener != null) {
                statusListener.onFlashStatusChange(device, remainderFlashBlock);
            }
        }

        @Override
        public void onFlashUploadFinish(Device device) {
            DeviceStatusListener statusListener = Bp5sDeviceMaster.this.statusListener;
            if (statusListener != null) {
                statusListener.onFlashUploadFinish(device);
            }
        }

        @Override
        public void onLeadStatusChange(Device device, boolean isLeadOn) {
            DeviceStatusListener statusListener = Bp5sDeviceMaster.this.statusListener;
            if (statusListener != null) {
                statusListener.onLeadStatusChange(device, isLeadOn);
            }
        }

        @Override
        public void onReceiveData(Device device, Map<String, Object> data) {
            DataListener listener = Bp5sDeviceMaster.this.dataListener;
            if (listener != null) {
                listener.onReceiveData(device, data);
            }
        }
    };

    /**
     * Sets up the handler on the main looper, the dispatcher bound to this master and the
     * background task pipeline, then registers for bus events. close undoes each of these.
     */
    public Bp5sDeviceMaster(Context context, DeviceHub deviceHub, Device device) {
        super(context, deviceHub, device);
        this.appContext = context;
        this.device = device;
        this.deviceHub = deviceHub;
        this.mainHandler = new Handler(Looper.getMainLooper());
        // The dispatcher is given this instance, so tasks it runs can reach this master's methods.
        this.requestExecutor = new CommandDispatcher(this);

        // A private scheduler backed by one thread. It is shut down through taskDisposables when
        // close disposes them.
        final io.reactivex.internal.schedulers.SingleScheduler taskScheduler = new io.reactivex.internal.schedulers.SingleScheduler();
        final io.reactivex.disposables.Disposable disposable = pendingTasks
                .observeOn(taskScheduler)
                .doOnError(r -> LogUtils.e(r))
                .subscribe(runnable -> runnable.run());
        // The subscription is kept in taskDisposables so close() can dispose it.
        taskDisposables.add(disposable);
        // The scheduler's thread is shut down together with the subscription.
        taskDisposables.add(io.reactivex.disposables.Disposables.fromAction(taskScheduler::shutdown));
        // Registers for bus events so that onBluetoothStateEvent receives adapter state changes.
        // close unregisters.
        EventBusHelper.register(this);
    }

    /**
     * Static helper that wraps a device and profile into a ProfileEvent and posts it on the
     * default bus. It needs no instance.
     */
    public static void postProfileEvent(Device device, Profile profile) {
        DeviceMaster.ProfileEvent event = new DeviceMaster.ProfileEvent();
        event.device = device;
        event.profile = profile;
        EventBusHelper.getDefault().post(event);
    }

    @Override
    public void connect(BleConnectOptions connectOptions, BluetoothConnectListener connectListener) {
        // The options and listener are kept in fields because later steps read them, such as the
        // storeDeviceInfo and applyMmHgUnit callbacks and the status handlers.
        this.connectOptions = connectOptions;
        this.connectListener = connectListener;

        // The callback is registered before the connect request is sent, so the first
        // connection-state change is not lost.
        this.clientCallbackId = iHealthDevicesManager.getInstance().registerClientCallback(healthDevicesCallback);

        // onStart and onConnecting only notify the listener and move state to CONNECTING. Nothing
        // has been sent to the device yet.
        onStart(device.getId());
        onConnecting(device.getId());
        // Removes any timeout left from an earlier connect, so that a stale timer cannot fail the
        // new attempt.
        if (this.connectTimeoutTask != null) {
            mainHandler.removeCallbacks(this.connectTimeoutTask);
        }
        this.connectTimeoutTask = new ConnectTimeoutTask();
        // If no status-1 notification arrives within getConnectTimeout() ms, ConnectTimeoutTask
        // reports a connect timeout. onConnected removes this runnable.
        mainHandler.postDelayed(this.connectTimeoutTask, connectOptions.getConnectTimeout());

        // Sends the actual connect request last, after the listener, the callback and the timer
        // are in place.
        reconnectDevice();
    }

    @Override
    public void readDeviceInfo(Device device, Callback callback) {
        // A null control means bindDevice has not run yet. The callback then gets onStart followed
        // by an immediate error, so callers always see a start before an error. The same guard
        // opens every command method below.
        if (control == null) {
            callback.onStart();
            callback.onError(ResultEnum.BP5_SDK_NOT_Initialize.code, ResultEnum.BP5_SDK_NOT_Initialize.msg);
            return;
        }
        // Sent to the device as getFunctionInfo. The answer arrives as the "function_info_bp"
        // action and completes this task with the function flags and firmware and hardware
        // versions.
        CommandTask commandTask = new CommandTask(this.device, this.buildRequest(INSTRUCTION_READ_DEVICE_INFO, DEFAULT_TIMEOUT), callback);
        commandTask.setDispatcher(requestExecutor);
        requestExecutor.enqueue(commandTask);
    }

    @Override
    public void startMeasure(Device device, Callback callback) {
        if (control == null) {
            callback.onStart();
            callback.onError(ResultEnum.BP5_SDK_NOT_Initialize.code, ResultEnum.BP5_SDK_NOT_Initialize.msg);
            return;
        }
        // Uses a 120000 ms timeout. While the cuff inflates, the "online_pressure_bp" and
        // "online_pulsewave_bp" frames reach this callback, and "online_result_bp" finishes the
        // task.
        CommandTask commandTask = new CommandTask(this.device, this.buildRequest(INSTRUCTION_START_MEASUREMENT, 120000), callback);
        commandTask.setDispatcher(requestExecutor);
        requestExecutor.enqueue(commandTask);
    }

    @Override
    public void stopMeasure(Device device, Callback callback) {
        if (control == null) {
            callback.onStart();
            callback.onError(ResultEnum.BP5_SDK_NOT_Initialize.code, ResultEnum.BP5_SDK_NOT_Initialize.msg);
            return;
        }
        // Stopping only makes sense while a start-measurement task is current. In any other case
        // nothing is enqueued and this callback is not called.
        if (requestExecutor.getCurrentCall() != null && requestExecutor.getCurrentCall().getType() == INSTRUCTION_START_MEASUREMENT) {
            CommandTask commandTask = new CommandTask(this.device, this.buildRequest(INSTRUCTION_STOP_MEASUREMENT, DEFAULT_TIMEOUT), callback);
            commandTask.setDispatcher(requestExecutor);
            // Immediately priority lets the stop request go ahead of anything already waiting in
            // the queue.
            commandTask.setPriority(CommandTask.Priority.Immediately);
            requestExecutor.enqueue(commandTask);
            // The running start task is cancelled only after the stop task has been enqueued, so
            // the dispatcher already holds the interrupt command to run next.
            requestExecutor.getCurrentCall().cancel();
        }
    }

    @Override
    public void readHistory(Device device, Callback callback, boolean isDeleteHistory) {
        if (control == null) {
            callback.onStart();
            callback.onError(ResultEnum.BP5_SDK_NOT_Initialize.code, ResultEnum.BP5_SDK_NOT_Initialize.msg);
            return;
        }
        // Carries isDeleteHistory as a request parameter. handleRequest itself only sends the
        // offline count query for this type, and the rest is left to ReadHistoryTask.
        Bp5CommandRequest request = new Bp5CommandRequest.CommandRequestBuilder()
                .setTimeout(DEFAULT_TIMEOUT)
                .setType(INSTRUCTION_READ_HISTORY)
                .putParam("isDeleteHistory", Boolean.valueOf(isDeleteHistory))
                .build();
        // Uses the ReadHistoryTask subclass instead of a plain CommandTask. It is the only command
        // method here that does.
        CommandTask commandTask = new ReadHistoryTask(this.device, request, callback);
        commandTask.setDispatcher(requestExecutor);
        requestExecutor.enqueue(commandTask);
    }

    @Override
    public void deleteAllHistoryData(Device device, Callback callback) {
        if (control == null) {
            callback.onStart();
            callback.onError(ResultEnum.BP5_SDK_NOT_Initialize.code, ResultEnum.BP5_SDK_NOT_Initialize.msg);
            return;
        }
        CommandTask commandTask = new CommandTask(this.device, this.buildRequest(INSTRUCTION_DELETE_ALL_HISTORY_DATA, DEFAULT_TIMEOUT), callback);
        commandTask.setDispatcher(requestExecutor);
        requestExecutor.enqueue(commandTask);
    }

    @Override
    public void getOfflineDataNum(Device device, Callback callback) {
        if (control == null) {
            callback.onStart();
            callback.onError(ResultEnum.BP5_SDK_NOT_Initialize.code, ResultEnum.BP5_SDK_NOT_Initialize.msg);
            return;
        }
        CommandTask commandTask = new CommandTask(this.device, this.buildRequest(INSTRUCTION_GET_OFFLINE_DATA_NUM, DEFAULT_TIMEOUT), callback);
        commandTask.setDispatcher(requestExecutor);
        requestExecutor.enqueue(commandTask);
    }


    @Override
    public void readDeviceBattery(Device device, Callback callback) {
        if (control == null) {
            callback.onStart();
            callback.onError(ResultEnum.BP5_SDK_NOT_Initialize.code, ResultEnum.BP5_SDK_NOT_Initialize.msg);
            return;
        }
        CommandTask commandTask = new CommandTask(this.device, this.buildRequest(INSTRUCTION_READ_DEVICE_BATTERY, DEFAULT_TIMEOUT), callback);
        commandTask.setDispatcher(requestExecutor);
        requestExecutor.enqueue(commandTask);
    }

    @Override
    public void setUnit(Device device, BP5SManager.UnitName unitName, Callback callback) {
        if (control == null) {
            callback.onStart();
            callback.onError(ResultEnum.BP5_SDK_NOT_Initialize.code, ResultEnum.BP5_SDK_NOT_Initialize.msg);
            return;
        }
        // The chosen UnitName travels as a request parameter. handleRequest turns it into 0 or 1
        // for the device, and the "action_show_unit_display" reply reads it back from the current
        // request to update displayUnit.
        Bp5CommandRequest request = new Bp5CommandRequest.CommandRequestBuilder()
                .setTimeout(DEFAULT_TIMEOUT)
                .setType(INSTRUCTION_SET_UNIT)
                .putParam("unitName", unitName)
                .build();
        CommandTask commandTask = new CommandTask(this.device, request, callback);
        commandTask.setDispatcher(requestExecutor);
        requestExecutor.enqueue(commandTask);
    }

    @Override
    public void setOfflineDetector(Device device, boolean isOffline, Callback callback) {
        if (control == null) {
            callback.onStart();
            callback.onError(ResultEnum.BP5_SDK_NOT_Initialize.code, ResultEnum.BP5_SDK_NOT_Initialize.msg);
            return;
        }
        // The flag is boxed into the params map. handleRequest unboxes it and sends mode 1 for
        // true and 0 for false.
        Bp5CommandRequest request = new Bp5CommandRequest.CommandRequestBuilder()
                .setTimeout(DEFAULT_TIMEOUT)
                .setType(INSTRUCTION_SET_OFFLINE_DETECTOR)
                .putParam("isOffline", Boolean.valueOf(isOffline))
                .build();
        CommandTask commandTask = new CommandTask(this.device, request, callback);
        commandTask.setDispatcher(requestExecutor);
        requestExecutor.enqueue(commandTask);
    }

    /**
     * Returns the most recent battery map stored by the polling callback. It is null until the
     * first battery reply arrives.
     */
    @Override
    public Map<String, Object> getExtras() {
        return this.batteryData;
    }

    @Override
    public long getLastTime() {
        return lastTime;
    }

    /**
     * Public entry for callers that build their own CommandTask. It wires the dispatcher in the
     * same way as the methods above.
     */
    public void enqueue(CommandTask commandTask) {
        commandTask.setDispatcher(requestExecutor);
        requestExecutor.enqueue(commandTask);
    }

    @Override
    public void autoConnect(Device device, BleConnectOptions connectOptions) {
        if (connectOptions.isAutoConnect()) {
            watchDog.add(device, connectOptions);
        }
    }

    @Override
    public void watchDevice(Device device) {
        watchDog.add(device);
    }


    @Override
    public void disconnect(BluetoothConnectListener connectListener) {
        // Acts unless the link is already down according to both state and the system Bluetooth
        // check, or a release is already under way, or there is no device id or control. For
        // example, state DISCONNECTED while the system still reports the device connected still
        // goes ahead.
        if (!(state == STATE_DISCONNECTED && !BluetoothUtils.isDeviceConnected(appContext, device.getId())) &&
                state != STATE_RELEASED &&
                device != null &&
                StringUtils.isNotBlank(device.getId()) &&
                control != null) {
            // Marks the disconnect as requested by the caller. The status-2 handler passes this
            // flag to onDisconnected and then clears it. State becomes RELEASED, so repeated calls
            // do nothing, and the client callback stays registered so that the disconnect
            // notification is still received.
            forceDisconnect = true;
            state = STATE_RELEASED;
            disconnectControl();
        }
    }

    @Override
    public void releaseDevice() {
        // Uses the same guard and steps as disconnect(listener): a caller-requested disconnect
        // that leaves state RELEASED.
        if (!(state == STATE_DISCONNECTED && !BluetoothUtils.isDeviceConnected(appContext, device.getId())) &&
                state != STATE_RELEASED &&
                device != null &&
                StringUtils.isNotBlank(device.getId()) &&
                control != null) {
            forceDisconnect = true;
            state = STATE_RELEASED;
            disconnectControl();
        }
    }

    @Override
    public void close() {
        // Marks the master as not ready and released first, so the guards in the disconnect
        // methods refuse to act during teardown.
        ready = false;
        state = STATE_RELEASED;
        // Cancels queued tasks before the task pipeline and dispatcher are torn down further
        // below.
        requestExecutor.postCancelAll();

        // Completes the subject so its subscriber ends, then drops the reference. The null check
        // makes a second close skip this step.
        if (pendingTasks != null) {
            pendingTasks.onComplete();
            pendingTasks = null;
        }
        if (!taskDisposables.isDisposed()) {
            taskDisposables.dispose();
        }
        // Removes this master from the hub so that no further device traffic is routed to it.
        this.deviceHub.removeHandler(device);

        cancelBatteryPolling();

        this.clearDataListener();
        this.clearSampleDataListener();

        // The dispatcher is destroyed only after postCancelAll and after the listeners are
        // cleared.
        requestExecutor.destroy();

        mainHandler.removeCallbacks(connectTimeoutTask);

        // The check avoids unregistering twice when close runs more than once.
        if (EventBusHelper.getDefault().isRegistered(this)) {
            EventBusHelper.unregister(this);
        }
    }

    /**
     * 监听蓝牙状态
     */
    @Subscribe
    public void onBluetoothStateEvent(BluetoothStateEvent event) {
        // Only STATE_OFF is handled. Turning, on and off transitions are ignored because a
        // connection can only be lost when the adapter is fully off.
        if (event.state != BluetoothAdapter.STATE_OFF) {
            return;
        }
        LogUtils.i(TAG, "onBluetoothStateChange for event = " + GSON.toJson(event));
        // Calls the no-argument disconnect, which treats the loss as not requested by the caller
        // (forceDisconnect false) and unregisters the client callback.
        disconnect();
    }

    /**
     * Runs on mainHandler when a connect attempt has not reached status 1 within the configured
     * timeout. It unregisters the callback, reports "connect timeout" through onError, which sets
     * state to DISCONNECTED, and clears forceDisconnect.
     */
    class ConnectTimeoutTask implements Runnable {
        @Override
        public void run() {
            iHealthDevicesManager.getInstance().unRegisterClientCallback(clientCallbackId);
            onError(device.getId(), 3105, "connect timeout");
            forceDisconnect = false;
        }
    }

    @Override
    public void notifyDeviceReady(BluetoothConnectListener connectListener) {
        super.notifyDeviceReady(connectListener);
        // Battery polling starts only once the device is ready. The first read is sent at once,
        // then one every BATTERY_POLL_INTERVAL_MS.
        startBatteryPolling(BATTERY_POLL_INTERVAL_MS);
    }

    @Override
    public void disconnect() {
        // Same guard as disconnect(listener), but this path counts as a disconnect the caller did
        // not ask for. forceDisconnect is false, state becomes DISCONNECTED and not RELEASED, so
        // the device may be connected again.
        if (!(state == STATE_DISCONNECTED && !BluetoothUtils.isDeviceConnected(appContext, device.getId())) && state != STATE_RELEASED && device != null && StringUtils.isNotBlank(device.getId()) && control != null) {
            forceDisconnect = false;
            state = STATE_DISCONNECTED;
            // The callback is unregistered before the link is dropped, so the later status-2
            // notification from the device is not delivered to this master.
            iHealthDevicesManager.getInstance().unRegisterClientCallback(clientCallbackId);
            disconnectControl();
        }
    }

    @Override
    public int getConnectionState() {
        return state;
    }

    @Override
    public boolean isConnected() {
        return state == STATE_CONNECTED;
    }

    @Override
    public boolean isConnecting() {
        return state == STATE_CONNECTING;
    }

    /**
     * Tells onDisconnected whether the caller asked for the disconnect. It is set by the release
     * paths and cleared after each status-2, status-3 or timeout event.
     */
    public boolean forceDisconnect = false;
    /**
     * Unit attached to live measurement results. It is set from the function info and from
     * unit-change replies, and it falls back to mmHg when a unit reply cannot be matched to a
     * request.
     */
    public String displayUnit = "mmHg";// "mmHg" "kPa"
    public Map<String, Object> batteryData;

    public io.reactivex.disposables.Disposable batteryPollDisposable;
    /**
     * Battery poll period: 60 * 1000 = 60000 ms, one read per minute after the first.
     */
    private static final long BATTERY_POLL_INTERVAL_MS = 60 * 1000; // 1分钟


    /**
     * Receives connection and data events for this device from the manager singleton. bindDevice
     * adds an address filter after the connection, so notifications for other devices are not
     * delivered here.
     */
    public iHealthDevicesCallback healthDevicesCallback = new iHealthDevicesCallback() {

        @Override
        public void onScanDevice(String mac, String deviceType, int rssi, Map manufactorData) {
            LogUtils.i(TAG, "onScanDevice - mac:" + mac + " - deviceType:" + deviceType + " - rssi:" + rssi + " - manufactorData:" + manufactorData);
        }

        @Override
        public void onScanFinish() {
            super.onScanFinish();
        }

        @Override
        public void onScanError(String reason, long retryTime) {
            LogUtils.e(TAG, LogCommon.getPrefix(device, Bp5sDeviceMaster.this) + ", please wait for " + retryTime + " ms");
        }

        // Status values: 1 means connected, 2 disconnected, 3 connect failed. Any other value is
        // only logged.
        @Override
        public void onDeviceConnectionStateChange(String mac, String deviceType, int status, int errorID, Map manufactorData) {
            LogUtils.w(TAG, "mac:" + mac + " deviceType:" + deviceType + " status:" + status + " errorid:" + errorID + " -manufactorData:" + manufactorData);
            LogUtils.e(TAG, mac + "       " + device.getId());
            // 1: connected, 2: disconnected, 3: connect failed
            if (status == 1) {
                // Moves state to CONNECTED, cancels the timeout and starts the bind-and-configure
                // chain.
                onConnected(mac);
            } else if (status == 2) {
                // The callback is unregistered before the disconnect is reported, so a reconnect
                // registers a new one.
                iHealthDevicesManager.getInstance().unRegisterClientCallback(clientCallbackId);
                onDisconnected(mac, forceDisconnect);
                // Cleared after onDisconnected has read it, so the next disconnect starts from
                // "not requested".
                forceDisconnect = false;
            } else if (status == 3) {
                iHealthDevicesManager.getInstance().unRegisterClientCallback(clientCallbackId);

                // Reports the failure through onError, which sets state to DISCONNECTED, and
                // clears forceDisconnect the same way as the disconnect branch.
                onError(mac, 3106, "connect failed");

                forceDisconnect = false;
            }
        }

        // Pattern that history records' time strings must match. A record whose time fails to
        // parse is skipped.
        final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

        // Parses each action's JSON message and routes the outcome to the dispatcher's current
        // call. Results that end a command go through deliverResult or deliverError. Streaming
        // frames during a measurement go straight to the current call's callback instead. If no
        // call is current, results are dropped.
        @Override
        public void onDeviceNotify(String mac, String deviceType, String action, String message) {
            LogUtils.i(TAG, LogCommon.getPrefix(device, Bp5sDeviceMaster.this) + ", mac: " + mac);
            LogUtils.i(TAG, LogCommon.getPrefix(device, Bp5sDeviceMaster.this) + ", deviceType: " + deviceType);
            LogUtils.i(TAG, LogCommon.getPrefix(device, Bp5sDeviceMaster.this) + ", action: " + action);
            LogUtils.i(TAG, LogCommon.getPrefix(device, Bp5sDeviceMaster.this) + ", message: " + message);

            if ("battery_bp".equals(action)) {
                try {
                    // Battery reply: copies battery and batteryStatus into a new map. That map
                    // becomes the task's result, which the polling callback stores in batteryData.
                    JsonObject batteryJson = JsonParser.parseString(message).getAsJsonObject();
                    int battery = batteryJson.get("battery").getAsInt();
                    int batteryStatus = batteryJson.get("batteryStatus").getAsInt();
                    Map<String, Object> data = new HashMap<>();
                    data.put("battery", battery);
                    data.put("batteryStatus", batteryStatus);
                    LogUtils.v(TAG, LogCommon.getPrefix(device, Bp5sDeviceMaster.this) + ", " + GSON.toJson(data));
                    deliverResult(data);
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtils.e(TAG, LogCommon.getPrefix(device, Bp5sDeviceMaster.this) + ", " + e.getMessage());
                    deliverError(ResultEnum.DATA_JSON_ERROR.code, ResultEnum.DATA_JSON_ERROR + ", " + e.getMessage());
                }
            } else if ("disenable_offline_bp".equals(action)) {
                // Both offline-mode replies complete the current task with null data, since the
                // device confirms the change without a payload.
                LogUtils.v(TAG, LogCommon.getPrefix(device, Bp5sDeviceMaster.this) + ", disable operation is success");
                deliverResult(null);
            } else if ("enable_offline_bp".equals(action)) {
                LogUtils.v(TAG, LogCommon.getPrefix(device, Bp5sDeviceMaster.this) + ", enable operation is success");
                deliverResult(null);
            } else if ("action_communication_timeout".equals(action)) {
                // Device-side communication timeout. The description text from the message is
                // appended to the action_timeout message and reported as an error on the current
                // task.
                String communicationTimeoutDescription = JsonParser.parseString(message).getAsJsonObject().get("communication_timeout_description").getAsString();
                LogUtils.v(TAG, LogCommon.getPrefix(device, Bp5sDeviceMaster.this) + ", " + communicationTimeoutDescription);

                deliverError(ResultEnum.action_timeout.code, ResultEnum.action_timeout.msg + ", " + communicationTimeoutDescription);
            } else if ("error_bp".equals(action)) {
                // Maps the numeric error from the message to a ResultEnum through valueOf(int) and
                // fails the current task with that code and message.
                ResultEnum resultEnum = ResultEnum.valueOf(JsonParser.parseString(message).getAsJsonObject().get("error").getAsInt());
                LogUtils.v(TAG, LogCommon.getPrefix(device, Bp5sDeviceMaster.this) + ", " + GSON.toJson(resultEnum));
                deliverError(resultEnum.code, resultEnum.msg);
            } else if ("historicaldata_bp".equals(action)) {
                try {
                    // History reply: each element of "data" becomes one SampleData flagged as
                    // flash (stored) data. The whole list completes the task under the key "data".
                    JsonObject jsonObject = JsonParser.parseString(message).getAsJsonObject();
                    JsonArray jsonArr = jsonObject.getAsJsonArray("data");
                    List<SampleData> sampleDataList = new ArrayList<>();
                    for (int k = 0; k < jsonArr.size(); k++) {
                        JsonObject jo = jsonArr.get(k).getAsJsonObject();
                        String time = jo.get("time").getAsString();
                        int heartRate = jo.get("heartRate").getAsInt();
                        int sys = jo.get("sys").getAsInt();
                        int dia = jo.get("dia").getAsInt();
                        String dataID = jo.get("dataID").getAsString();
                        boolean isAFW = jo.get("flag_have_ihb").getAsBoolean();
                        int isHsdStatus = jo.get("flag_hsd_status").getAsInt();
                        SampleData sampleData = new SampleData();
                        sampleData.deviceID = device.getId();
                        sampleData.deviceId = device.getId();
                        sampleData.deviceModel = device.getModel();
                        // The device type key is chosen from the device name prefix. Any name
                        // without the first prefix is labelled with the second type.
                        if (device.getName().startsWith("BP5C")) {
                            sampleData.putData(DataType.DataKey.deviceType, "BP5C");
                        } else {
                            sampleData.putData(DataType.DataKey.deviceType, "BP5S");
                        }
                        sampleData.deviceSN = "N/A";
                        sampleData.deviceName = device.getName();
                        sampleData.putData(DataType.DataKey.flash, Boolean.TRUE);
                        sampleData.putData("dataID", dataID);
                        sampleData.putData(BP5SConstant.DataKeys.sys, sys);
                        sampleData.putData(BP5SConstant.DataKeys.dia, dia);
                        // Attaches the last polled battery level. The value is -1 if no battery
                        // reading has arrived yet.
                        sampleData.putData(DataType.DataKey.battery, currentBatteryLevel());
                        sampleData.putData(BP5SConstant.DataKeys.heartRate, heartRate);
                        sampleData.putData(BP5SConstant.DataKeys.hsdValue, isHsdStatus != 0);
                        sampleData.putData(BP5SConstant.DataKeys.arrhythmia, isAFW);
                        sampleData.putData(DataType.DataKey.deviceInfo, GSON.toJson(device.getExtras()));
                        // On a bad time string, the current callback gets an error for that record
                        // and the loop moves to the next one. Records that parsed are still
                        // delivered at the end, so a caller may see an error followed by a
                        // completion.
                        try {
                            long timeStamp = DateFormat.parse(time, DATE_FORMAT);
                            sampleData.setTime(timeStamp);
                            sampleData.putData(DataType.DataKey.time, timeStamp);
                        } catch (ParseException e) {
                            e.printStackTrace();
                            LogUtils.d(TAG, LogCommon.getPrefix(device, Bp5sDeviceMaster.this) + ", " + e.getMessage());
                            if (requestExecutor.getCurrentCall() != null) {
                                requestExecutor.getCurrentCall().getCallback().onError(ResultEnum.DATA_JSON_ERROR.code, "error time format(" + DATE_FORMAT + "): " + time);
                            }
                            continue;
                        }
                        sampleData.putData(DataType.DataKey.receiveTime, System.currentTimeMillis());
                        // Guesses the record's unit from the diastolic value. For example, dia 80
                        // is tagged mmHg and dia 10 is tagged kPa, because readings below 30 are
                        // taken to be in kPa.
                        String checkUnit = "mmHg";
                        if (dia < 30) {
                            checkUnit = "kPa";
                        }
                        sampleData.putData(BP5SConstant.DataKeys.unit, checkUnit);
                        // The record is posted for saving before deviceId and recordTime are
                        // added. Those two keys are added for the list handed back to the caller.
                        DatabaseManager.postDataSaveEvent(new VitalData(sampleData));
                        sampleData.putData(DataType.DataKey.deviceId, device.getId());
                        sampleData.putData(DataType.DataKey.recordTime, sampleData.getTime());
                        sampleDataList.add(sampleData);
                    }
                    Map<String, Object> data = new HashMap<>();
                    data.put("data", sampleDataList);
                    LogUtils.v(TAG, LogCommon.getPrefix(device, Bp5sDeviceMaster.this) + ", " + GSON.toJson(data));
                    deliverResult(data);
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtils.e(TAG, LogCommon.getPrefix(device, Bp5sDeviceMaster.this) + ", " + e.getMessage());
                    deliverError(ResultEnum.DATA_JSON_ERROR.code, ResultEnum.DATA_JSON_ERROR + ", " + e.getMessage());
                }
            } else if ("offlinenum".equals(action)) {
                try {
                    JsonObject offlineJson = JsonParser.parseString(message).getAsJsonObject();
                    int offlinenum = offlineJson.get("offlinenum").getAsInt();
                    Map<String, Object> data = new HashMap<>();
                    data.put("offlineNum", offlinenum);
                    // Reports the stored record count under "offlineNum". Both the offline count
                    // request and the history request receive this reply.
                    deliverResult(data);
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtils.e(TAG, LogCommon.getPrefix(device, Bp5sDeviceMaster.this) + ", " + e.getMessage());
                    deliverError(ResultEnum.DATA_JSON_ERROR.code, ResultEnum.DATA_JSON_ERROR + ", " + e.getMessage());
                }
            } else if ("action_show_unit_display".equals(action)) {
                try {
                    LogUtils.d(TAG, LogCommon.getPrefix(device, Bp5sDeviceMaster.this) + ", " + message);
                    // Reads the requested unit back from the current request's params. If that
                    // fails, for example because there is no current call or no "unitName"
                    // parameter, the catch sets mmHg and the task still completes.
                    BP5SManager.UnitName unitName = (BP5SManager.UnitName) requestExecutor.getCurrentCall().getRequest().getParams().get("unitName");
                    displayUnit = unitName.name();
                    deliverResult(null);
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtils.e(TAG, LogCommon.getPrefix(device, Bp5sDeviceMaster.this) + ", " + e.getMessage());
                    displayUnit = BP5SManager.UnitName.mmHg.name();
                    deliverResult(null);
                }
            } else if ("action_set_mode".equals(action)) {
                LogUtils.d(TAG, LogCommon.getPrefix(device, Bp5sDeviceMaster.this) + ", " + message);
                deliverResult(null);
            } else if ("is_enable_offline".equals(action)) {
                try {
                    JsonObject offlineJson = JsonParser.parseString(message).getAsJsonObject();
                    // Reports under "isEnableOffline" whether the device's offline measuring is
                    // switched on.
                    boolean offlinestatus = offlineJson.get("offlinestatus").getAsBoolean();
                    Map<String, Object> data = new HashMap<>();
                    data.put("isEnableOffline", offlinestatus);
                    deliverResult(data);
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtils.e(TAG, LogCommon.getPrefix(device, Bp5sDeviceMaster.this) + ", " + e.getMessage());
                    deliverError(ResultEnum.DATA_JSON_ERROR.code, ResultEnum.DATA_JSON_ERROR + ", " + e.getMessage());
                }
            } else if ("function_info_bp".equals(action)) {
                try {
                    JsonObject functionJson = JsonParser.parseString(message).getAsJsonObject();
                    // 查询设备离线开关功能
                    boolean offlineMeasureFlag = functionJson.get("function_measure_offline_open").getAsBoolean();
                    // 设备显示kPa单位的功能
                    boolean unitKPa = functionJson.get("function_show_unit").getAsBoolean();
                    boolean upAirMeasureFlag = functionJson.get("upAirMeasureFlg").getAsBoolean();
                    int max_offline_count = functionJson.get("function_max_memory_capacity").getAsInt();
                    // The function info decides the display unit: a device that supports showing
                    // kPa is marked kPa, otherwise mmHg.
                    displayUnit = unitKPa ? "kPa" : "mmHg";
                    Map<String, Object> data = new HashMap<>();
                    // The JSON keys are renamed for callers. storeDeviceInfo maps them back to the
                    // raw function keys when it saves them on the device.
                    data.put("offlineMeasureFlag", offlineMeasureFlag);
                    data.put("upAirMeasureFlag", upAirMeasureFlag);
                    data.put("unitKPa", unitKPa);
                    data.put("maxHistoryCount", max_offline_count);
                    // Firmware and hardware versions come from the manager's per-device info JSON,
                    // looked up by the address without colons. If that JSON lacks either field,
                    // the whole reply fails as DATA_JSON_ERROR.
                    String infoObjectString = iHealthDevicesManager.getInstance().getDevicesIDPS(toPlainMac(device.getId()));
                    JsonObject deviceDetailInfo = JsonParser.parseString(infoObjectString).getAsJsonObject();
                    String fwVersion = deviceDetailInfo.get("firmwareversion").getAsString();
                    String hwVersion = deviceDetailInfo.get("hardwareversion").getAsString();
                    data.put("fwVersion", fwVersion);
                    data.put("hwVersion", hwVersion);
                    deliverResult(data);
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtils.e(TAG, LogCommon.getPrefix(device, Bp5sDeviceMaster.this) + ", " + e.getMessage());
                    deliverError(ResultEnum.DATA_JSON_ERROR.code, ResultEnum.DATA_JSON_ERROR + ", " + e.getMessage());
                }
            } else if ("online_pressure_bp".equals(action)) {
                try {
                    JsonObject onlineJson = JsonParser.parseString(message).getAsJsonObject();
                    // Live cuff pressure during a measurement. It goes to the callback's
                    // onComplete without completing the task, so more frames and the final result
                    // can follow, each tagged with its "action".
                    int pressure = onlineJson.get("pressure").getAsInt();
                    Map<String, Object> data = new HashMap<>();
                    data.put("pressure", pressure);
                    data.put("action", "ONLINE_PRESSURE_BP");
                    if (requestExecutor.getCurrentCall() != null) {
                        requestExecutor.getCurrentCall().getCallback().onComplete(data);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtils.e(TAG, LogCommon.getPrefix(device, Bp5sDeviceMaster.this) + ", " + e.getMessage());
                    if (requestExecutor.getCurrentCall() != null) {
                        requestExecutor.getCurrentCall().getCallback().onError(ResultEnum.DATA_JSON_ERROR.code, ResultEnum.DATA_JSON_ERROR + ", " + e.getMessage());
                    }
                }
            } else if ("online_pulsewave_bp".equals(action)) {
                try {
                    JsonObject onlineJson = JsonParser.parseString(message).getAsJsonObject();
                    Map<String, Object> data = new HashMap<>();
                    // Live pulse-wave frame with pressure, wave string and heartbeat flag. It is
                    // sent to the callback and the task stays open, like the pressure frames.
                    int pressure = onlineJson.get("pressure").getAsInt();
                    String wave = onlineJson.get("wave").getAsString();
                    boolean heartbeat = onlineJson.get("heartbeat").getAsBoolean();
                    data.put("pressure", pressure);
                    data.put("heartbeat", heartbeat);
                    data.put("wave", wave);
                    data.put("action", "ONLINE_PULSEWAVE_BP");
                    if (requestExecutor.getCurrentCall() != null) {
                        requestExecutor.getCurrentCall().getCallback().onComplete(data);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtils.e(TAG, LogCommon.getPrefix(device, Bp5sDeviceMaster.this) + ", " + e.getMessage());
                    if (requestExecutor.getCurrentCall() != null) {
                        requestExecutor.getCurrentCall().getCallback().onError(ResultEnum.DATA_JSON_ERROR.code, ResultEnum.DATA_JSON_ERROR + ", " + e.getMessage());
                    }
                }
            } else if ("online_result_bp".equals(action)) {
                // Final live result. It is built like a history record but flagged as not from
                // flash, timestamped with the receive time and tagged with displayUnit instead of
                // a unit guessed from the value.
                JsonObject onlineJson = JsonParser.parseString(message).getAsJsonObject();
                int heartRate = onlineJson.get("heartRate").getAsInt();
                int sys = onlineJson.get("sys").getAsInt();
                int dia = onlineJson.get("dia").getAsInt();
                String dataID = onlineJson.get("dataID").getAsString();
                boolean arrhythmia = onlineJson.get("arrhythmia").getAsBoolean();
                boolean hsd = onlineJson.get("hsd").getAsBoolean();
                SampleData sampleData = new SampleData();
                sampleData.deviceID = device.getId();
                sampleData.deviceId = device.getId();
                sampleData.deviceSN = "N/A";
                sampleData.deviceModel = device.getModel();
                if (device.getName().startsWith("BP5C")) {
                    sampleData.putData(DataType.DataKey.deviceType, "BP5C");
                } else {
                    sampleData.putData(DataType.DataKey.deviceType, "BP5S");
                }
                sampleData.deviceName = device.getName();
                sampleData.putData(DataType.DataKey.flash, Boolean.FALSE);
                sampleData.putData("dataID", dataID);
                sampleData.putData(BP5SConstant.DataKeys.sys, sys);
                sampleData.putData(BP5SConstant.DataKeys.dia, dia);
                sampleData.putData(DataType.DataKey.battery, currentBatteryLevel());
                sampleData.putData(BP5SConstant.DataKeys.heartRate, heartRate);
                sampleData.putData(BP5SConstant.DataKeys.hsdValue, hsd);
                sampleData.putData(BP5SConstant.DataKeys.arrhythmia, arrhythmia);
                // 实时测量数据使用当前时间（精确到秒）作为time和recordTime
                long timeStamp = System.currentTimeMillis() / 1000 * 1000;
                // For example, 1700000123456 ms becomes 1700000123000. The same value is used as
                // time, receiveTime and recordTime.
                sampleData.setTime(timeStamp);
                sampleData.putData(DataType.DataKey.time, timeStamp);
                sampleData.putData(DataType.DataKey.receiveTime, timeStamp);
                sampleData.putData(DataType.DataKey.deviceInfo, GSON.toJson(device.getExtras()));
                sampleData.putData(BP5SConstant.DataKeys.unit, displayUnit);
                DatabaseManager.postDataSaveEvent(new VitalData(sampleData));
                sampleData.putData(DataType.DataKey.deviceId, device.getId());
                sampleData.putData(DataType.DataKey.recordTime, timeStamp);
                Map<String, Object> data = new HashMap<>();
                data.put("data", sampleData);
                data.put("action", "ONLINE_RESULT_BP");
                // Ends the measurement by completing the task itself, unlike the streaming frames,
                // which only reached the callback.
                if (requestExecutor.getCurrentCall() != null) {
                    requestExecutor.getCurrentCall().onComplete(data);
                }
            } else if ("action_delete_all_memory_success".equals(action)) {
                LogUtils.d(TAG, LogCommon.getPrefix(device, Bp5sDeviceMaster.this) + ", " + message);
                // Confirms the delete-all command. The task completes with no data.
                deliverResult(null);
            } else if ("interrupted_bp".equals(action)) {
                LogUtils.d(TAG, LogCommon.getPrefix(device, Bp5sDeviceMaster.this) + ", " + message);
                // Confirms an interrupt sent by stopMeasure. The stop task, which is current by
                // then, completes with null.
                deliverResult(null);
            } else if ("zoreing_bp".equals(action)) {
                LogUtils.d(TAG, LogCommon.getPrefix(device, Bp5sDeviceMaster.this) + ", " + message);
                Map<String, Object> data = new HashMap<>();
                data.put("data", null);
                data.put("action", "ZOREING_BP");
            } else if ("zoreover_bp".equals(action)) {
                LogUtils.d(TAG, LogCommon.getPrefix(device, Bp5sDeviceMaster.this) + ", " + message);
                Map<String, Object> data = new HashMap<>();
                data.put("data", null);
                data.put("action", "ZOREOVER_BP");
            }
        }

        @Override
        public void onUserStatus(String userName, int status) {
            LogUtils.i(TAG, LogCommon.getPrefix(device, Bp5sDeviceMaster.this) + ", username: " + userName + ", userState: " + status);
        }
    };

    /**
     * The following helpers each forward a single command to control. They assume bindDevice has
     * set it.
     */
    public void deleteAllMemory() {
        control.deleteMemoryData();
    }


    public final void applyUnitDisplay(BP5SManager.UnitName unitName) {
        // Compares ordinals, so mmHg is sent as 0 and any other unit as 1.
        int unitValue = unitName.ordinal() == BP5SManager.UnitName.mmHg.ordinal() ? 0 : 1;
        control.setUnitDisplay(unitValue);
    }

    public void fetchOfflineDataNum() {
        control.getOfflineDataNum();
    }

    public void fetchOfflineData() {
        control.getOfflineData();
    }


    public final void setOfflineMode(boolean enable) {
        // Sends mode 1 to enable offline measuring and 0 to disable it.
        control.setMode(enable ? 1 : 0);
    }

    /**
     * Volatile because it is written from the connect path, the main-thread timeout and the device
     * callbacks, and read by the public state queries.
     */
    public volatile int state = STATE_DISCONNECTED;

    @Override
    public void onDisConnecting(String deviceMac, boolean forceDisconnect) {
        // A disconnect in progress counts as RELEASED, which blocks any further disconnect or
        // release calls while it completes.
        state = STATE_RELEASED;
        super.onDisConnecting(deviceMac, forceDisconnect);
    }

    @Override
    public void onConnecting(String deviceMac) {
        // CONNECTING makes isConnecting() true until a status-1 or failure event moves it on.
        state = STATE_CONNECTING;
        LogUtils.i(LogCommon.getPrefix(device, this) + ", BluetoothConnectListener#onConnecting(" + deviceMac + ")");
        if (connectListener != null) {
            connectListener.onConnecting(device);
        }
    }

    @Override
    public void onConnected(String deviceMac) {
        state = STATE_CONNECTED;
        // 从设备列表中拿出最新的设备信息
        Device d = DeviceCache.getInstance().getDevice(deviceMac);
        // If the device cache holds a newer entry for this address, the held Device is updated
        // before the listener is told of the connection.
        if (d != null) {
            updateDeviceInfo(d);
        }
        LogUtils.i(LogCommon.getPrefix(device, this) + ", BluetoothConnectListener#onConnected(" + deviceMac + ")");
        if (connectListener != null) {
            connectListener.onConnected(device);
        }
        // The timeout is cancelled only after the listener has been told of the connection, and
        // before binding starts.
        mainHandler.removeCallbacks(connectTimeoutTask);
        // Starts the post-connect chain: bindDevice, then applyMmHgUnit, then storeDeviceInfo,
        // then notifyDeviceReady.
        bindDevice(deviceMac);
    }

    @Override
    public void onDisconnected(String deviceMac, boolean forceDisconnect) {
        // Completes any running task with null first, so a caller waiting on a command is not left
        // waiting after the link drops.
        deliverResult(null);
        state = STATE_DISCONNECTED;
        super.onDisconnected(deviceMac, forceDisconnect);
    }

    @Override
    public void onError(String deviceMac, int errorCode, String errorMsg) {
        // Any connect error, including the timeout, leaves state DISCONNECTED before the base
        // class reports it.
        state = STATE_DISCONNECTED;
        super.onError(deviceMac, errorCode, errorMsg);
    }

    @Override
    public void onStart(String deviceMac) {
        if (connectListener != null) {
            connectListener.onStart(device);
        }
    }

    /**
     * Third step of the setup chain. It reads the function info, stores each entry on the device
     * and then marks the device ready. An error instead disconnects and reports the error to the
     * connect listener.
     */
    public final void storeDeviceInfo() {
        readDeviceInfo(device, new Callback() {
            @Override
            public void onComplete(Map<String, Object> data) {
                try {
                    // Keys are stored under the device's raw function names. For example,
                    // "unitKPa" is saved as "function_show_unit" and "maxHistoryCount" as
                    // "function_max_memory_capacity". Other keys, such as the versions, keep their
                    // own names.
                    for (Map.Entry<String, Object> entry : data.entrySet()) {
                        String key = entry.getKey();
                        Object value = entry.getValue();
                        if (key.equals("unitKPa")) {
                            device.putExtraInfo("function_show_unit", value);
                        } else if (key.equals("offlineMeasureFlag")) {
                            device.putExtraInfo("function_measure_offline_open", value);
                        } else if (key.equals("upAirMeasureFlag")) {
                            device.putExtraInfo("upAirMeasureFlg", value);
                        } else if (key.equals("maxHistoryCount")) {
                            device.putExtraInfo("function_max_memory_capacity", value);
                        } else {
                            device.putExtraInfo(key, value);
                        }

                    }
                } catch (Exception e) {
                    LogUtils.e(TAG, LogCommon.getPrefix(device, Bp5sDeviceMaster.this) + ", " + e.getMessage());
                }
                // Runs even if storing an entry threw, so a malformed entry does not stop the
                // device from becoming ready.
                Bp5sDeviceMaster.this.notifyDeviceReady(connectListener);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                LogUtils.w(TAG, LogCommon.getPrefix(device) + ", code = " + errorCode + ", msg = " + errorMsg);
                // A failed setup step disconnects without it counting as caller-requested, then
                // hands the device's error code to the connect listener.
                disconnect();
                if (connectListener != null) {
                    connectListener.onError(device, errorCode, errorMsg);
                }
            }
        });
    }

    /**
     * Second step after the connection. It limits callback delivery to this device's address,
     * takes its control and then sends the first command.
     */
    public final void bindDevice(String deviceMac) {
        iHealthDevicesManager.getInstance().addCallbackFilterForAddress(clientCallbackId, toPlainMac(device.getId()));
        // Assigning control here is what lets the guard in the command methods pass. Any command
        // sent before this point fails with BP5_SDK_NOT_Initialize.
        control = iHealthDevicesManager.getInstance().getBp5sControl(toPlainMac(device.getId()));
        // mmHg is always set first. Its successful reply triggers storeDeviceInfo, which in turn
        // may set displayUnit to kPa from the function info.
        applyMmHgUnit();
    }

    /**
     * Setting the unit to mmHg is the gate of the setup chain. Only a successful reply goes on to
     * read the device info, and a failure disconnects and reports the error.
     */
    public final void applyMmHgUnit() {
        setUnit(device, BP5SManager.UnitName.mmHg, new Callback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onComplete(Map<String, Object> data) {
                storeDeviceInfo();
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                LogUtils.w(TAG, LogCommon.getPrefix(device) + ", code = " + errorCode + ", msg = " + errorMsg);
                disconnect();
                if (connectListener != null) {
                    connectListener.onError(device, errorCode, errorMsg);
                }
            }
        });
    }

    /**
     * Completes whatever task the dispatcher has as current. If none is, the result is dropped, so
     * replies that arrive after a task was cancelled go nowhere.
     */
    public final void deliverResult(Map<String, Object> data) {
        if (this.requestExecutor.getCurrentCall() != null) {
            this.requestExecutor.getCurrentCall().onComplete(data);
        }
    }

    /**
     * Fails the dispatcher's current task in the same way. It does nothing when no task is
     * current.
     */
    public final void deliverError(int errorCode, String errorMsg) {
        if (this.requestExecutor.getCurrentCall() != null) {
            this.requestExecutor.getCurrentCall().onError(errorCode, errorMsg);
        }
    }

    /**
     * Gives the address form that the manager expects. For example, "AA:BB:CC:DD:EE:FF" becomes
     * "AABBCCDDEEFF".
     */
    public final String toPlainMac(String mac) {
        return mac.replace(":", "");
    }

    public final void startMeasurement() {
        control.startMeasure();
    }

    public final void interruptMeasurement() {
        control.interruptMeasure();
    }

    public final void disconnectControl() {
        control.disconnect();
    }

    public final void fetchFunctionInfo() {
        control.getFunctionInfo();
    }

    public final void fetchBattery() {
        control.getBattery();
    }

    public final void reconnectDevice() {
        // Asks the manager to connect by the colon-free address and the model string, with an
        // empty first argument. The result arrives later through onDeviceConnectionStateChange.
        iHealthDevicesManager.getInstance().connectDevice("", device.getId().replace(":", ""), DeviceInfoUtils.getModel(device).toString());
    }

    /**
     * Builds a request with no params for the commands that need only a type and a timeout.
     */
    public final Bp5CommandRequest buildRequest(int instruction, int timeout) {
        return new Bp5CommandRequest.CommandRequestBuilder()
                .setTimeout(timeout)
                .setType(instruction)
                .build();
    }

    /**
     * Maps a request type to the control call that makes the device answer. The reply then comes
     * back through onDeviceNotify. A SET_UNIT or SET_OFFLINE_DETECTOR request without its
     * parameter sends nothing.
     */
    public void handleRequest(final Bp5CommandRequest request) {
        if (request.getType() == INSTRUCTION_START_MEASUREMENT) {
            startMeasurement();
        } else if (request.getType() == INSTRUCTION_READ_DEVICE_INFO) {
            fetchFunctionInfo();
        } else if (request.getType() == INSTRUCTION_SET_UNIT) {
            if (request.getParams().get("unitName") != null) {
                BP5SManager.UnitName unitName = (BP5SManager.UnitName) request.getParams().get("unitName");
                applyUnitDisplay(unitName);
            }
        } else if (request.getType() == INSTRUCTION_READ_DEVICE_BATTERY) {
            fetchBattery();
        } else if (request.getType() == INSTRUCTION_DELETE_ALL_HISTORY_DATA) {
            deleteAllMemory();
        } else if (request.getType() == INSTRUCTION_SET_OFFLINE_DETECTOR) {
            if (request.getParams().get("isOffline") != null) {
                boolean isOffline = ((Boolean) request.getParams().get("isOffline")).booleanValue();
                setOfflineMode(isOffline);
            }
        } else if (request.getType() == INSTRUCTION_GET_OFFLINE_DATA_NUM) {
            fetchOfflineDataNum();
        } else if (request.getType() == INSTRUCTION_READ_HISTORY_DATA) {
            fetchOfflineData();
        } else if (request.getType() == INSTRUCTION_STOP_MEASUREMENT) {
            interruptMeasurement();
        } else if (request.getType() == INSTRUCTION_READ_HISTORY) {
            // Reading history first asks the device for the stored record count, the same call
            // used for GET_OFFLINE_DATA_NUM.
            fetchOfflineDataNum();
        }

    }


    /**
     * Replaces any running poll. A zero or negative interval only cancels. startWith(0L) makes the
     * first read happen at once, and later reads follow at intervalMs, 2 * intervalMs and so on.
     */
    public final void startBatteryPolling(final long intervalMs) {
        cancelBatteryPolling();
        if (intervalMs <= 0) {
            return;
        }
        batteryPollDisposable = Observable
                .interval(intervalMs, TimeUnit.MILLISECONDS)
                .startWith(0L)
                .flatMap(new io.reactivex.functions.Function<Long, ObservableSource<?>>() {
                    @Override
                    public ObservableSource<Object> apply(Long aLong) throws Exception {
                        // Each tick enqueues a battery read. On success, the returned map replaces
                        // batteryData, which getExtras and currentBatteryLevel read. Errors are
                        // ignored until the next tick.
                        readDeviceBattery(device, new Callback() {
                            @Override
                            public void onComplete(Map<String, Object> data) {
                                batteryData = data;
                            }

                            @Override
                            public void onError(int errorCode, String errorMsg) {
                            }
                        });
                        // Returns a source that completes at once, so flatMap emits nothing. Only
                        // the enqueue above has an effect.
                        return Observer::onComplete;
                    }
                })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe();
    }


    /**
     * Safe to call when no poll is running. The field is always cleared, so startBatteryPolling
     * begins from a clean state.
     */
    public final void cancelBatteryPolling() {
        if (batteryPollDisposable != null && !batteryPollDisposable.isDisposed()) {
            batteryPollDisposable.dispose();
        }
        batteryPollDisposable = null;
    }

    /**
     * Returns the "battery" value from the last battery reply, or -1 when no reply has arrived.
     * The history and live result records copy this value into their battery key.
     */
    public final int currentBatteryLevel() {
        if (this.batteryData != null && batteryData.containsKey("battery")) {
            return (Integer) this.batteryData.get("battery");
        }
        return -1;
    }
}
