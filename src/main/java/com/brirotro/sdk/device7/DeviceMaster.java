/*
 * Manages one BLE device's session on top of the shared BleDeviceManager. connect() hands this
 * object in as the connection listener, and each connection callback is relayed to connectListener
 * with the Device in place of the MAC string. Once services are ready, an RSSI read runs, the
 * characteristic listener is registered and the device is marked ready. Characteristic
 * notifications, and raw byte lists posted on the EventBus, go through characteristicSubject, are
 * filtered by address and payload, and are handed to onCharacteristicData. forwardingDataListener
 * fans received data out to the data, status and sample listeners, and close(), run on disconnect
 * or error, tears down the stream, pending requests, wake lock and EventBus registration.
 */
package com.brirotro.sdk.device7;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.DataReceiveListener;
import com.brirotro.sdk.DeviceStatusListener;
import com.brirotro.sdk.SampleDataReceiveListener;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.ble.BluetoothConnectListener;
import com.brirotro.sdk.common.ble.connect.BleConnectListener;
import com.brirotro.sdk.common.ble.connect.BleConnectOptions;
import com.brirotro.sdk.common.ble.connect.event.CharacteristicChangedEvent;
import com.brirotro.sdk.common.ble.connect.request.ConnectionPriorityRequest;
import com.brirotro.sdk.common.ble.connect.request.MtuRequest;
import com.brirotro.sdk.common.ble.connect.request.NotifyRequest;
import com.brirotro.sdk.common.ble.connect.request.ReadRemoteRssi;
import org.greenrobot.eventbus.Subscribe;
import com.brirotro.sdk.common.utils.EventBusHelper;
import com.brirotro.sdk.common.utils.StringUtils;
import com.brirotro.sdk.common.utils.log.LogUtils;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.subjects.Subject;
import io.reactivex.subjects.PublishSubject;
import com.brirotro.sdk.logging2.LogEventHelper;
import com.brirotro.sdk.connect2.ConnectWatchDog;
import com.brirotro.sdk.model.BatteryInfo;
import com.brirotro.sdk.device.vv330.DataStreamMode;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.PatchStatusInfo;
import com.brirotro.sdk.model.Profile;
import com.brirotro.sdk.model.SampleData;
import com.brirotro.sdk.utils.LogCommon;
import com.brirotro.sdk.common.ble.BleDeviceManager;
import com.brirotro.sdk.transformer.EventTransformer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Coordinates one device's connection. It receives connection and characteristic callbacks from
 * the shared BleDeviceManager, turns them into device-level calls on connectListener, and sends
 * decoded data out through forwardingDataListener. One instance serves one connection: close()
 * completes the subject, disposes subscriptions and drops the listeners.
 */
public class DeviceMaster implements BleConnectListener, BleDeviceManager.CharacteristicListener {

    public static final String                          TAG               = "DeviceMaster";
    /**
     * Every characteristic event passes through this subject, so all events reach
     * processCharacteristic through the one subscription made in the constructor. close()
     * completes it and sets the field to null.
     */
    public              Subject<CharacteristicChangedEvent> characteristicSubject = PublishSubject.<CharacteristicChangedEvent>create();
    /**
     * Set by connect() and by disconnect(listener). Every BleConnectListener callback below
     * forwards to it, and close() does not clear it, so onDisconnected and onError can still
     * report after tearing down.
     */
    public              BluetoothConnectListener        connectListener;
    /**
     * Set only by connect(). notifyDeviceReady reads this field rather than the options passed to
     * setUpConnection, so connect() must run before the ready step.
     */
    public              BleConnectOptions               connectOptions;
    public              BleDeviceManager               connectionManager;
    public              Context                         appContext;
    public              DeviceHub                       deviceHub;
    /**
     * Partial wake lock tagged with the device id. It is acquired in onStart if not already held
     * and released in close(), which then sets the field to null.
     */
    public              PowerManager.WakeLock           wakeLock;

    /**
     * True from notifyDeviceReady until close(). Being volatile, a write here is seen by isReady()
     * callers on any thread.
     */
    public volatile boolean ready;

