/*
 * Manages one BLE GATT connection to the device with the given MAC address: it connects with timed
 * retries, tracks the connection state, starts service discovery, forwards notifications, and
 * disconnects. A connect runs from connect through processConnect to process, which opens the GATT
 * with this object as its callback. onConnectionStateChange handles both real callbacks and
 * synthetic states posted by connect and postUserDisconnect. Failures and timeouts go to
 * tryReconnectWithError, and closeAndReset is the shared teardown that runs a final notification.
 * Listeners hear every outcome through the poster, and state shared between these paths lives in
 * mConnectState, retryCount, isFirstConnect and userDisconnect.
 */
package com.brirotro.sdk.common.ble.connect;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.brirotro.sdk.base.eventbus.ScanEvent;
import com.brirotro.sdk.common.ble.BleDeviceManager;
import com.brirotro.sdk.common.ble.BleRuntimeChecker;
import com.brirotro.sdk.common.ble.HciStatus;
import com.brirotro.sdk.common.ble.UUIDUtils;
import com.brirotro.sdk.common.ble.connect.base.BaseGattIOOperation;
import com.brirotro.sdk.common.ble.connect.base.IConnectOperation;
import com.brirotro.sdk.common.ble.connect.base.IORequestOptions;
import com.brirotro.sdk.common.ble.connect.event.BluetoothStateEvent;
import com.brirotro.sdk.common.ble.connect.event.CharacteristicChangedEvent;
import com.brirotro.sdk.common.ble.connect.request.DiscoverService;
import com.brirotro.sdk.common.ble.exception.BleCode;
import com.brirotro.sdk.common.ble.model.BleGattProfile;
import com.brirotro.sdk.common.ble.utils.BluetoothLog;
import com.brirotro.sdk.common.ble.utils.BluetoothUtils;
import org.greenrobot.eventbus.Subscribe;
import com.brirotro.sdk.common.utils.ByteUtils;
import com.brirotro.sdk.common.utils.EventBusHelper;
import com.brirotro.sdk.common.utils.log.IdentityLogger;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.utils.GSON;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Passed as the GATT callback to connectGatt, so the overridden callbacks below receive the
 * system's events for mBluetoothGatt.
 */
public class BleConnectMaster extends BaseGattIOOperation implements IConnectOperation, IdentityLogger {


    public static final String TAG = "BleConnectMaster";

    protected static final int MSG_CONNECT_TIMEOUT = 32;

    protected static final int MSG_CONNECT_ON_CONNECTED = 33;

    protected static final int MSG_CONNECT_DISCOVER_SERVICE = 34;

    protected static final int MSG_CONNECT_ON_DISCONNECTED = 35;

    private static final String KEY_IS_FORCE = "KEY_IS_FORCE";

    // 0 = disconnected, 1 = connecting, 2 = connected, 3 = disconnecting
    protected volatile int mConnectState = BluetoothGatt.STATE_DISCONNECTED;

    /**
     * Options of the current connect call; the retry and timeout logic reads them, and connect
     * sets them before its first attempt.
     */
    protected BleConnectOptions mConnectOptions;

    /**
     * Number of connect attempts in the current connect call. process increments it before each
     * attempt, so the first attempt runs with 1. It is reset on connect, on success and when
     * retries are exhausted.
     */
    protected int retryCount = 0;

    protected BleGattProfileManager mProfileManager;

