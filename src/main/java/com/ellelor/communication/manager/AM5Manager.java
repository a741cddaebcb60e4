/*
 * Wraps the static Am5BandSdk calls behind one shared manager and relays every SDK event to a
 * single AM5Callback. init hands the SDK the application, initialises it and registers four
 * listeners. Each listener only forwards to callback, so init or setAM5Callback must have supplied
 * one before the SDK reports anything. Scan results are cached by address so startConnectDevice
 * can turn a mac string back into the device object. The device connected last is kept to tag
 * connection events, which carry no device of their own.
 */
package com.ellelor.communication.manager;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;

import com.ellelor.communication.utils.Log;
import com.brirotro.sdk.device.BleBand;
import com.brirotro.sdk.callback4.BindCallbacks;
import com.brirotro.sdk.callback4.BooleanResultCallbacks;
import com.brirotro.sdk.callback4.ConnectBroadcaster;
import com.brirotro.sdk.callback4.ScanCallbacks;

import java.util.HashMap;
import java.util.Map;

public class AM5Manager {
    private String tag = AM5Manager.class.getSimpleName();
    /**
     * Written by every constructor call as well as by getInstance, so constructing a second
     * AM5Manager directly replaces the instance getInstance returns.
     */
    private static AM5Manager instance = null;

    private Context context;

    private AM5Callback callback;

    /**
     * Keyed by the device's address field, which is the value logged as mac. Entries are added on
     * every find and never removed here, so a device found in an earlier scan can still be
     * connected.
     */
    private HashMap<String, BleBand> foundDevices = new HashMap<>();
    private HashMap<String, BleBand> pendingDevices = new HashMap<>();

    /**
     * Set only when startConnectDevice finds its mac. It is null until then and is not cleared by
     * stopConnectDevice, so break, failure and success events report whichever device was last
     * connected through this class.
     */
    private BleBand currentDevice;

    private ScanCallbacks.ScanListener2 scanListener = new ScanCallbacks.ScanListener2() {

        @Override
        public void onFindDevice(BleBand device) {
            Log.d(tag, "onFindDevice ---> type: " + device.name + " mac: " + device.address);
            foundDevices.put(device.address, device);
            // callback has no null check here, so this relies on init having set one.
            callback.onFindDevice(device);
        }

        @Override
        public void onScanFinished() {
            Log.d(tag, "onScanFinished --->");
            callback.onScanFinished();
        }

        @Override
        public void onStart() {
            callback.onScanStart();
        }
    };

    /**
     * The SDK's connection events carry no device, so currentDevice is attached to them; only
     * onInDfuMode passes the SDK's own device through.
     */
    private ConnectBroadcaster.ConnectListener connectListener = new ConnectBroadcaster.ConnectListener() {

        @Override
        public void onConnectBreak() {
            Log.d(tag, "onConnectBreak --->");
            callback.onConnectBreak(currentDevice);
        }

        @Override
        public void onConnectFailed() {
            Log.d(tag, "onConnectFailed --->");
            callback.onConnectFailed(currentDevice);
        }

        @Override
        public void onConnectStart() {
            callback.onConnectStart();
        }

        @Override
        public void onConnectSuccess() {
            Log.d(tag, "onConnectSuccess --->");
            callback.onConnectSuccess(currentDevice);
        }

        @Override
        public void onConnecting() {
            callback.onConnecting(currentDevice);
        }

        @Override
        public void onInDfuMode(BleBand device) {
            callback.onInDfuMode(device);
        }

        @Override
        public void onInitCompleted() {
            callback.onInitCompleted();
        }
    };

    /**
     * Relays the SDK's BindListener outcomes as the callback's auth events; the BindError given to
     * onFailed is not passed on.
     */
    private BindCallbacks.BindListener authListener = new BindCallbacks.BindListener() {

        @Override
        public void onCancel() {
            callback.onAuthCancel();
        }

        @Override
        public void onFailed(BindCallbacks.BindError error) {
            callback.onAuthFailed();
        }

        @Override
        public void onNeedAuth() {
            callback.onNeedAuth();
        }

        @Override
        public void onReject() {
            callback.onAuthReject();
        }

        @Override
        public void onSuccess() {
            callback.onAuthSuccess();
        }
    };

    /**
     * Relays the SDK's boolean result outcomes as the callback's bind success and failure.
     */
    private BooleanResultCallbacks.ResultListener bindListener = new BooleanResultCallbacks.ResultListener() {
        @Override
        public void onFailed() {
            callback.onBindFailed();
        }

        @Override
        public void onSuccess() {
            callback.onBindSuccess();
        }
    };

    public AM5Manager() {
        AM5Manager.instance = this;
    }

    public static AM5Manager getInstance() {
        if (null == instance) {
            synchronized (AM5Manager.class) {
                if (null == instance) {
                    instance = new AM5Manager();
                }
            }
        }
        return instance;
    }

    public void bindUser() {
        com.brirotro.sdk.i5.Am5BandSdk.bindDevice();
    }

    /**
     * The SDK is given the application before its init is called, and the listeners are registered
     * only after both; the application is also kept as context.
     */
    public void init(Application application, @NonNull AM5Callback callback) {
        this.context = application;
        this.callback = callback;

        com.brirotro.sdk.i5.Am5BandSdk.setApplication(application);
        com.brirotro.sdk.i5.Am5BandSdk.init();

        com.brirotro.sdk.i5.Am5BandSdk.setScanListener(scanListener);
        com.brirotro.sdk.i5.Am5BandSdk.setConnectListener(connectListener);
        com.brirotro.sdk.i5.Am5BandSdk.addBindListener(authListener);

        com.brirotro.sdk.i5.Am5BandSdk.addResultListener(bindListener);
    }

    public boolean isBind() {
        return com.brirotro.sdk.i5.Am5BandSdk.isBound();
    }

    public void setAM5Callback(@NonNull AM5Callback callback) {
        if (null != callback) {
            this.callback = callback;
        }
    }

    /**
     * Looks the mac up among all devices found so far by comparing it with each key. An unknown
     * mac does nothing and fires no callback, and a null mac throws from equals once the map is
     * non-empty.
     */
    public void startConnectDevice(String mac) {
        Log.d(tag, "startScanDevice ---> mac: " + mac);
        for (Map.Entry<String, BleBand> entry : foundDevices.entrySet()) {
            if (mac.equals(entry.getKey())) {
                com.brirotro.sdk.i5.Am5BandSdk.connect(entry.getValue());
                currentDevice = entry.getValue();
                break;
            }
        }
    }

    public void startScanDevice() {
        Log.d(tag, "startScanDevice --->");
        com.brirotro.sdk.i5.Am5BandSdk.startScan();
    }

    public void stopConnectDevice() {
        com.brirotro.sdk.i5.Am5BandSdk.disconnect();
    }

    public void stopScanDevice() {
        Log.d(tag, "stopScanDevice --->");
        com.brirotro.sdk.i5.Am5BandSdk.stopScan();
    }

    public void unBindUser() {
        com.brirotro.sdk.i5.Am5BandSdk.unbindDevice();
    }

}
