package com.brirotro.sdk.i5;

import android.annotation.SuppressLint;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.brirotro.sdk.device.BleBand;
import com.brirotro.sdk.callback4.BindCallbacks;
import com.brirotro.sdk.callback4.BooleanResultCallbacks;
import com.brirotro.sdk.callback4.CallbackRegistry;
import com.brirotro.sdk.callback4.ConnectBroadcaster;
import com.brirotro.sdk.callback4.ConnectionStatusReporter;
import com.brirotro.sdk.callback4.ScanCallbacks;
import com.brirotro.sdk.connect.ConnectStateHelper;
import com.brirotro.sdk.facade.DeviceSession;
import com.brirotro.sdk.facade.SdkApp;

/**
 * Plain stand-in for the AM5 band SDK's facade (a vendor SDK no registry serves). It finds AM5
 * bands with a BLE scan of ten seconds. Starting the SDK, connecting and binding a band are the
 * SDK's own: facade.SdkApp's, connect.ConnectStateHelper's and facade.DeviceSession's. Its
 * listeners and bands are the SDK's own types in the tree (callback4's ScanListener2,
 * ConnectListener, BindListener, ResultListener; device.BleBand).
 */
@SuppressLint("MissingPermission")
public final class Am5BandSdk {

    private static final long SCAN_MS = 10_000;

    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    private static ScanCallbacks.ScanListener2 scanListener;
    private static ConnectBroadcaster.ConnectListener connectListener;
    private static ScanCallback scanCallback;

    private Am5BandSdk() {
    }

    /** Initialise with the application. */
    public static void setApplication(Application application) {
        SdkApp.setApplication(application);
    }

    /** Start the SDK. */
    public static void init() {
        SdkApp.init();
    }

    public static void setScanListener(ScanCallbacks.ScanListener2 listener) {
        scanListener = listener;
    }

    /** Also hears the library's state: the break of a connection let go (Tracker.track(9216, 2)). */
    public static void setConnectListener(ConnectBroadcaster.ConnectListener listener) {
        connectListener = listener;
        CallbackRegistry.getInstance().removeConnectListener(listener);
        CallbackRegistry.getInstance().addConnectListener(listener);
    }

    public static void addBindListener(BindCallbacks.BindListener listener) {
        DeviceSession.removeBindListener(listener);
        DeviceSession.addBindListener(listener);
    }

    public static void addResultListener(BooleanResultCallbacks.ResultListener listener) {
        CallbackRegistry.getInstance().removeResultListener(listener);
        CallbackRegistry.getInstance().addResultListener(listener);
    }

    /** Is a band bound to this user. */
    public static boolean isBound() {
        return DeviceSession.isBound();
    }

    /** Bind the user to the connected band. */
    public static void bindDevice() {
        DeviceSession.bindDevice();
    }

    /** Unbind. */
    public static void unbindDevice() {
        DeviceSession.unbindDevice();
    }

    /** Whether the band of the connection under way has connected. */
    private static boolean connected;

    /** The steps of the SDK's own connection, told to the ConnectListener. */
    private static final ConnectionStatusReporter.StatusListener STEPS = new ConnectionStatusReporter.StatusListener() {
        @Override
        public void onConnectStart() {
            if (connectListener != null) {
                connectListener.onConnectStart();
            }
        }

        @Override
        public void onConnecting() {
            if (connectListener != null) {
                connectListener.onConnecting();
            }
        }

        @Override
        public void onConnected() {
            connected = true;
            if (connectListener != null) {
                connectListener.onConnectSuccess();
            }
        }

        @Override
        public void onDisconnected() {
            if (connectListener != null) {
                if (connected) {
                    connectListener.onConnectBreak();
                } else {
                    connectListener.onConnectFailed();
                }
            }
            connected = false;
        }

        @Override
        public void onBondStateChanged() {
        }

        @Override
        public void onDeviceFound(BleBand device) {
        }
    };

    /** Connect a found band (its address without colons), through the SDK's connect.ConnectStateHelper. */
    public static void connect(BleBand device) {
        BleBand band = new BleBand();
        band.name = device.name;
        band.address = device.address.replaceAll("(..)(?!$)", "$1:");
        CallbackRegistry.getInstance().removeDataListener(STEPS);
        CallbackRegistry.getInstance().addDataListener(STEPS);
        ConnectStateHelper.getInstance().connect(band);
    }

    /** Stop connecting, or let the band go. */
    public static void disconnect() {
        connected = false;
        ConnectStateHelper.getInstance().disconnect();
    }

    /** Start scanning for bands. */
    public static synchronized void startScan() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
        if (scanner == null || scanCallback != null) {
            return;
        }
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                String name = result.getDevice().getName();
                if (name != null && name.startsWith("AM5") && scanListener != null) {
                    BleBand band = new BleBand();
                    band.name = name;
                    band.address = result.getDevice().getAddress().replace(":", "");
                    band.rssi = result.getRssi();
                    scanListener.onFindDevice(band);
                }
            }
        };
        scanner.startScan(scanCallback);
        if (scanListener != null) {
            scanListener.onStart();
        }
        HANDLER.postDelayed(Am5BandSdk::stopScan, SCAN_MS);
    }

    /** Stop scanning. */
    public static synchronized void stopScan() {
        if (scanCallback == null) {
            return;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && adapter.getBluetoothLeScanner() != null) {
            adapter.getBluetoothLeScanner().stopScan(scanCallback);
        }
        scanCallback = null;
        HANDLER.removeCallbacksAndMessages(null);
        if (scanListener != null) {
            scanListener.onScanFinished();
        }
    }
}
