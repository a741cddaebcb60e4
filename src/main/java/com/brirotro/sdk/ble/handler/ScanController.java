/*
 * Singleton that drives LE scanning from its own HandlerThread. start stores the mode and client
 * callbacks, clears the result map and calls restartScan, which restarts the adapter scan through
 * BleConnectionManager and arms scanTimer for scanTime milliseconds. When the timer fires, it
 * counts a failure if no result arrived and sends ScanHandler a message with arg1 set to 5. The
 * static methods that take the controller expose its private fields and steps to outside code.
 * handleScanResult passes each result to the BleCallback and, for API searches, to the
 * SearchCallback.
 */
package com.brirotro.sdk.ble.handler;

import android.content.Context;
import android.os.HandlerThread;
import android.os.Message;

import com.brirotro.sdk.ble.command.DeviceTypes;
import com.brirotro.sdk.ble4.BleCallback;
import com.brirotro.sdk.ble4.BleConnectionManager;
import com.brirotro.sdk.bluetooth3.ScanIntervalConfig;
import com.brirotro.sdk.bluetooth3.ScanMode;
import com.brirotro.sdk.bluetooth3.ScanMode2;
import com.brirotro.sdk.bluetooth3.ScanResult2;
import com.brirotro.sdk.bluetooth3.TimeoutConstants;
import com.brirotro.sdk.log4.EventType;
import com.brirotro.sdk.log4.LogInfo;
import com.brirotro.sdk.log4.LogRecorder;
import com.pridevan.plugin.ble.data.BTDeviceInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Scanner of the sync SDK. It runs the adapter's LE scan for a client callback, keeps the first
 * result of each address (ScanHandler fills the map) and hands every result on. A scan that gets
 * no response within the scan time is counted as failed; every second failure restarts it after
 * the pause time.
 */
public class ScanController extends LogRecorder {

    private static final ScanController INSTANCE = new ScanController();

    /**
     * Keyed by address. start clears it so the timer's emptiness check covers only the current
     * run, and getScanTime reads timestamps from it.
     */
    private final Map<String, ScanResult2> deviceMap = new ConcurrentHashMap<>();
    /**
     * setDevices replaces this whole map, and removeDevice deletes entries from it.
     */
    private Map<String, BTDeviceInfo> devices = new ConcurrentHashMap<>();
    private final ScanHandlerCallback scanCallback = new ScanHandlerCallback(this);
    private Context context;
    private ScanHandler handler;
    /**
     * Declared as Object because start accepts either a ScanMode or a ScanMode2. getScanMode
     * returns it unchanged.
     */
    private Object scanMode;
    private BleCallback callback;
    private com.brirotro.sdk.api.SearchCallback searchCallback;
    private boolean scanning;
    /**
     * Reset to 0 by start. It is raised by a failed adapter start and by each timer run that ends
     * with no device found.
     */
    private int scanFailCount;
    /**
     * Both times are in milliseconds and default to 10 s. updateConfig can override them.
     */
    private long scanTime = 10_000L;
    private long pauseTime = 10_000L;
    private final Runnable scanTimer = new Runnable() {
        @Override
        public void run() {
            // Only an empty map counts as a failure, so a run that found any device is not
            // counted.
            if (deviceMap.isEmpty()) {
                scanFailCount++;
            }
            // The handler exists at this point because the timer is only posted through handler(),
            // which creates it.
            Message message = handler.obtainMessage();
            message.arg1 = 5;
            handler.sendMessage(message);
        }
    };

