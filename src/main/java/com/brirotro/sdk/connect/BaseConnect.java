/*
 * Drives one BLE connection to a band through connecting, service discovery and enabling two
 * notification descriptors, and reports each outcome to abstract hooks that subclasses implement.
 * connectWithTimeout calls connectGatt with a BaseGattCallback, and the callback passes each state
 * change through AppExecutor to onConnectionStateChange, which either starts discovery or routes
 * to failure or break handling. Once discovery succeeds and no DFU or OTA service is present, the
 * normal characteristic's notification is enabled, its descriptor write triggers the health one,
 * and the health write marks the connection ready. The shared state is connectionState, ready,
 * gatt and needHandleCallback, plus the handler and timer that hold pending retries and timeouts.
 * Public entry points require the main looper, and close resets that state.
 */
package com.brirotro.sdk.connect;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.brirotro.sdk.log3.LogTool;
import com.brirotro.sdk.bluetooth.BondUtils;
import com.brirotro.sdk.ble.GattUtils;
import com.brirotro.sdk.gatt.GattUuids;
import com.brirotro.sdk.constant.LogTag;
import com.brirotro.sdk.timeout.AppExecutor;
import com.brirotro.sdk.device.BleBand;

import java.lang.reflect.Method;

/**
 * Connect manages connect state machine.<br>
 */
public abstract class BaseConnect {
    /**
     * Values of connectionState, starting at 1; they are distinct from the BluetoothProfile
     * constants that onConnectionStateChange receives as newState.
     */
    public static final int STATE_DISCONNECTED = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;
    /**
     * Milliseconds that disconnectWithDelay passes as the delay for the fallback close armed by
     * disconnect.
     */
    public static final long DISCONNECT_DELAY = 3000L;
    public Handler handler;
    public BleBand device;
    public BluetoothGatt gatt;
    /**
     * Minimum connect timeout in milliseconds: connectWithTimeout raises any smaller value to
     * this, so a request for 10000 ends up waiting 35000, while 60000 is kept.
     */
    public static final long CONNECT_TIMEOUT = 35000L;
    /**
     * Ten seconds allowed for service discovery before handleDiscoverTimeout tears the connection
     * down.
     */
    public static final long DISCOVER_TIMEOUT = 10 * 1000L;
    /**
     * Runs the connect, discover and disconnect timeouts; the GATT callback's state change stops
     * it and removes its tasks before anything else is handled.
     */
    public DelayedTaskRunner timer;
    public int connectionState;
    public boolean ready;
    /**
     * When false, BaseGattCallback drops connection state changes. disconnect(0) sets it so that a
     * deliberate teardown is not reported again as a break or failure, and connectWithTimeout sets
     * it back to true.
     */
    public boolean needHandleCallback;

    /**
     * Starts disconnected and not ready, with the timer created by initTimer.
     */
    public BaseConnect() {
        connectionState = STATE_DISCONNECTED;
        ready = false;
        // Retries and delayed steps are posted to the main looper, and close removes all of them.
        handler = new Handler(Looper.getMainLooper());
        needHandleCallback = true;
        initTimer();
    }