    /**
     * Serializes closeAndReset. forceCloseGatt takes it again inside closeAndReset, which works
     * because Java monitors are reentrant.
     */
    protected final Object mLock = new Object();
    protected BluetoothGatt mBluetoothGatt;
    protected String name;
    protected BleDeviceManager bleDeviceManager;
    protected BluetoothDevice bluetoothDevice;
    protected ConnectEventPoster poster;
    /**
     * True between a user-requested disconnect and the end of the next closeAndReset, so
     * disconnect callbacks can tell user disconnects from link losses.
     */
    private boolean userDisconnect = false;
    /**
     * Main-looper handler that holds only the connect and disconnect timeout runnables, so
     * removing them leaves other posted work alone.
     */
    private Handler mTimerHandler;
    /**
     * Guards startMonitor and stopMonitor so the receiver and EventBus are registered at most
     * once; unregisterReceiver would throw for a receiver that is not registered.
     */
    private volatile boolean startedMonitor = false;
    /**
     * Set by connect and cleared on success; tryReconnectWithError uses it to keep the retry limit
     * in force for auto-connect until the first success.
     */
    private boolean isFirstConnect;
    /**
     * Reused for every notification log line and emptied before each use.
     */
    StringBuffer builder = new StringBuffer();
    protected BroadcastReceiver mAclConnectReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent
                    .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            // ACL broadcasts cover all devices, so intents without a device, or for another
            // address (compared case-insensitively), are dropped. The receiver only logs and never
            // changes state.
            if (device == null) {
                return;
            }

