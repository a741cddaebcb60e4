/*
 * Implements the DeviceManager operations by forwarding nearly every call to the DeviceHub
 * obtained in init, logging many of them on the way. init must run before any other call, because
 * it is the only place mDeviceHub is set; until then each forwarding method throws
 * NullPointerException. startScan, connect and connectLastDevice proceed only once
 * isLicenseFileExists is true, a flag this class reads but never writes; otherwise they report
 * error 3401 or return null. initApplication is a separate step that wires the activity counter
 * read by isForeground.
 */
package com.brirotro.sdk.base;

import android.app.Application;
import android.content.Context;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.DataReceiveListener;
import com.brirotro.sdk.DeviceStatusListener;
import com.brirotro.sdk.SampleDataReceiveListener;
import com.brirotro.sdk.ble.BluetoothConnectListener;
import com.brirotro.sdk.ble.BluetoothScanListener;
import com.brirotro.sdk.common.ble.connect.BleConnectOptions;
import com.brirotro.sdk.common.ble.listener.BluetoothStateListener;
import com.brirotro.sdk.common.ble.scan.ScanOptions;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.device7.DeviceHub;
import com.brirotro.sdk.device7.DeviceManager;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.utils.GSON;
import com.brirotro.sdk.lifecycle2.ActivityCounter;

import java.util.List;

/**
 * Default impl of VitalClient
 */
public abstract class DefaultVitalBleManager implements DeviceManager {

    /**
     * Null until init has run; every forwarding method dereferences it.
     */
    public DeviceHub mDeviceHub;
    /**
     * Static, so it is shared by all instances and the last init call wins; it holds the
     * application context rather than the one passed in, so an Activity passed to init is not
     * retained.
     */
    public static Context mContext;
    
    /**
     * volatile, so a write from one thread is seen by scan and connect calls on others; its
     * default of false blocks those calls.
     */
    public volatile boolean isLicenseFileExists;
    public Application application;
    /**
     * Receives activity events only after initApplication registers it with a non-null
     * application.
     */
    public ActivityCounter appLifecycleTracker = new ActivityCounter();

    /**
     * Fails fast on a null context instead of passing null into the hub.
     */
    public void init(Context context) {
        if (context == null) {
            throw new NullPointerException("context can not be null");
        }
        mContext = context.getApplicationContext();
        mDeviceHub = DeviceHub.getInstance();
        mDeviceHub.init(mContext);
    }

    /**
     * A null application is accepted and skips the registration, so the counter then never
     * receives activity events.
     */
    public void initApplication(Application application) {
        this.application = application;
        if (this.application != null) {
            application.registerActivityLifecycleCallbacks(appLifecycleTracker);
        }
    }

    /**
     * Deprecated overload that stops scanning without naming a listener, unlike the overload
     * below.
     */
    @Deprecated
    @Override
    public void stopScan() {
        LogUtils.i("VitalClient#stopScan()");
        mDeviceHub.stopScan();
    }

    @Override
    public void stopScan(BluetoothScanListener listener) {
        // Logging the identity hash lets a stop be matched in the logs to the same listener object
        // that started a scan.
        LogUtils.i("VitalClient#stopScan(" + System.identityHashCode(listener) + ")");
        mDeviceHub.stopScan(listener);
    }

    @Override
    public void unregistStateListener(BluetoothStateListener listener) {
        mDeviceHub.unregistStateListener(listener);
    }

    @Override
    public void registStateListener(BluetoothStateListener listener) {
        mDeviceHub.registStateListener(listener);
    }

    @Override
    public int getConnectStatus(Device device) {
        return mDeviceHub.getConnectStatus(device);
    }

    /**
     * Connects nothing itself: with the license flag set it returns whatever the hub's
     * getConnectedDevices gives, and without it returns null rather than an empty list, so callers
     * must null-check.
     */
    public List<Device> connectLastDevice() {
        LogUtils.i("VitalClient#connectLastDevice()");
        if (!isLicenseFileExists) {
            LogUtils.w("VitalClient#connectLastDevice(), license file not exists");
            return null;
        }
        List<Device> devices = mDeviceHub.getConnectedDevices();
        return devices;
    }

    @Override
    public List<Device> getConnectedDeviceList() {
        return mDeviceHub.getConnectedDeviceList();
    }

    @Override
    public boolean isConnected(Device device) {
        return mDeviceHub.isConnected(device);
    }

    @Override
    public boolean isConnecting(Device device) {
        return mDeviceHub.isConnecting(device);
    }

    @Override
    public boolean isDeviceReady(Device device) {
        return mDeviceHub.isDeviceReady(device);
    }

    @Override
    public void requestMtu(Device device, int mtu, Callback callback, boolean isLog) {
        mDeviceHub.requestMtu(device, mtu, callback, isLog);
    }

    @Override
    public void readRemoteRssi(Device device, Callback callback, boolean isLog) {
        mDeviceHub.readRemoteRssi(device, callback, isLog);
    }