    public static ScanController getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context;
        handler();
    }

    /**
     * Synchronized lazy creation, so concurrent callers share a single HandlerThread and
     * ScanHandler.
     */
    private synchronized ScanHandler handler() {
        if (handler == null) {
            HandlerThread thread = new HandlerThread("ScanController");
            thread.start();
            handler = new ScanHandler(this, thread.getLooper());
        }
        return handler;
    }

    public void startScan(ScanMode mode, BleCallback callback) {
        start(mode, callback, null);
    }

    public void startScan(ScanMode2 mode, BleCallback callback) {
        start(mode, callback, null);
    }

    /** A search for the API: every result also reaches the search callback as a BTDeviceInfo. */
    public void startScan(ScanMode mode, BleCallback callback, com.brirotro.sdk.api.SearchCallback searchCallback) {
        start(mode, callback, searchCallback);
    }

    /**
     * Synchronized, like stopScan and cancelScan, so a start and a stop do not interleave.
     * stopScan keeps the callbacks that are stored here.
     */
    private synchronized void start(Object mode, BleCallback callback, com.brirotro.sdk.api.SearchCallback searchCallback) {
        this.scanMode = mode;
        this.callback = callback;
        this.searchCallback = searchCallback;
        this.scanFailCount = 0;
        deviceMap.clear();
        // The fail count and map are reset before restarting, so the timer judges only this run.
        restartScan(this);
    }

    public synchronized void stopScan() {
        resetScanState(this);
        BleConnectionManager.getInstance().stopScan();
    }

    /** Stops the scan and drops its clients, so no result reaches them any more. */
    public synchronized void cancelScan() {
        // stopScan leaves the callbacks set. Nulling them afterwards means later calls to
        // handleScanResult reach neither client.
        stopScan();
        callback = null;
        searchCallback = null;
    }

    public void clearCache() {
        deviceMap.clear();
    }

    public synchronized boolean isScanning() {
        return scanning;
    }

    /** Takes the caller's map itself, so later adds and removes there are seen here. */
    public void setDevices(Map<String, BTDeviceInfo> devices) {
        this.devices = devices;
    }

    public void removeDevice(String address) {
        if (address != null) {
            devices.remove(address);
            deviceMap.remove(address);
        }
    }

    /** Takes the scan and pause times of a ScanIntervalConfig that is enabled. */
    public void updateConfig(TimeoutConstants constants) {
        // A disabled ScanIntervalConfig or any other TimeoutConstants leaves both times unchanged.
        // A new scanTime takes effect the next time restartScan arms the timer.
        if (constants instanceof ScanIntervalConfig && ((ScanIntervalConfig) constants).isEnable()) {
            scanTime = ((ScanIntervalConfig) constants).getScanTime();
            pauseTime = ((ScanIntervalConfig) constants).getPausesTime();
        }
    }

    /** When the scan last reported the device, 0 if it never did. */
    public long getScanTime(String mac) {
        // A null mac is answered directly, because ConcurrentHashMap.get(null) throws
        // NullPointerException.
        ScanResult2 result = mac == null ? null : deviceMap.get(mac);
        return result == null ? 0L : result.getTimestamp();
    }

    public static ScanHandler getHandler(ScanController c) {
        return c.handler;
    }

    public static long getPauseTime(ScanController c) {
        return c.pauseTime;
    }

    public static Object getScanMode(ScanController c) {
        return c.scanMode;
    }

    public static Map<String, ScanResult2> getDeviceMap(ScanController c) {
        return c.deviceMap;
    }

    public static int getScanFailCount(ScanController c) {
        return c.scanFailCount;
    }

    public static Runnable getScanTimer(ScanController c) {
        return c.scanTimer;
    }

    /** Starts the adapter scan again and arms the no-response check. */
    public static void restartScan(ScanController c) {
        synchronized (c) {
            BleConnectionManager.getInstance().stopScan();
            // A false return from startScan counts as a failure at once. The timer is armed
            // anyway, so the usual check still runs after scanTime.
            c.scanning = BleConnectionManager.getInstance().startScan(c.scanCallback);
            if (!c.scanning) {
                c.scanFailCount++;
            }
            // Removing the callback before posting keeps at most one scanTimer pending, so
            // repeated restarts do not stack checks.
            c.handler().removeCallbacks(c.scanTimer);
            c.handler().postDelayed(c.scanTimer, c.scanTime);
        }
    }

    public static void resetScanState(ScanController c) {
        synchronized (c) {
            c.scanning = false;
            // handler stays null until init or a scan has created it, so this check avoids a
            // NullPointerException.
            if (c.handler != null) {
                c.handler.removeCallbacks(c.scanTimer);
            }
        }
    }

    public static void retryScan(ScanController c) {
        // Each call posts a new RestartScanTask after pauseTime. resetScanState removes only
        // scanTimer.
        c.handler().postDelayed(new RestartScanTask(c), c.pauseTime);
    }

    public static void handleScanResult(ScanController c, ScanResult2 result) {
        // The callback fields are read once into locals, so a cancelScan on another thread between
        // the check and the call cannot cause a NullPointerException.
        BleCallback client = c.callback;
        if (client != null) {
            client.onResponse(result);
        }
        com.brirotro.sdk.api.SearchCallback search = c.searchCallback;
        if (search != null) {
            // The copy takes the result's fields. The device type is resolved from the advertised
            // name alone, with a null second argument.
            BTDeviceInfo info = new BTDeviceInfo();
            info.setDeviceName(result.getName());
            info.setMacAddress(result.getAddress());
            info.setRssi(result.getRssi());
            info.setScanRecord(result.getScanRecord());
            info.setBleDevice(result.getDevice());
            info.setDiscoveryTime(result.getTimestamp());
            info.setDeviceType(DeviceTypes.resolveDeviceType(result.getName(), null));
            // The search callback receives both overloads: the raw BluetoothDevice first, then the
            // BTDeviceInfo.
            search.onDeviceFound(result.getDevice());
            search.onDeviceFound(info);
        }
    }

    public static void logRecord(ScanController c, LogInfo info) {
        c.writeLog(info);
    }

    public static void logScanRecord(ScanController c, LogInfo info) {
        c.writeLog(info);
    }

    /**
     * This builds a warning LogInfo and createScanLog builds an info LogInfo through LogRecorder.
     * logRecord and logScanRecord both write through writeLog.
     */
    public static LogInfo createWarningLog(ScanController c, String mac, String msg, EventType type, String source, boolean save) {
        return c.newWarningLog(mac, msg, type, source, save);
    }

    public static LogInfo createScanLog(ScanController c, String mac, String msg, EventType type, String source, boolean save) {
        return c.newInfoLog(mac, msg, type, source, save);
    }
}