    /**
     * Holds the subject subscription made in the constructor. Once disposed, a CompositeDisposable
     * also disposes anything added to it later.
     */
    public CompositeDisposable          disposables = new CompositeDisposable();
    public Device                       device;

    /**
     * 上报数据监听器
     */
    public DataReceiveListener          dataListener;
    /**
     * Receives the device info, flash, lead and battery callbacks from forwardingDataListener, but
     * not onReceiveData.
     */
    public DeviceStatusListener         statusListener;
    /**
     * Receives only SampleData payloads taken from onReceiveData maps.
     */
    public SampleDataReceiveListener    sampleDataListener;

    public volatile long messageSN;

    public volatile long lastTime;
    /** Phone time at which lastTime, the device clock, was read. */
    public volatile long sessionStartTime;
    public ConnectWatchDog watchDog;
    /**
     * Elapsed realtime of the last refreshRssi request. It starts at 0, so the first call goes
     * through once the clock is past 2000 ms.
     */
    public long lastRssiRequestTime;
    /**
     * Main-looper handler. close() removes all of its callbacks and messages, so nothing posted to
     * it may be needed after teardown.
     */
    public Handler mainHandler;

    /**
     * Set by onInitProfileEvent when a ProfileEvent for this device arrives.
     */
    public Profile profile;


    /**
     * Keeps only the application context. Creates the wake lock, takes the BleDeviceManager
     * singleton, subscribes to characteristicSubject and registers with the EventBus, so
     * ProfileEvent and RawBytesEvent reach this instance until close() unregisters it.
     */
    public DeviceMaster(Context context, DeviceHub deviceHub, Device device) {
        this.appContext = context.getApplicationContext();
        this.device = device;
        this.deviceHub = deviceHub;


        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, device.getId());

        this.connectionManager = BleDeviceManager.getInstance();
        this.mainHandler = new Handler(Looper.getMainLooper());