    @Override
    public void enableNotification(Device device, Callback callback) {
        // device.toString is called for the log, so a null device throws here before the hub is
        // reached; the register and unregister methods below behave the same way.
        LogUtils.i("VitalClient#enableNotification(" + device.toString() + ")");
        mDeviceHub.enableNotification(device, callback);
    }

    @Override
    public void disableNotification(Device device, Callback callback) {
        LogUtils.i("VitalClient#disableNotification(" + device.toString() + ")");
        mDeviceHub.disableNotification(device, callback);
    }

    @Override
    public void startScan(ScanOptions options, BluetoothScanListener listener) {
        // options must not be null, since getEnableLog is called before anything else.
        if (options.getEnableLog()) {
            LogUtils.i("VitalClient#startScan(" + GSON.toJson(options) + ")");
        }
        // Without the license flag, the listener's onError runs synchronously with code 3401 and
        // the hub never sees the request.
        if (!isLicenseFileExists) {
            LogUtils.w("VitalClient#startScan(), license file not exists");
            listener.onError(3401, "license file not exists");
            return;
        }
        mDeviceHub.startScan(options, listener);
    }

    @Override
    public void connect(Device device, BleConnectOptions options, BluetoothConnectListener listener) {
        // The device and options are serialized to JSON on every call, before the license check.
        LogUtils.i("VitalClient#connect(device = " + GSON.toJson(device) + ", options = " + GSON.toJson(options) + ")");
        // This is the same 3401 gate as in startScan, but this listener's onError also receives
        // the device.
        if (!isLicenseFileExists) {
            LogUtils.w("VitalClient#connect(device = " + GSON.toJson(device) + "), license file not exists");
            listener.onError(device, 3401, "license file not exists");
            return;
        }
        mDeviceHub.connect(device, options, listener);
    }

    @Override
    public void disconnect(Device device) {
        LogUtils.i("VitalClient#disconnect(" + GSON.toJson(device) + ")");
        mDeviceHub.disconnect(device);
    }

    @Override
    public void disconnect(Device device, BluetoothConnectListener listener) {
        LogUtils.i("VitalClient#disconnect(" + GSON.toJson(device) + "), " + System.identityHashCode(listener));
        mDeviceHub.disconnect(device, listener);
    }

    @Override
    public void disconnectAll() {
        mDeviceHub.disconnectAll();
    }

    @Override
    public void disconnectAll(boolean clearPendingList) {
        mDeviceHub.disconnectAll(clearPendingList);
    }

    @Override
    public void destroy() {
    }

    public Device getSDKDevice(Device device) {
        return mDeviceHub.resolveDevice(device);
    }

    /**
     * Returns the static application context, which stays null until init has run on some
     * instance.
     */
    public Context getAppContext() {
        return mContext;
    }

    @Override
    public int checkBle() {
        // The status code comes straight from the hub and is logged before being returned.
        int ret = mDeviceHub.checkBle();
        LogUtils.i("VitalClient#checkBle(): ret = " + ret);
        return ret;
    }

    @Override
    public void enableBle() {
        mDeviceHub.enableBle();
    }

    @Override
    public void disableBle() {
        mDeviceHub.disableBle();
    }

    @Override
    public void registerSampleDataReceiver(Device device, SampleDataReceiveListener listener) {
        LogUtils.d("VitalClient#registerSampleDataReceiver(" + device.toString() + ")");
        mDeviceHub.registerSampleDataReceiver(device, listener);
    }

    @Override
    public void unregisterSampleDataReceiver(Device device) {
        LogUtils.d("VitalClient#unregisterSampleDataReceiver(" + device.toString() + ")");
        mDeviceHub.unregisterSampleDataReceiver(device);
    }

    @Override
    public void registerDataReceiver(Device device, DataReceiveListener listener) {
        LogUtils.d("VitalClient#registerDataReceiver(" + device.toString() + ")");
        mDeviceHub.registerDataReceiver(device, listener);
    }

    @Override
    public void unregisterDataReceiver(Device device) {
        LogUtils.d("VitalClient#unregisterDataReceiver(" + device.toString() + ")");
        mDeviceHub.unregisterDataReceiver(device);
    }

    @Override
    public void registerDeviceStatusListener(Device device, DeviceStatusListener listener) {
        LogUtils.d("VitalClient#registerDeviceStatusListener(" + device.toString() + ")");
        mDeviceHub.registerDeviceStatusListener(device, listener);
    }

    @Override
    public void unregisterDeviceStatusListener(Device device) {
        LogUtils.d("VitalClient#unregisterDeviceStatusListener(" + device.toString() + ")");
        mDeviceHub.unregisterDeviceStatusListener(device);
    }

    /**
     * Works only after initApplication with a non-null application; otherwise the counter has seen
     * no activity events.
     */
    public boolean isForeground() {
        return appLifecycleTracker.isAnyActivityStarted();
    }

    @Override
    public long getPatchClock(Device device) {
        return mDeviceHub.getPatchClock(device);
    }
}