    /**
     * Throws RuntimeException off the main looper rather than returning false, so callers that
     * test its result only continue on the main thread.
     */
    public final boolean isMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException(
                    "you should call this method on Main-Thread.");
        }
        return true;
    }

    /**
     * Reached through handleReadyNotify after the health CCC descriptor write succeeds, which is
     * the last step of setup.
     */
    public final void markReady() {
        this.ready = true;
        onDeviceReady(device);
    }

    /**
     * A repeated connected report is ignored so that discovery is not started twice; otherwise the
     * state moves to connected and discovery begins with its timeout.
     */
    public final void onConnected(BluetoothGatt gatt, int status, int newState) {
        if (connectionState == STATE_CONNECTED) {
            LogTool.logPrint(LogTag.TAG, "[BaseConnect:connectionStateChange()] in connected state, not do next steps!");
            return;
        }
        connectionState = STATE_CONNECTED;
        LogTool.logPrint(LogTag.TAG, "[BaseConnect:connectionStateChange()] already connected to the device");
        discoverServices(gatt);
    }

    /**
     * Reached only for a non-success status while not connected; close runs first, so the subclass
     * hook sees the state already reset to disconnected.
     */
    public final void onConnectFailed(int status, int newState) {
        close();
        LogTool.logError(LogTag.TAG, "[BaseConnect:connectionStateChange()] connect failed");
        onConnectionFailed(status, newState);
    }

    /**
     * Chooses by the state before close: a link that was connected is reported as a break,
     * otherwise as a failed connect. For example, a success status with newState disconnected
     * during connecting lands in the failure branch.
     */
    public final void onConnectionLost(int status, int newState) {
        if (connectionState == STATE_CONNECTED) {
            LogTool.logError(LogTag.TAG, "[BaseConnect:connectionStateChange()] connect break");
            close();
            onConnectBreak(status, newState);
        } else {
            close();
            LogTool.logError(LogTag.TAG, "[BaseConnect:connectionStateChange()] connect failed");
            onConnectionFailed(status, newState);
        }
    }

    public abstract void onConnecting();

    public abstract void onConnectStarted();

    public abstract void onConnectTimeout();

    /**
     * call when connection failed
     *
     * @param status
     * @param newState
     */
    public abstract void onConnectionFailed(int status, int newState);

    public abstract void onConnectBreak(int status, int newState);

    public abstract void onClose();

    public abstract void onNotifyFailedHandled();

    public abstract void onDisconnectHandled();

    public abstract void onDiscoverFailed();

    public abstract void onDeviceReady(BleBand device);

    public abstract void onCharacteristicWritten(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    public abstract void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

    /**
     * One immediate attempt, then one retry 50 ms later on the handler; a second failure goes
     * through handleNotifyNormalFailure to onNotifyFailed, which tears the connection down. The
     * next setup step comes from onDescriptorWrite when the normal CCC write completes.
     */
    public final void enablePeerNotifyNormal(final BluetoothGatt gatt) {
        LogTool.logPrint(LogTag.TAG, "[BaseConnect] start to enablePeerDeviceNotifyNormal...");
        boolean isEnabled = GattUtils.enableNormalNotify(gatt, true);
        if (isEnabled) {
            LogTool.logPrint(LogTag.TAG, "[BaseConnect] enablePeerDeviceNotifyNormal ok");
        } else {
            LogTool.logPrint(LogTag.TAG, "[BaseConnect] enablePeerDeviceNotifyNormal failed, retry...");
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    boolean isReEnabled = GattUtils.enableNormalNotify(gatt, true);
                    if (!isReEnabled) {
                        handleNotifyNormalFailure(BaseConnect.this);
                        LogTool.logError(LogTag.TAG, "[BaseConnect] enablePeerDeviceNotifyNormal reEnable failed");
                    } else {
                        LogTool.logPrint(LogTag.TAG, "[BaseConnect] enablePeerDeviceNotifyNormal reEnable ok");
                    }
                }
            };
            // Posted on the handler so that close's removeCallbacksAndMessages cancels the retry
            // if the connection is closed first.
            handler.postDelayed(runnable, 50);
        }
    }

    /**
     * Same one-retry pattern as the normal path, but a failed retry goes through
     * handleNotifyHealthFailure to onDisconnectTimeout, ending in onDisconnectHandled rather than
     * onNotifyFailedHandled.
     */
    public final void enablePeerNotifyHealth(final BluetoothGatt gatt) {
        LogTool.logPrint(LogTag.TAG, "[BaseConnect] start to enablePeerDeviceNotifyHealth...");
        boolean isEnabled = GattUtils.enableHealthNotify(gatt, true);
        if (isEnabled) {
            LogTool.logPrint(LogTag.TAG, "[BaseConnect] enablePeerDeviceNotifyHealth ok");
        } else {
            LogTool.logPrint(LogTag.TAG, "[BaseConnect] enablePeerDeviceNotifyHealth failed, retry...");
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    boolean isReEnabled = GattUtils.enableHealthNotify(gatt, true);
                    if (!isReEnabled) {
                        LogTool.logError(LogTag.TAG, "[BaseConnect] enablePeerDeviceNotifyHealth reEnable failed");
                        handleNotifyHealthFailure(BaseConnect.this);
                    } else {
                        LogTool.logPrint(LogTag.TAG, "[BaseConnect] enablePeerDeviceNotifyHealth reEnable ok");
                    }
                }
            };
            handler.postDelayed(runnable, 50);
        }
    }

    /**
     * A non-zero delay keeps the coming state callback active and arms handleDisconnectTimeout as
     * a fallback close. A zero delay mutes that callback, for callers that close the connection
     * themselves right afterwards. Returns without effect when there is no gatt.
     */
    public final void disconnect(long delay) {
        if (!isMainThread()) {
            LogTool.logPrint(LogTag.TAG, "[BaseConnect] disconnect failed, action not in main-thread.");
            return;
        }

        if (gatt == null) {
            LogTool.logPrint(LogTag.TAG, "[BaseConnect] disconnect failed, mBluetoothGatt is null.");
            return;
        }

        if (delay != 0L) {
            // close the connection if the system does not report the disconnect in time
            needHandleCallback = true;
            timer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    handleDisconnectTimeout(BaseConnect.this);
                }
            }, delay);
        } else {
            needHandleCallback = false;
        }

        gatt.disconnect();
    }

    /**
     * disconnect, closing the connection if the system does not respond within the delay
     */
    public void disconnectWithDelay() {
        disconnect(DISCONNECT_DELAY);
    }

    /**
     * Uses CONNECT_TIMEOUT, which is also the minimum, so any explicit timeout shorter than this
     * behaves the same.
     */
    public void connectWithDefaultTimeout(BleBand device) {
        connectWithTimeout(device, CONNECT_TIMEOUT);
    }

    /**
     * A DFU-flagged band never connects and goes to onDfuMode instead. An invalid address, or a
     * state of connecting or connected, makes the call return without changing anything.
     */
    public void connectWithTimeout(final BleBand device, long timeout) {
        if(timeout < CONNECT_TIMEOUT){
            timeout = CONNECT_TIMEOUT;
        }
        // Stored before the DFU check because onDfuMode later passes this field to
        // onConnectDevice.
        this.device = device;
        if (device.isDfu) {
            LogTool.logError(LogTag.TAG, "[BaseConnect] device in dfu mode, not to connect , address is " + device.address);
            onDfuMode();
            return;
        }

        LogTool.logPrint(LogTag.TAG, "[BaseConnect] connect() , address is " + device.address);

        if (!isMainThread()) {
            return;
        }

        // Checks the address format only (uppercase hex, colon separated); a malformed address
        // returns without changing state or calling any hook.
        if (!BluetoothAdapter.checkBluetoothAddress(device.address)) {
            LogTool.logError(LogTag.TAG, "[BaseConnect] connect() is refused, address is invalid");
            return;
        }

        if (!(connectionState == STATE_CONNECTING || connectionState == STATE_CONNECTED)) {
            //remove the bond on each connect action if device is in paired state.
            BluetoothDevice dev = BondUtils.getBondedDevice(device.address);
            if (dev != null) {
                LogTool.logError(LogTag.TAG, "[BaseConnect] connect() device is in paired state, and remove this state.");
                BondUtils.removeBond(dev);
            }

            LogTool.logPrint(LogTag.TAG, "[BaseConnect] start to connect " + device.address);
            onConnecting();

            BluetoothDevice remoteDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device.address);
            // The connect timeout is armed before connectGatt; if no state callback stops the
            // timer in time, the connection is closed and onConnectTimeout is reported.
            timer.runDelayed(new Runnable() {
                @Override
                public void run() {
                    handleConnectTimeout(BaseConnect.this);
                    BaseConnect.this.onConnectTimeout();
                }
            }, timeout);
            // Reset to true so that the state change for this attempt is handled even if an
            // earlier disconnect(0) muted callbacks.
            needHandleCallback = true;
            // autoConnect false requests a direct connection rather than waiting in the background
            // for the device to appear.
            this.gatt = remoteDevice.connectGatt(AppExecutor.getContext(), false, new BaseGattCallback());
            // Marked connecting only after connectGatt returns, with gatt already stored for
            // disconnect and close.
            connectionState = STATE_CONNECTING;
            LogTool.logPrint(LogTag.TAG, "[BaseConnect] connecting " + device.address);
            onConnectStarted();
        } else {
            LogTool.logError(LogTag.TAG, "[BaseConnect] connect() is refused, state = " + connectionState);
        }
    }

    public abstract void onConnectDevice(final BleBand device);

    /**
     * Arms the discovery timeout, then asks the stack to discover. A refused request is retried
     * once after 50 ms on the handler, and a second refusal goes straight to
     * handleDiscoverTimeout.
     */
    public final void discoverServices(final BluetoothGatt gatt) {
        LogTool.logPrint(LogTag.TAG, "[BaseConnect:connectionStateChange()] start to discoverServices...");
        // give up the connection if the services are not discovered in time
        timer.scheduleDelayed(new Runnable() {
            @Override
            public void run() {
                handleDiscoverTimeout(BaseConnect.this);
            }
        }, DISCOVER_TIMEOUT);

        boolean isOK = gatt.discoverServices();
        if (!isOK) {
            LogTool.logError(LogTag.TAG, "[BaseConnect:connectionStateChange()] discover services failed, retry...");
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    boolean isReOK = gatt.discoverServices();
                    if (!isReOK) {
                        LogTool.logError(LogTag.TAG,
                                "[BaseConnect:connectionStateChange()] discover services failed again");
                        getTimerOf(BaseConnect.this).start();
                        handleDiscoverTimeout(BaseConnect.this);
                    }
                }
            }, 50);
        }
    }

    /**
     * A device exposing a DFU or OTA service is treated as being in DFU mode and torn down;
     * otherwise notification setup starts 100 ms later on the handler, so a close that runs first
     * cancels it.
     */
    public final void onServicesFound(final BluetoothGatt gatt) {
        if (hasDfuService(gatt)) {
            LogTool.logError(LogTag.TAG, "[BaseConnect] device in dfu mode");
            onDfuMode();
            return;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                doEnableNormalNotify(BaseConnect.this, gatt);
            }
        }, 100);
    }

    /**
     * Finding either update service is enough to divert onServicesFound to onDfuMode.
     */
    public final boolean hasDfuService(BluetoothGatt gatt) {
        return gatt.getService(GattUuids.DFU_SERVICE) != null
                || gatt.getService(GattUuids.OTA_SERVICE_UUID) != null;
    }

    /**
     * Three routes: success with connected starts discovery; a failure status while not yet
     * connected is a failed connect; everything else, such as success with newState disconnected
     * or a failure status after connecting, goes to onConnectionLost.
     */
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        LogTool.logPrint(LogTag.TAG, "[BaseConnect:connectionStateChange()] status = " + status + ",newState = " + newState);
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            onConnected(gatt, status, newState);
        } else {
            if (status != BluetoothGatt.GATT_SUCCESS && connectionState != STATE_CONNECTED) {
                onConnectFailed(status, newState);
            } else {
                onConnectionLost(status, newState);
            }
        }
    }

    /**
     * Calls BluetoothGatt's hidden refresh method through reflection to drop the cached service
     * table, and only while the adapter is on; any reflection error is logged and ignored.
     */
    public final void refreshGattCache(final BluetoothGatt gatt) {
        if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            try {
                Method localMethod = gatt.getClass().getMethod("refresh");
                if (localMethod != null) {
                    localMethod.invoke(gatt);
                }
            } catch (Exception localException) {
                LogTool.logError(LogTag.TAG, localException.toString());
            }
        }
    }

    /**
     * close gatt, drop pending retries, set connectionState to
     * STATE_DISCONNECTED
     */
    public final void close() {
        LogTool.logPrint(LogTag.TAG, "[BaseConnect] close()");
        if (!isMainThread()) {
            return;
        }
        connectionState = STATE_DISCONNECTED;
        ready = false;
        // Cancels the notify and discovery retries and the delayed notify start posted on the
        // handler.
        handler.removeCallbacksAndMessages(null);
        if (gatt != null) {
            // The cache is refreshed before close, then the reference is cleared so later
            // disconnect calls return early.
            refreshGattCache(gatt);
            gatt.close();
            gatt = null;
        }

        onClose();
    }

    /**
     * Receives the stack's GATT events and forwards them to the enclosing instance; connection
     * state changes are handed to AppExecutor rather than handled directly in the callback.
     */
    public class BaseGattCallback extends BluetoothGattCallback {

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            BaseConnect.this.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            onCharacteristicWritten(gatt, characteristic, status);
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            // Any state report ends the pending connect or disconnect timeout, even one that is
            // then ignored because callbacks are muted.
            getTimerOf(BaseConnect.this).stop();
            getTimerOf(BaseConnect.this).removeAll();
            if (!isNeedHandleCallbackOf(BaseConnect.this)) {
                LogTool.logError(LogTag.TAG,
                        "[BaseConnect:onConnectionStateChange()] onConnectionStateChange is called, but mIsNeedHandGattCallback is false");
                return;
            }

            AppExecutor.execute(new Runnable() {

                @Override
                public void run() {
                    dispatchConnectionStateChange(BaseConnect.this, gatt, status, newState);

                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (!GattUuids.CCC_DESCRIPTOR_UUID.equals(descriptor.getUuid())) {
                    return;
                }
                // Only the first byte is compared with ENABLE_NOTIFICATION_VALUE. A success on the
                // normal characteristic's CCC enables health notifications, and a success on the
                // health characteristic's CCC marks the connection ready. A failed write, or a
                // value that does not enable notifications, ends in onNotifyFailedHandled. A
                // successful write on any other descriptor is ignored.
                if (descriptor.getValue()[0] == BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE[0]) {
                    if (GattUuids.HEALTH_CHARACTERISTIC_UUID.equals(descriptor.getCharacteristic().getUuid())) {
                        handleReadyNotify(BaseConnect.this);
                    } else if (GattUuids.NORMAL_CHARACTERISTIC_UUID.equals(descriptor.getCharacteristic().getUuid())) {
                        doEnableHealthNotify(BaseConnect.this, gatt);
                    }
                    return;
                }
            }
            onNotifyFailedHandled();
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            getTimerOf(BaseConnect.this).start();
            if (status == BluetoothGatt.GATT_SUCCESS) {
                LogTool.logPrint(LogTag.TAG, "[BaseConnect:servicesDiscovered()] discoverServices ok!");
                dispatchServicesFound(BaseConnect.this, gatt);
            } else {
                LogTool.logError(LogTag.TAG, "[BaseConnect:servicesDiscovered()] discoverServices failed");
                // A failed discovery status takes the same teardown path as a timeout and ends in
                // onDiscoverFailed.
                handleDiscoverTimeout(BaseConnect.this);
            }
        }
    }

    /**
     * determine the gatt is connected or not with base info.
     *
     * @return true:connected,false:disconnected
     */
    public boolean isConnected() {
        // ready is set only once the health notification descriptor write succeeds, and is cleared
        // on close.
        return ready && gatt != null;
    }

    public BleBand getDevice() {
        return device;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    /**
     * These static helpers let the anonymous Runnables and the inner callback reach instance
     * members through an explicit BaseConnect argument.
     */
    public static void handleConnectTimeout(BaseConnect connect) {
        connect.callConnectSystemNoResponse();
    }

    public static void handleDiscoverTimeout(final BaseConnect connect) {
        connect.onDiscoverTimeout();
    }

    public static void handleDisconnectTimeout(final BaseConnect connect) {
        connect.callDisconnectSystemNoResponse();
    }

    public static void handleReadyNotify(BaseConnect connect) {
        connect.markReady();
    }

    public static void handleNotifyNormalFailure(BaseConnect connect) {
        connect.onNotifyFailed();
    }

    /**
     * A health notify failure is reported through the disconnect-timeout path, so subclasses see
     * onDisconnectHandled.
     */
    public static void handleNotifyHealthFailure(BaseConnect connect) {
        connect.onDisconnectTimeout();
    }

    public static void dispatchConnectionStateChange(BaseConnect connect, BluetoothGatt gatt, int status, int newState) {
        connect.onConnectionStateChange(gatt, status, newState);
    }

    public static void dispatchServicesFound(BaseConnect connect, BluetoothGatt gatt) {
        connect.onServicesFound(gatt);
    }

    public static void doEnableNormalNotify(BaseConnect connect, BluetoothGatt gatt) {
        connect.enablePeerNotifyNormal(gatt);
    }

    public static void doEnableHealthNotify(BaseConnect connect, BluetoothGatt gatt) {
        connect.enablePeerNotifyHealth(gatt);
    }

    /**
     * The four teardown routines share one order: disconnect(0) first, while gatt is still set, so
     * the coming state callback is muted; then close clears the state; then the subclass hook
     * runs. In the reverse order, disconnect would find gatt null and return. Here the hook is
     * onConnectDevice with the stored device.
     */
    public final void onDfuMode() {
        AppExecutor.execute(new Runnable() {
            @Override
            public void run() {
                disconnectDelayed(BaseConnect.this, 0L);
                resetAndClose(BaseConnect.this);
                onConnectDevice(getTargetDeviceOf(BaseConnect.this));
            }
        });
    }

    public final void onDiscoverTimeout() {
        AppExecutor.execute(new Runnable() {
            @Override
            public void run() {
                disconnectDelayed(BaseConnect.this, 0L);
                resetAndClose(BaseConnect.this);
                onDiscoverFailed();
            }
        });
    }

    public final void onDisconnectTimeout() {
        AppExecutor.execute(new Runnable() {
            @Override
            public void run() {
                disconnectDelayed(BaseConnect.this, 0L);
                resetAndClose(BaseConnect.this);
                onDisconnectHandled();
            }
        });
    }

    public final void onNotifyFailed() {
        AppExecutor.execute(new Runnable() {
            @Override
            public void run() {
                disconnectDelayed(BaseConnect.this, 0L);
                resetAndClose(BaseConnect.this);
                onNotifyFailedHandled();
            }
        });
    }

    public static void resetAndClose(BaseConnect connect) {
        connect.close();
    }

    public static DelayedTaskRunner getTimerOf(BaseConnect connect) {
        return connect.timer;
    }

    public static void disconnectDelayed(BaseConnect connect, long time) {
        connect.disconnect(time);
    }

    public static boolean isNeedHandleCallbackOf(BaseConnect baseConnect) {
        return baseConnect.needHandleCallback;
    }

    public static BleBand getTargetDeviceOf(BaseConnect connect) {
        return connect.device;
    }

    /**
     * Fallback when connectGatt produces no state callback within the timeout; it only closes, and
     * the timeout Runnable reports onConnectTimeout afterwards.
     */
    public final void callConnectSystemNoResponse() {
        LogTool.logError(LogTag.TAG, "[BaseConnect] callConnectMethodSystemNoRespond()");
        close();
    }

    /**
     * Fallback after disconnect(delay) when no state callback arrives; close also runs onClose.
     */
    public final void callDisconnectSystemNoResponse() {
        LogTool.logError(LogTag.TAG, "[BaseConnect] callDisconnectMethodSystemNoRespond()");
        close();
    }

    /**
     * Called from the constructor; the connect, discover and disconnect timeouts all go through
     * this runner.
     */
    public final void initTimer() {
        timer = new DelayedTaskRunnerImpl();
    }
}