            if (!device.getAddress().equalsIgnoreCase(bluetoothDevice.getAddress())) {
                return;
            }
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction())) {
                logD("AccessoryController", "ACL Connected Device: " + device.getName());
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(intent.getAction())) {
                logD("AccessoryController", "ACL Disconnect Request Device: " + device.getName());
            }
            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) {
                logD("AccessoryController", "ACL Disconnected Device: " + device.getName());
            }


        }
    };


    public BleConnectMaster(Context context, String mac) {
        super(context, mac);

        // getRemoteDevice works from the address alone, so name may be null until a scan result
        // refreshes it in onScanEvent.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        bluetoothDevice = bluetoothAdapter.getRemoteDevice(mac);
        name = bluetoothDevice.getName();
        bleDeviceManager = BleDeviceManager.getInstance();
        poster = new ConnectEventPoster();
        // Service discovery reports back here: success becomes onServiceReady, and failure goes
        // through the same retry-or-error path as connect failures.
        this.mProfileManager = new BleGattProfileManager(mac, new DiscoverService.DiscoverServiceListener() {
            @Override
            public void onComplete() {
                poster.onServiceReady(mac);
            }

            @Override
            public void onError(int code, String msg) {
                tryReconnectWithError(code, msg);
            }
        });

        // Timers run on the main looper, as does the connectGatt callback handler in process, so
        // timeouts and state callbacks are handled on one thread.
        mTimerHandler = new Handler(Looper.getMainLooper());
        startMonitor();
    }

    private int getPreferPhy() {
        // bit 1 = LE 1M, bit 2 = LE 2M, bit 4 = LE Coded
        int preferPhy = 1;
        if (BluetoothUtils.isLe2MPhySupported(mContext))
            preferPhy = 3;
        if (BluetoothUtils.isLeCodedPhySupported(mContext)) {
            preferPhy |= 4;
        }
        return preferPhy;
    }

    @Override
    public void disconnect(final BleConnectListener listener) {
        // onStart is always sent first, even when the call then ends at once with error 3206.
        listener.onStart(mac);

        // Counts as disconnected only when both the local state and BleDeviceManager say so; a
        // disconnect that is already running is refused rather than repeated.
        if (mConnectState == BluetoothGatt.STATE_DISCONNECTED && !BleDeviceManager.getInstance().isConnected(mac)) {
            listener.onError(mac, 3206, "device already disconnected");
            return;
        } else if (mConnectState == BluetoothGatt.STATE_DISCONNECTING) {
            listener.onError(mac, 3206, "device is disconnecting");
            return;
        }

        // The listener is added, not swapped in, so it receives the later onDisConnecting and
        // onDisconnected along with earlier listeners.
        poster.registerCallback(listener);
        postUserDisconnect();
    }

    /**
     * Same guards as the listener variant, but it stays silent when there is nothing to do.
     */
    @Override
    public void disconnect() {
        if (mConnectState == BluetoothGatt.STATE_DISCONNECTED && !BleDeviceManager.getInstance().isConnected(mac)) {
            return;
        } else if (mConnectState == BluetoothGatt.STATE_DISCONNECTING) {
            return;
        }
        postUserDisconnect();
    }

    private void postUserDisconnect() {
        // Must be set before the synthetic DISCONNECTING change so that onDisConnecting, and the
        // later onDisconnected, report a user disconnect.
        userDisconnect = true;
        // Feeds the value 3 (STATE_DISCONNECTING) through the normal handler. This marks the
        // state, notifies listeners and cancels any pending connect timeout before the real
        // disconnect is requested.
        onConnectionStateChange(mBluetoothGatt,
                HciStatus.SUCCESS.value,
                3);

        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Read into a local because teardown elsewhere can null mBluetoothGatt before this
                // posted runnable runs.
                BluetoothGatt gatt = mBluetoothGatt;
                if (gatt != null) {

                    gatt.disconnect();

                    // 5s后检查如果状态未改变
                    startDisconnectTiming();

                }
            }
        });
    }

    private void startMonitor() {

        if (startedMonitor) return;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        mContext.registerReceiver(mAclConnectReceiver, intentFilter);
        EventBusHelper.register(this);
        startedMonitor = true;
    }

    /**
     * Renders a GATT state for logs; values outside the four states become, for example, "UNKNOWN
     * (7)".
     */
    public static String stateToString(final int state) {
        switch (state) {
            case BluetoothGatt.STATE_CONNECTED:
                return "CONNECTED";
            case BluetoothGatt.STATE_CONNECTING:
                return "CONNECTING";
            case BluetoothGatt.STATE_DISCONNECTING:
                return "DISCONNECTING";
            case BluetoothGatt.STATE_DISCONNECTED:
                return "DISCONNECTED";
            default:
                return "UNKNOWN (" + state + ")";
        }
    }

    private void stopMonitor() {
        if (!startedMonitor) return;
        mContext.unregisterReceiver(mAclConnectReceiver);
        EventBusHelper.unregister(this);
        startedMonitor = false;
    }

    /**
     * Unlike connect, this keeps the listeners already registered.
     */
    public void addConnectListener(BleConnectListener listener) {
        poster.registerCallback(listener);
    }

    /**
     * 0 means the runtime check passed; any other value is passed to listeners as the error code.
     */
    public int checkBleRuntime() {
        return BleRuntimeChecker.checkBleRuntime(mContext);
    }

    public void closeAndReset(final Runnable runnable) {
        synchronized (mLock) {
            // Does nothing only when the local state is DISCONNECTED and the system also reports
            // the device as disconnected. So the runnable, and with it the final callback, runs at
            // most once per teardown unless a link is still up.
            if (mConnectState != BluetoothGatt.STATE_DISCONNECTED || !BluetoothUtils.isDeviceDisconnected(mContext, mac)) {
                // Pending GATT requests are dropped before the GATT is closed, so none of them
                // runs against a closed handle.
                dispatcher.clearAllRequest();
                currentRequest = null;
                closeWithoutStatusChange();
                setConnectStatus(BluetoothGatt.STATE_DISCONNECTED);
                // The runnable runs before userDisconnect is cleared, so callbacks inside it still
                // see whether the disconnect was user-requested.
                if (runnable != null) {
                    runnable.run();
                }
                userDisconnect = false;
            }
        }
    }


    /**
     * Tears down the GATT handle without touching mConnectState, so a retry can reopen it while
     * the state stays CONNECTING. The cache refresh comes before close because it needs the open
     * handle, and any exception is swallowed so teardown always completes.
     */
    public void closeWithoutStatusChange() {
        try {
            if (mBluetoothGatt != null) {
                BluetoothUtils.refreshGattCache(mBluetoothGatt);
                mBluetoothGatt.disconnect();
                mBluetoothGatt.close();
                mBluetoothGatt = null;
            }
        } catch (Exception ignored) {
        }
    }


    @Override
    public void connect(final BleConnectOptions options, final BleConnectListener listener) {

        // Every listener from earlier calls is dropped, so only this call's listener hears the
        // outcome.
        poster.unregisterCallbackAll();

        poster.registerCallback(listener);


        int checkResult = checkBleRuntime();
        if (checkResult != 0) {
            poster.onError(mac, checkResult, "runtime checking not pass, code = " + checkResult);
            return;
        }

        startMonitor();

        // Returns early only when the local state and the system agree the link is up; otherwise a
        // full connect runs even when one of them reports connected.
        if (mConnectState == BluetoothGatt.STATE_CONNECTED && BluetoothUtils.isDeviceConnected(mContext, mac)) {
            // 已连接上
            poster.onConnected(mac);
            return;
        }

        mConnectOptions = options;
        poster.onStart(mac);

        // retryCount starts at 0 and is raised by process, so the first attempt counts as 1.
        isFirstConnect = true;
        retryCount = 0;

        // Feeds the value 1 (STATE_CONNECTING) through the normal handler to set the state and
        // send onConnecting before the first attempt. tryReconnectWithError retries only while
        // that state holds.
        onConnectionStateChange(mBluetoothGatt, HciStatus.SUCCESS.value, 1);


        processConnect(0);

    }

    /**
     * Handles a state change with a non-success HCI status. A failure while connecting is routed
     * to the retry logic; any other case is treated as a lost link and torn down with
     * onDisconnected.
     */
    public void connectionStateChangeUnsuccessful(HciStatus error,
                                                  int previousState,
                                                  int newState) {


        if (previousState == BluetoothGatt.STATE_CONNECTING) {

            LogUtils.i(TAG, "connection failed with status '%s'(%d)", error, error.value);
            tryReconnectWithError(3106, "connection failed with status '" + error + "' (" + error.value + ")");
            return;

        } else if (previousState == BluetoothGatt.STATE_CONNECTED && newState == BluetoothGatt.STATE_DISCONNECTED) {
            LogUtils.i(TAG, "peripheral '%s' disconnected with status '%s' (%d)", bluetoothDevice.getName(), error, error.value);
        } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
            LogUtils.i(TAG, "peripheral '%s' disconnected with status '%s' (%d)", bluetoothDevice.getName(), error, error.value);
        } else {
            LogUtils.i(TAG, "unexpected connection state change for '%s' status '%s' (%d)", bluetoothDevice.getName(), error, error.value);
        }

        closeAndReset(new Runnable() {
            @Override
            public void run() {

                poster.onDisconnected(mac, userDisconnect);
                stopMonitor();
            }
        });
    }

    /**
     * Tears down without any listener callback and leaves the receiver and EventBus registered,
     * unlike the other disconnect paths.
     */
    @Override
    public void disconnectQuietly() {
        if (mConnectState == BluetoothGatt.STATE_DISCONNECTED && !BleDeviceManager.getInstance().isConnected(mac)) {
            return;
        } else if (mConnectState == BluetoothGatt.STATE_DISCONNECTING) {
            return;
        }

        closeAndReset(null);
    }

    /**
     * Completion and errors come back through the listener given to mProfileManager in the
     * constructor, not through this method.
     */
    public void executeDiscoveryService() {
        IORequestOptions options = new IORequestOptions.Builder().setLoggable(true).build();
        DiscoverService discoverService = new DiscoverService(mac, options, mProfileManager);
        discoverService.setOptions(mConnectOptions);
        dispatcher.execute(discoverService);
    }

    public void forceCloseGatt() {
        synchronized (mLock) {
            closeAndReset(null);
        }
    }

    public BleGattProfile getBleGattProfile() {
        return mProfileManager.getBleGattProfile();
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public BluetoothGatt getBluetoothGatt() {
        return mBluetoothGatt;
    }

    public BluetoothGattCharacteristic getCharacter(UUID uuidService, UUID uuidCharacter) {
        return mProfileManager.getCharacter(uuidService, uuidCharacter);
    }

    public int getConnectStatus() {
        return mConnectState;
    }

    /**
     * Falls back to 30000 ms when no connect has supplied options yet.
     */
    public long getConnectTimeoutInMillis() {
        if (mConnectOptions != null) {
            return mConnectOptions.getConnectTimeout();
        } else {
            return 30000L;
        }
    }

    public Map<UUID, Map<UUID, BluetoothGattCharacteristic>> getDeviceProfile() {
        return mProfileManager.getDeviceProfile();
    }

    @Override
    public boolean isConnected() {
        return mConnectState == BluetoothGatt.STATE_CONNECTED;
    }

    @Override
    public boolean isConnecting() {
        return mConnectState == BluetoothGatt.STATE_CONNECTING;
    }

    public boolean isDeviceConnected(String mac) {
        return BluetoothUtils.isDeviceConnected(mContext, mac);
    }

    @Override
    public boolean isDisconnecting() {
        return mConnectState == BluetoothGatt.STATE_DISCONNECTING;
    }

    @Subscribe
    public void onBluetoothStateEvent(BluetoothStateEvent bleStateEvent) {
        // Only Bluetooth turning off matters. The GATT cannot survive it, so the connection is
        // torn down and reported as an error, not as a disconnect.
        if (bleStateEvent.state != BluetoothAdapter.STATE_OFF) {
            return;
        }
        LogUtils.i("BleConnectMaster", "onBluetoothStateChange for event = " + GSON.toJson(bleStateEvent));

        closeAndReset(new Runnable() {
            @Override
            public void run() {
                poster.onError(mac, BleCode.BLUETOOTH_NOT_ENABLED, "bluetooth not enable");
            }
        });
    }


    @Override
    public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        // Copies the bytes now, so the queued runnable logs and posts this notification's data
        // even if the characteristic's value changes before it runs.
        final byte[] data = Arrays.copyOf(characteristic.getValue(), characteristic.getValue().length);
        subject.onNext(new Runnable() {
            @Override
            public void run() {
                builder.setLength(0);
                LogUtils.d(true, TAG,
                        builder.append(bluetoothDevice.getAddress())
                                .append(", name = ").append(name)
                                .append(", service=0x").append(UUIDUtils.to32BitsString(characteristic.getService().getUuid()))
                                .append(", character=0x").append(UUIDUtils.to32BitsString(characteristic.getUuid()))
                                .append(", data▌: ").append(ByteUtils.getRawData(data))
                                .toString());

                // Empty notifications are logged but not posted as events.
                if (data != null && data.length > 0) {
                    CharacteristicChangedEvent changedEvent = new CharacteristicChangedEvent();
                    changedEvent.characteristic = characteristic;
                    changedEvent.device = bluetoothDevice;
                    changedEvent.data = data;
                    EventBusHelper.getDefault().post(changedEvent);
                }
            }
        });
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        LogUtils.i(TAG,
                "onConnectionStateChange for %s(master = %s): status = %d(%s), newState = %s",
                mac,
                System.identityHashCode(this) + "",
                status,
                HciStatus.fromValue(status).toString(),
                newState + " (" + stateToString(newState) + ")");

        // Any state other than CONNECTING ends the connect timeout, and any state other than
        // DISCONNECTING ends the 5 s disconnect timeout. So a real DISCONNECTED callback after a
        // user disconnect cancels the forced close.
        if (newState != BluetoothGatt.STATE_CONNECTING) {
            stopConnectTiming();
        }

        if (newState != BluetoothGatt.STATE_DISCONNECTING) {
            stopDisconnectTiming();
        }

        // Captured before any branch changes mConnectState, because the failure handling decides
        // between retry and teardown by the state that was left.
        int previousState = mConnectState;
        HciStatus error = HciStatus.fromValue(status);

        if (error != HciStatus.SUCCESS) {
            connectionStateChangeUnsuccessful(error,
                    previousState,
                    newState);
            return;
        }

        switch (newState) {
            case BluetoothGatt.STATE_DISCONNECTED:
                successfullyDisconnected(error,
                        previousState,
                        newState);
                break;
            case BluetoothGatt.STATE_CONNECTING:
                LogUtils.i(TAG,
                        "peripheral " + bluetoothDevice.getAddress() + " is connecting");
                setConnectStatus(BluetoothGatt.STATE_CONNECTING);
                poster.onConnecting(bluetoothDevice.getAddress());//正常连接
                break;
            case BluetoothGatt.STATE_CONNECTED:
                successfullyConnected();
                break;
            case BluetoothGatt.STATE_DISCONNECTING:
                LogUtils.i(TAG,
                        "peripheral " + bluetoothDevice.getAddress() + " is disconnecting");
                setConnectStatus(BluetoothGatt.STATE_DISCONNECTING);
                poster.onDisConnecting(bluetoothDevice.getAddress(), userDisconnect);
                break;
            default:
                LogUtils.e(TAG, "unknown state received");
        }
    }

    /**
     * Only logs the new connection parameters; nothing is changed.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public void onConnectionUpdated(final int interval, final int latency, final int timeout) {
        LogUtils.w(true, TAG + "(" + System.identityHashCode(this) + " onConnectionUpdated, mac = " + mac + ")"
                + ", interval = " + interval
                + ", latency = " + latency
                + ", timeout = " + timeout);
    }

    /**
     * The steps inside the runnable, including the nulling of fields, run only if closeAndReset
     * acts; super.onDestroy() always runs afterwards. poster is nulled after the final onDisconnected.
     */
    @Override
    public void onDestroy() {
        // Monitoring stops before teardown, so no receiver or EventBus event reaches the object
        // while its fields are being nulled.
        stopConnectTiming();
        stopMonitor();

        closeAndReset(new Runnable() {
            @Override
            public void run() {
                poster.onDisconnected(mac, true);

                mProfileManager.clear();
                mConnectOptions = null;
                poster = null;
                retryCount = 0;
                bluetoothDevice = null;
                mBluetoothGatt = null;
            }
        });
        BleConnectMaster.super.onDestroy();
    }

    @Subscribe
    public void onScanEvent(ScanEvent event) {
        // Only scan results for this device's address are used (compared case-sensitively). The
        // newer BluetoothDevice replaces the stored one and its name is refreshed.
        if (!"ON_SCAN_RESULT".equals(event.event)) {
            return;
        }
        if (!event.device.getDevice().getAddress().equals(bluetoothDevice.getAddress())) {
            return;
        }
        bluetoothDevice = event.device.getDevice();
        name = bluetoothDevice.getName();
    }


    /**
     * Runs one connect attempt. The timeout is started before any check, so every path either
     * opens a GATT whose callbacks stop it or calls tryReconnectWithError, which leads to a retry
     * or a teardown.
     */
    public void process() {
        retryCount++;
        startConnectTiming(getConnectTimeoutInMillis());

        LogUtils.i(true, String.format(Locale.US, "connect for %s", mac));

        int checkResult = checkBleRuntime();

        if (checkResult != BleRuntimeChecker.CHECK_RESULT_OK) {
            BluetoothLog.e(String.format(Locale.US, "connect on error, ble runtime check failed for %s, code = %s", mac, checkResult));
            tryReconnectWithError(3106, "ble runtime check failed");
            return;
        }

        // Closes a handle left from an earlier attempt before opening a new one, without leaving
        // CONNECTING.
        closeWithoutStatusChange();
        int preferPhy = getPreferPhy();
        // On API 26 the overload without a Handler is used; other levels pass a main-looper
        // Handler for the callbacks.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            mBluetoothGatt = bluetoothDevice.connectGatt(mContext, false, this, BluetoothDevice.TRANSPORT_LE, preferPhy);
        } else {
            mBluetoothGatt = bluetoothDevice.connectGatt(mContext, false, this, BluetoothDevice.TRANSPORT_LE, preferPhy, new Handler(Looper.getMainLooper()));
        }


        // A null handle counts as a failed attempt with code 3101 and goes through the same retry
        // limit as timeouts.
        if (mBluetoothGatt == null) {
            BluetoothLog.e(String.format(Locale.US, "connect failed: connectGatt return null!"));
            tryReconnectWithError(3101, "can not open Gatt");
            return;
        }
        mProfileManager.setBluetoothGatt(mBluetoothGatt);
    }

    /**
     * Always posted, even with delay 0, so the attempt runs later on the main handler and never
     * inside the caller's own callback.
     */
    public void processConnect(long delayTime) {
        mMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                process();
            }
        }, delayTime);

    }

    public void setConnectStatus(int status) {
        BluetoothLog.i(String.format("setConnectStatus status = " + status));
        mConnectState = status;
    }

    /**
     * The old timeout is removed first, so only the newest attempt's timeout can fire.
     */
    public void startConnectTiming(long timeout) {
        stopConnectTiming();
        mTimerHandler.postDelayed(connectTimeoutRunnable, timeout);
    }

    public void startDisconnectTiming() {
        stopDisconnectTiming();
        // 5 s after gatt.disconnect, a missing DISCONNECTED callback leads to a forced teardown.
        mTimerHandler.postDelayed(disconnectTimeoutRunnable, 5 * 1000);
    }

    public void stopConnectTiming() {
        mTimerHandler.removeCallbacks(connectTimeoutRunnable);
    }

    public void stopDisconnectTiming() {
        mTimerHandler.removeCallbacks(disconnectTimeoutRunnable);
    }

    /**
     * Marks the link up, notifies listeners and resets the retry bookkeeping, then schedules
     * service discovery.
     */
    public void successfullyConnected() {
        setConnectStatus(BluetoothGatt.STATE_CONNECTED);
        poster.onConnected(mac);
        retryCount = 0;
        isFirstConnect = false;

        int bondState = bluetoothDevice.getBondState();
        // 已绑定的设备等待更久再发现服务
        int delayWhenBonded = 0;
        // Bonded devices wait 1600 ms before discovery, others 300 ms; either way onConnected is
        // reported before services are known.
        if (bondState == BluetoothDevice.BOND_BONDED) {
            delayWhenBonded = 1600;
        } else {
            delayWhenBonded = 300;
        }

        mMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                executeDiscoveryService();
            }
        }, delayWhenBonded);
    }

    /**
     * The runnable reports the disconnect and stops monitoring; because of the guard in
     * closeAndReset it does nothing if a teardown already ran.
     */
    public void successfullyDisconnected(HciStatus error,
                                         int previousState,
                                         int newState) {


        closeAndReset(new Runnable() {
            @Override
            public void run() {
                poster.onDisconnected(mac, userDisconnect);
                stopMonitor();
            }
        });

    }

    public void tryReconnectWithError(final int code, final String msg) {
        // Retries happen only while CONNECTING; in any other state the error ends the connection
        // with onError carrying code and msg.
        if (mConnectState == BluetoothGatt.STATE_CONNECTING) {
            // a retry count of -1 means retry without limit
            if (retryCount >= mConnectOptions.getConnectRetry()
                    && mConnectOptions.getConnectRetry() != -1
                    && (!mConnectOptions.isAutoConnect() || isFirstConnect)) {
                // Gives up when the attempts reach the retry limit, the limit is not -1, and
                // either auto-connect is off or no connect has succeeded yet. Example: with a
                // limit of 2, attempt 1 fails at 1 < 2 and retries, and attempt 2 fails at 2 >= 2
                // and reports error 3105 or similar.
                closeAndReset(new Runnable() {
                    @Override
                    public void run() {
                        retryCount = 0;
                        poster.onError(mac, code, "over retry count: " + mConnectOptions.getConnectRetry());
                    }
                });
                return;
            }

            // The state stays CONNECTING while the old handle is closed, and the next attempt
            // starts 200 ms later.
            poster.onRetryConnect(mac, mConnectOptions.getConnectRetry(), retryCount, mConnectOptions.getConnectTimeout());
            closeWithoutStatusChange();
            processConnect(200);
        } else {
            closeAndReset(new Runnable() {
                @Override
                public void run() {
                    poster.onError(mac, code, msg);
                }
            });
        }
    }

    /**
     * Started by each attempt in process; a connect timeout is just another failure, code 3105,
     * for the retry logic.
     */
    Runnable connectTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            tryReconnectWithError(3105, "connect time out");
        }
    };

    /**
     * Ends a disconnect that got no callback within 5 s: teardown runs and listeners get
     * onDisconnected with the user-disconnect flag.
     */
    private Runnable disconnectTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            closeAndReset(new Runnable() {
                @Override
                public void run() {
                    poster.onDisconnected(mac, userDisconnect);
                    stopMonitor();
                }
            });
        }
    };
}