        // Stream errors are only logged. Under RxJava, an exception thrown from
        // dispatchCharacteristic goes to this error handler and ends the subscription.
        disposables.add(
                characteristicSubject.compose(new EventTransformer<>()).subscribe(this::dispatchCharacteristic, e -> LogUtils.e(e)));
        EventBusHelper.register(this);
    }

    private void dispatchCharacteristic(CharacteristicChangedEvent event) throws Exception {
        processCharacteristic(event);
    }

    /**
     * Drops an event unless it meets three conditions. It must be for this device (getAddress()
     * must exactly equal the device id, case included), carry a characteristic with a UUID, and
     * have at least one byte. For example, an event from another address, or one with a
     * zero-length array, returns without reaching onCharacteristicData.
     */
    public final void processCharacteristic(CharacteristicChangedEvent event) {
        if (event.device == null || event.device.getAddress().isEmpty() || !event.device.getAddress().equals(device.getId())) {
            return;
        }

        if (event.characteristic == null || event.characteristic.getUuid() == null ) {
            return;
        }

        if (event.data == null || event.data.length == 0) {
            return;
        }
        // onCharacteristicData has an empty body in this class, so payloads are parsed only where
        // it is overridden.
        onCharacteristicData(device, event.characteristic, event.data);
    }

    public long getLastTime() {
        return lastTime;
    }

    /**
     * Returns a new, empty map on each call, so callers may modify it without affecting this
     * master.
     */
    public Map<String, Object> getExtras() {
        return new HashMap<>();
    }

    /**
     * Copies only usable fields from the given device: a blank name is skipped and an RSSI of
     * exactly -100 is not copied, so the current values stay in those cases.
     */
    public void updateDeviceInfo(Device device) {
        if (device != null) {
            if (!StringUtils.isEmpty(device.getName())) {
                this.device.setName(device.getName());
            }

            if (device.getRssi() != -100) {
                this.device.setRssi(device.getRssi());
            }
        }
    }

    /**
     * Throttled background RSSI refresh, with at most one read per 2000 ms of elapsed realtime.
     * Example: after a read at 10000 ms, a call at 11500 returns early (1500 < 2000) and a call at
     * 12000 sends a new read. Errors are ignored and logging is off.
     */
    public void refreshRssi() {
        // 2000ms时间内只读取一次 rssi
        if (SystemClock.elapsedRealtime() - lastRssiRequestTime < 2000) {
            return;
        }

        // The timestamp is taken when the request is sent, not when it completes, so a slow or
        // failed read still blocks new requests for the next 2000 ms.
        lastRssiRequestTime = SystemClock.elapsedRealtime();
        connectionManager.readRemoteRssi(device.getId(), new ReadRemoteRssi.ReadRssiListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onComplete(int rssi, int status) {
                // Writes straight into device; the status code is not checked.
                device.setRssi(rssi);
            }

            @Override
            public void onError(int code, String msg) {

            }
        },false);

    }

    public Device getDevice() {
        return device;
    }

    public DataReceiveListener getDataListener() {
        return dataListener;
    }

    public void setDataListener(DataReceiveListener dataListener) {
        this.dataListener = dataListener;
    }

    public void setStatusListener(DeviceStatusListener statusListener) {
        this.statusListener = statusListener;
    }

    public void setSampleDataListener(SampleDataReceiveListener sampleDataListener) {
        this.sampleDataListener = sampleDataListener;
    }

    public void clearDataListener() {
        this.dataListener = null;
    }

    public void clearStatusListener() {
        this.statusListener = null;
    }

    public void clearSampleDataListener() {
        this.sampleDataListener = null;
    }

    public void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }

    /**
     * Fans each callback out to whichever listeners are set at call time, skipping any that are
     * null, so clearing one in close() stops delivery to that one only. onReceiveData reaches the
     * data and sample listeners but not statusListener. The other callbacks reach dataListener and
     * statusListener but not the sample listener.
     */
    public DataReceiveListener forwardingDataListener = new DataReceiveListener() {
        @Override
        public void onReceiveData(Device device, Map<String, Object> map) {
            Object data = null;
            if (dataListener != null) {
                dataListener.onReceiveData(device, map);
            }

            // Only maps whose "data" value is a SampleData reach the sample listener, with that
            // sample's isFlash() as the flag. A map without that key, or with another value type,
            // reaches dataListener alone, because instanceof is false for null.
            if (sampleDataListener != null && (map.get("data") instanceof SampleData)) {
                data = map.get("data");
                SampleData sampleData = (SampleData) data;
                sampleDataListener.onReceiveSampleData(device, sampleData.isFlash(), sampleData);
            }
        }

        @Override
        public void onDeviceInfoUpdate(Device device, Map<String, Object> map) {
            if (dataListener != null) {
                dataListener.onDeviceInfoUpdate(device, map);
            }
            if (statusListener != null) {
                statusListener.onDeviceInfoUpdate(device, map);
            }
        }

        @Override
        public void onFlashUploadFinish(Device device) {
            if (dataListener != null) {
                dataListener.onFlashUploadFinish(device);
            }
            if (statusListener != null) {
                statusListener.onFlashUploadFinish(device);
            }

        }

        @Override
        public void onFlashStatusChange(Device device, int status) {
            if (dataListener != null) {
                dataListener.onFlashStatusChange(device, status);
            }
            if (statusListener != null) {
                statusListener.onFlashStatusChange(device, status);
            }
        }

        @Override
        public void onLeadStatusChange(Device device, boolean isLeadStatus) {
            // Logs the lead change against this master's device, not the device argument, before
            // either listener runs.
            LogEventHelper.postEventWithLeadStatus(DeviceMaster.this.getDevice(), "leadStatus", isLeadStatus);
            if (dataListener != null) {
                dataListener.onLeadStatusChange(device, isLeadStatus);
            }
            if (statusListener != null) {
                statusListener.onLeadStatusChange(device, isLeadStatus);
            }
        }

        @Override
        public void onBatteryChange(Device device, Map<String, Object> map) {
            if (dataListener != null) {
                dataListener.onBatteryChange(device, map);
            }
            if (statusListener != null) {
                statusListener.onBatteryChange(device, map);
            }
        }

    };


    public void handleCommand(RealCommand command) {

    }

    /**
     * A failed RSSI read aborts the connection: pending requests are cancelled and the error goes
     * to connectListener. A successful read continues to setUpConnection even if "rssi" is missing
     * or not an Integer.
     */
    public void readRssiThenConnect(BluetoothConnectListener connectListener, BleConnectOptions options) {
        readRssi(new Callback() {
            @Override
            public void onComplete(Map<String, Object> resultMap) {
                if (resultMap.get("rssi") != null && (resultMap.get("rssi") instanceof Integer)) {
                    Integer rssi = (Integer) resultMap.get("rssi");
                    device.setRssi(rssi);
                }

                setUpConnection(connectListener, options);
            }

            @Override
            public void onError(int code, String msg) {
                // On failure, pending requests for this device id are cancelled. ready stays false
                // and no characteristic listener is registered.
                DeviceMaster.this.cancelRequests();

                if(connectListener != null) {
                    connectListener.onError(device, code, msg);
                }
            }
        });
    }

    /**
     * Does nothing in this class; processCharacteristic calls it once for each event that passes
     * its filters.
     */
    public void onCharacteristicData(Device device, BluetoothGattCharacteristic characteristic, byte[] value) {
    }

    /**
     * Skipped when the device or its id is blank, so no request is made with an empty id.
     */
    public void cancelRequests() {
        if (this.device != null && StringUtils.isNotBlank(this.device.getId())) {
            connectionManager.cancelRequests(this.device.getId());
        }
    }



    /**
     * Posts on the default EventBus, where every registered DeviceMaster receives it;
     * onInitProfileEvent keeps the profile only in the master whose device equals the given one.
     */
    public static void postProfileEvent(Device device, Profile profile) {
        ProfileEvent profileEvent = new ProfileEvent();
        profileEvent.device = device;
        profileEvent.profile = profile;
        EventBusHelper.getDefault().post(profileEvent);
    }

    /**
     * Same as readRssi(callback, true): the result is logged and the flag is passed to the
     * manager.
     */
    public void readRssi(final Callback callback) {
        readRssi(callback,true);
    }

    /**
     * Turns the manager's RSSI listener into a Callback. Success yields a map whose single key
     * "rssi" holds the int reading, and errors pass their code and message unchanged. callback
     * must be non-null, since every path calls it.
     */
    public void readRssi(final Callback callback, boolean isPrintLog) {
        connectionManager.readRemoteRssi(device.getId(), new ReadRemoteRssi.ReadRssiListener() {
            @Override
            public void onStart() {
                callback.onStart();
            }

            @Override
            public void onComplete(int rssi, int status) {
                if (isPrintLog){
                    LogUtils.i(LogCommon.getPrefix(device, DeviceMaster.this) + ", readRemoteRssi onComplete(rssi = " + rssi + ", status = " + status + ")");
                }
                Map<String, Object> resultMap = new HashMap<>();
                resultMap.put("rssi", rssi);
                callback.onComplete(resultMap);
            }

            @Override
            public void onError(int code, String msg) {
                if (isPrintLog){
                    LogUtils.w(LogCommon.getPrefix(device, DeviceMaster.this) + ", readRemoteRssi onError(code = " + code + ", msg = " + msg + ")");
                }
                callback.onError(code, msg);
            }
        },isPrintLog);
    }

    /**
     * The "mtu" key holds the value reported back to the manager's listener, whose parameter
     * shadows this one, so it can differ from the value asked for.
     */
    public void requestMtu(int mtu, final Callback callback,boolean isPrintLog) {
        connectionManager.requestMtu(device.getId(), mtu, new MtuRequest.MtuListener() {
            @Override
            public void onStart() {
                callback.onStart();
            }

            @Override
            public void onComplete(int mtu, int status) {
                if (isPrintLog) {
                    LogUtils.i(LogCommon.getPrefix(device, DeviceMaster.this) + ", requestMtu onComplete(mtu = " + mtu + ", status = " + status + ")");
                }
                Map<String, Object> resultMap = new HashMap<>();
                resultMap.put("mtu", mtu);
                callback.onComplete(resultMap);
            }

            @Override
            public void onError(int code, String msg) {
                if(isPrintLog){
                    LogUtils.w(LogCommon.getPrefix(device, DeviceMaster.this) + ", readRemoteRssi onError(code = " + code + ", msg = " + msg + ")");
                }
                callback.onError(code, msg);
            }
        },isPrintLog);
    }

    /**
     * autoConnect and watchDevice call watchDog directly, so it must be set before the ready step
     * or a manual disconnect reaches them.
     */
    public void setWatchDog(ConnectWatchDog mConnectWatchDog) {
        this.watchDog = mConnectWatchDog;
    }

    /**
     * The characteristic listener is registered before ready is set and onDeviceReady is sent, so
     * it is already in place when callers are told the device is ready.
     */
    public void setUpConnection(BluetoothConnectListener connectListener, BleConnectOptions options) {
        registerConnectCallback(connectListener, options);
        notifyDeviceReady(connectListener);
    }

    /**
     * Copies patch status into the device extras. The two optional extras are copied only when
     * present, and a non-Boolean value under either key would throw ClassCastException at the
     * cast.
     */
    public void storePatchStatus(PatchStatusInfo patchStatusInfo) {
        setExtraInfo("patchLeadStatus", patchStatusInfo.isLeadOn());
        setExtraInfo("patchSamplingStatus", patchStatusInfo.isSampling());

        Boolean leadOffAccEnable = (Boolean) patchStatusInfo.getExtra("leadOffAccEnable");
        if (leadOffAccEnable != null)
            setExtraInfo("leadOffAccEnable", leadOffAccEnable);

        Boolean accSamplingEnable = (Boolean) patchStatusInfo.getExtra("accSamplingEnable");
        if (accSamplingEnable != null)
            setExtraInfo("accSamplingEnable", accSamplingEnable);
    }

    /**
     * Stores level and status under fixed extra keys, overwriting the previous values.
     */
    public void storeBatteryInfo(BatteryInfo battery) {
        setExtraInfo("batteryLevel", battery.getLevel());
        setExtraInfo("batteryStatus", battery.getStatus());
    }

    /**
     * First registers with the watchdog if connectOptions asks for auto connect, then sets ready
     * before onDeviceReady, so isReady() is already true inside that callback.
     */
    public void notifyDeviceReady(BluetoothConnectListener connectListener) {
        autoConnect(device, connectOptions);
        ready = true;
        LogUtils.i(LogCommon.getPrefix(device, this) + ", BluetoothConnectListener#onDeviceReady()");

        if (connectListener != null) {
            connectListener.onDeviceReady(device);
        }
    }

    /** Disconnects the device; this listener hears of it. */
    public void disconnect(BluetoothConnectListener connectListener) {
        this.connectListener = connectListener;
        releaseDevice();
    }

    public void disconnect() {
        releaseDevice();
    }

    /**
     * Only asks the manager to disconnect; the teardown in close() runs from onDisconnected or
     * onError, not from here.
     */
    public void releaseDevice() {
        if (this.device != null && StringUtils.isNotBlank(this.device.getId())) {
            connectionManager.disconnect(this.device.getId());
        }
    }

    public void enableNotification(final NotifyRequest.NotifyChangeListener callback) {
        enableNotification(callback,true);
    }

    /**
     * Uses the BleUuids service and characteristic pair.
     */
    public void enableNotification(final NotifyRequest.NotifyChangeListener callback, boolean isPrintLog) {
        enableNotification(callback, BleUuids.SERVICE_UUID, BleUuids.CHARACTERISTIC_UUID, isPrintLog);
    }

    /**
     * Wraps the caller's listener to add logging. onComplete and onError are logged whatever
     * isPrintLog is, since the flag is only passed on to the manager.
     */
    public void enableNotification(final NotifyRequest.NotifyChangeListener callback, UUID serviceUUID, UUID characteristicUUID,boolean isPrintLog) {
        connectionManager.openNotify(device.getId(), serviceUUID, characteristicUUID, new NotifyRequest.NotifyChangeListener() {
            @Override
            public void onStart() {
                callback.onStart();
            }

            @Override
            public void onComplete(boolean status) {
                LogUtils.w(LogCommon.getPrefix(device, DeviceMaster.this) + ", enableNotification onComplete: " + status);
                callback.onComplete(status);
            }

            @Override
            public void onError(int code, String msg) {
                LogUtils.w(LogCommon.getPrefix(device, DeviceMaster.this) + ", enableNotification onError(code = " + code + ", msg = " + msg + ")");
                callback.onError(code, msg);
            }
        }, isPrintLog);
    }

    public void disableNotification(final Callback callback) {
        disableNotification(callback,true);
    }

    public void disableNotification(final Callback callback, boolean isPrintLog) {
        disableNotification(callback, BleUuids.SERVICE_UUID, BleUuids.CHARACTERISTIC_UUID, isPrintLog);
    }

    /**
     * The status from the manager is dropped and callback.onComplete receives null, so callers
     * must not read a result map here.
     */
    public void disableNotification(final Callback callback, UUID serviceUUID, UUID characteristicUUID,boolean isPrintLog) {
        connectionManager.closeNotify(device.getId(), serviceUUID, characteristicUUID, new NotifyRequest.NotifyChangeListener() {
            @Override
            public void onStart() {
                callback.onStart();
            }

            @Override
            public void onComplete(boolean status) {
                LogUtils.w(LogCommon.getPrefix(device, DeviceMaster.this) + ", disableNotification onComplete(null)");
                callback.onComplete(null);
            }

            @Override
            public void onError(int code, String msg) {
                LogUtils.w(LogCommon.getPrefix(device, DeviceMaster.this) + ", disableNotification onError(code = " + code + ", msg = " + msg + ")");
                callback.onError(code, msg);
            }
        },isPrintLog);
    }

    /**
     * The result map holds the priority that was asked for plus the interval, latency and timeout
     * reported back. The status code is logged but not put in the map.
     */
    public void requestConnectionPriority(int priority, final Callback callback,boolean isPrintLog) {
        connectionManager.requestConnectionPriority(device.getId(), priority, new ConnectionPriorityRequest.ConnectionPriorityListener() {
            @Override
            public void onStart() {
                callback.onStart();
            }

            @Override
            public void onComplete(int interval, int latency, int timeout, int status) {
                if(isPrintLog){
                    LogUtils.i(LogCommon.getPrefix(device, DeviceMaster.this) + ", requestConnectionPriority onComplete(priority = " + priority + ", interval: " + interval + ", latency: "
                            + latency + ", timeout: " + timeout + ", status = " + status + ")");
                }
                Map<String, Object> resultMap = new HashMap<>();
                resultMap.put("priority", priority);
                resultMap.put("interval", interval);
                resultMap.put("latency", latency);
                resultMap.put("timeout", timeout);
                callback.onComplete(resultMap);
            }

            @Override
            public void onError(int code, String msg) {
                if (isPrintLog) {
                    LogUtils.w(LogCommon.getPrefix(device, DeviceMaster.this) + ", requestConnectionPriority onError(code = " + code + ", msg = " + msg + ")");
                }
                callback.onError(code, msg);
            }
        },isPrintLog);
    }

    /**
     * Options and listener are stored before this object is handed to the manager, since the
     * following callbacks read both. The options are also kept in the device extras under
     * "options".
     */
    public void connect(final BleConnectOptions options, final BluetoothConnectListener connectListener) {
        this.connectOptions = options;
        this.connectListener = connectListener;
        device.putExtraInfo("options", options);
        connectionManager.connect(device.getId(), options, this);
    }

    public void setExtraInfo(String key, Object value) {
        device.putExtraInfo(key, value);
    }

    /**
     * Registers this object for characteristic changes on this device id. Being final, subclasses
     * cannot change how characteristic events are hooked up.
     */
    public final void registerConnectCallback(BluetoothConnectListener connectListener, BleConnectOptions options) {
        // 监听服务特征值
        connectionManager.addCharacteristicListener(device.getId(), this);
    }

    /**
     * Adds the device with its options to watchDog only when auto connect is on; options must be
     * non-null.
     */
    public void autoConnect(Device device, BleConnectOptions options) {
        if (options.isAutoConnect()) {
            watchDog.add(device, options);
        }
    }

    /**
     * Adds the device without options, as onDisconnected does after a manual disconnect.
     */
    public void watchDevice(Device device) {
        watchDog.add(device);
    }


    /**
     * Wraps the listener together with this device and registers it under the device id. Nothing
     * is registered when the device or its id is blank.
     */
    public void registerConnectListener(BluetoothConnectListener internalConnectListener) {
        if (this.device != null && StringUtils.isNotBlank(this.device.getId())) {
            MacFilteredConnectListener listener = new MacFilteredConnectListener(this.device, internalConnectListener);
            connectionManager.addConnectListener(this.device.getId(), listener);
        }
    }

    /**
     * Order: ready goes false first, so isReady() reports false during the rest of teardown. Next
     * the stream is completed and its subscription disposed, then main-thread work, BLE requests,
     * the connection record and the hub entry for this device are removed. After that the wake
     * lock is released and the data listeners cleared.
     */
    public void close() {
        ready = false;

        if ( characteristicSubject != null ){
            characteristicSubject.onComplete();
            characteristicSubject = null;
        }

        // With this check and the null, held and registered checks below, a second close() skips
        // the subject, disposal, wake lock and EventBus steps.
        if(!disposables.isDisposed()) {
            disposables.dispose();
        }

        mainHandler.removeCallbacksAndMessages(null);
        connectionManager.cancelRequests(device.getId());
        connectionManager.removeConnection(device.getId());
        deviceHub.removeHandler(device);

        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }

        clearStatusListener();
        clearDataListener();
        clearSampleDataListener();
        // Unregistering only when registered avoids calling unregister twice if close() runs
        // again.
        if(EventBusHelper.getDefault().isRegistered(this)){
            EventBusHelper.unregister(this);
        }
    }

    public int getConnectionState() {
        return connectionManager.getConnectStatus(device.getId());
    }

    public boolean isConnected() {
        return connectionManager.isConnected(device.getId());
    }

    public boolean isConnecting() {
        return connectionManager.isConnecting(device.getId());
    }

    /**
     * Reflects the ready flag, not the live link; isConnected() asks the manager instead.
     */
    public boolean isReady() {
        return ready;
    }

    /** How the device streams its data; only the ECG patches have a stream mode. */
    public DataStreamMode getDataStreamMode() {
        return null;
    }

    /**
     * Takes the wake lock when a connection attempt starts, if not already held, keeping the CPU
     * running until close() releases it.
     */
    @Override
    public void onStart(String mac) {
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }

        if (connectListener != null) {
            connectListener.onStart(device);
        }
    }

    @Override
    public void onConnecting(String mac) {
        LogUtils.i(LogCommon.getPrefix(device, this) + ", BluetoothConnectListener#onConnecting(" + mac + ")");
        if (connectListener != null) {
            connectListener.onConnecting(device);
        }
    }

    /**
     * The local variable shadows the field. The DeviceCache entry for this MAC, if any, refreshes
     * name and RSSI on this.device, which is what the log and listener use.
     */
    @Override
    public void onConnected(String mac) {
        Device device = DeviceCache.getInstance().getDevice(mac);
        if (device != null) {
            // 更新设备信息
            updateDeviceInfo(device);
        }

        LogUtils.i(LogCommon.getPrefix(this.device, this) + ", BluetoothConnectListener#onConnected(" + mac + ")");
        if (connectListener != null) {
            connectListener.onConnected(this.device);
        }
    }

    /**
     * After service ready is reported, RSSI is read and setup is finished; onDeviceReady comes
     * from that chain, not from this method.
     */
    @Override
    public void onServiceReady(String mac) {
        LogUtils.i(LogCommon.getPrefix(device, this) + ", BluetoothConnectListener#onServiceReady()");
        if (connectListener != null) {
            connectListener.onServiceReady(device);
        }

        readRssiThenConnect(this.connectListener, connectOptions);

    }

    @Override
    public void onTryReconnect(String mac) {
        if (connectListener != null) {
            connectListener.onTryReconnect(device);
        }
    }

    @Override
    public void onDisConnecting(String mac, boolean isManual) {
        LogUtils.i(LogCommon.getPrefix(device, this) + ", BluetoothConnectListener#onDisConnecting()");
        if (connectListener != null) {
            connectListener.onDisConnecting(device, isManual);
        }
    }

    /**
     * A manual disconnect puts the device back under the watchdog before close(). close() runs
     * before onDisconnected is reported, so the listener sees ready already false and the data
     * listeners cleared.
     */
    @Override
    public void onDisconnected(String mac, boolean isManual) {
        LogUtils.i(LogCommon.getPrefix(device, this) + ", BluetoothConnectListener#onDisconnected(mac = " + mac + ", isForce = " + isManual + ")");
        if (isManual) {
            watchDevice(device);
        }
        close();

        if (connectListener != null) {
            connectListener.onDisconnected(device, isManual);
        }
    }

    /**
     * As with a disconnect, close() runs before the error is reported.
     */
    @Override
    public void onError(String mac, int code, String msg) {
        LogUtils.i(LogCommon.getPrefix(device, this) + ", BluetoothConnectListener#onError(code = " + code + ", msg = " + msg + ")");
        close();
        if (connectListener != null) {
            connectListener.onError(device, code, msg);
        }
    }

    /**
     * The manager's scanning callback is reported to the listener as onTryRescanning.
     */
    @Override
    public void onTryScanning(String mac) {
        if (connectListener != null) {
            connectListener.onTryRescanning(device);
        }
    }

    @Override
    public void onRetryConnect(String mac, int allConnectRetries, int remainderConnectRetries, long retryInterval) {
        if (connectListener != null) {
            connectListener.onRetryConnect(device, allConnectRetries, remainderConnectRetries, retryInterval);
        }
    }

    /**
     * Only pushes the event into characteristicSubject; filtering happens downstream in
     * processCharacteristic.
     */
    @Override
    public void onCharacteristicChanged(CharacteristicChangedEvent event) {
        characteristicSubject.onNext(event);
    }

    /**
     * Carried on the EventBus by postProfileEvent and consumed by onInitProfileEvent.
     */
    public static class ProfileEvent {
        public Device device;
        public Profile profile;
    }

    /**
     * Posted on the EventBus; onRawBytesEvent feeds each array into the same path as BLE
     * notifications.
     */
    public static class RawBytesEvent {
        public Device device;
        public List<byte[]> bytesList;
    }

    /**
     * Events for other devices are ignored; matching uses Device.equals.
     */
    @Subscribe
    public void onInitProfileEvent(ProfileEvent profileEvent) {
        if (!this.device.equals(profileEvent.device)) {
            return;
        }
        this.profile = profileEvent.profile;
    }

    /**
     * A null device or null list throws NullPointerException before any filtering. An empty list
     * is logged and dropped.
     */
    @Subscribe
    public void onRawBytesEvent(RawBytesEvent rawBytesEvent) {
        Objects.requireNonNull(rawBytesEvent.device);
        if (!this.device.equals(rawBytesEvent.device)) {
            return;
        }
        Objects.requireNonNull(rawBytesEvent.bytesList);
        if (rawBytesEvent.bytesList.size() == 0) {
            LogUtils.e(LogCommon.getPrefix(device, this) + ", error bytesEvent data !!!");
            return;
        }

        // Each array becomes a synthetic event carrying the remote device for this id and a
        // characteristic built from BleUuids.SERVICE_UUID, so it passes the address and UUID
        // checks in processCharacteristic. Zero-length arrays are still dropped there. Example: a
        // list of three arrays, one of them empty, yields three events and two
        // onCharacteristicData calls.
        for (byte[] bytes : rawBytesEvent.bytesList) {
            CharacteristicChangedEvent event = new CharacteristicChangedEvent();
            event.data = bytes;
            event.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device.getId());
            event.characteristic = new BluetoothGattCharacteristic(BleUuids.SERVICE_UUID, 0, 0);
            characteristicSubject.onNext(event);
        }

    }




}
