/*
 * Reads BLE thermometer patches by scanning their advertisements with the legacy LE scan API,
 * turning each 31-byte record into a hex string and parsing it for discovery, charger data,
 * temperature and battery. Discovered devices live in devices and deviceMap, and the ones added
 * through addPDList are marked enabled and receive temperature reports, cloud uploads and
 * connect/disconnect events. The number of enabled devices picks the mode: with exactly one,
 * per-device Timers restart the scan shortly before each expected advertising slot and check for
 * misses after it. With zero or several, scanning runs continuously and a repeating wake-up alarm
 * restarts it. A BroadcastReceiver moves between these modes on screen, alarm, Bluetooth and
 * location broadcasts, and the flags updating, discovering and background decide what each path
 * does. checkBle must succeed before startScan can work, setListener must come before scan results
 * arrive, and destroy releases the receiver, alarm and timers.
 */
package com.brirotro.vdireaderimpl;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.preference.PreferenceManager;

import com.brirotro.model.ChargerInfo;
import com.brirotro.model.DeviceInfo;
import com.brirotro.model.TemperatureInfo;
import com.brirotro.sdk.VitalClient;
import com.brirotro.sdk.core2.ChargerInfoParser;
import com.brirotro.sdk.core2.DeviceConstants;
import com.brirotro.sdk.core2.ThermometerDevice;
import com.brirotro.sdk.event.store.ConnectEventStore;
import com.brirotro.sdk.event.store.SensorEventStore;
import com.brirotro.sdk.model.cloud.CloudEvent;
import com.brirotro.sdk.model.cloud.ConnectEvent;
import com.brirotro.sdk.reconnect.AutoReconnectStore;
import com.brirotro.sdk.repository.local.database.DatabaseManager;
import com.brirotro.sdk.utils.NullableConcurrentHashMap;
import com.brirotro.vdireader.VDICommonBleListener;
import com.brirotro.vdireader.VDICommonBleReader;
import com.brirotro.vdireader.VDIType;
import com.brirotro.vdiutility.viLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class VDIBleThermometer implements VDICommonBleReader {

    /**
     * Fixed period in ms that the temperature task divides idle time by to decide whether to keep
     * scanning; unlike scanPeriod it is never rewritten here.
     */
    public static int DEFAULT_PERIOD = 60000;

    public static int getDefaultPeriod() {
        return DEFAULT_PERIOD;
    }

    /**
     * Initial pairing threshold; addDiscoveredDevice accepts rssi >= pairingRssi, so with -100 a
     * device heard at -90 is added and one at -105 is dropped.
     */
    public static final int DEFAULT_RSSI = -100;
    /**
     * startAlarm turns this into a delay: 2 minutes gives 2 * 60 * 1000 = 120000 ms.
     */
    public static int ALARM_DELAY_MINUTES = 2;
    /**
     * The same string is used for the PendingIntent and for the receiver's filter, so the two stay
     * matched.
     */
    public static final String WAKE_UP_ACTION = "WakeUpClock";
    public static final String LOG_TAG = "@@@VDIBleThermometer";
    /**
     * In ms; if the idle time past a whole DEFAULT_PERIOD leaves a remainder below this, the
     * temperature task keeps the scan running.
     */
    public static final int CALIBRATION_THRESHOLD = 32000;
    /**
     * Static, so every instance shares it; applyScanTiming rewrites it per device type, and all
     * slot arithmetic and miss counts divide by it.
     */
    public static int scanPeriod = 16000;
    /**
     * Lead time before a slot at which the scan timer fires, and the smallest first delay
     * scheduleScan accepts; applyScanTiming rewrites it.
     */
    public int MIN_DELAY = 2500;
    /**
     * Lag after a slot before the temperature task first runs; applyScanTiming rewrites it.
     */
    public int START_DELAY = 2500;

    /**
     * Copy-on-write because the scan callback, Timer threads and the receiver iterate it while
     * devices are added or removed; it holds discovered devices whether enabled or not.
     */
    public List<ThermometerDevice> devices = new CopyOnWriteArrayList<>();
    public Context context;
    public BluetoothAdapter bluetoothAdapter;
    public VDICommonBleListener listener = null;
    /**
     * Latest reading per device ID, filled while updates are off or the device is not enabled;
     * addPDList replays it to the listener when the device has no last data.
     */
    public Map<String, TemperatureInfo> temperatureCache = new NullableConcurrentHashMap<>();
    /**
     * ID lookup used by cacheTemperature; removePDList drops a device from devices but not from
     * here, so purge and destroy stop timers in both collections.
     */
    public Map<String, ThermometerDevice> deviceMap = new NullableConcurrentHashMap<>();

    public int pairingRssi;

    /**
     * When true, discovered devices listed in AutoReconnectStore are added and updated at once,
     * and postConnectEvent records each connected device in that store.
     */
    public boolean autoConnect;

    public boolean scanning = false;
    public boolean discovering = false;
    public boolean updating = false;
    /**
     * Miss count at which a device is reported lost; 0 or below turns lost detection off.
     */
    public int lostThreshold = 0;
    /**
     * Set while the screen is off in single-device mode; continuous scanning replaces the timers
     * and running timer tasks cancel themselves when they see it.
     */
    public boolean background = false;
    public boolean manufacturerChecked = false;
    /**
     * Set once by checkManufacturer; when true the background, foreground and wake-up switches do
     * nothing.
     */
    public boolean isSamsung = false;
    public boolean ready = true;
    public boolean suspended = false;

    public AlarmManager alarmManager;
    public PendingIntent wakeIntent;

    public BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            // Every advertisement from the legacy LE scan goes straight to handleScanRecord on the
            // thread the scan callback runs on.
            handleScanRecord(device, rssi, scanRecord);
        }

    };

    /**
     * Receives screen, wake-up alarm, Bluetooth state and location provider broadcasts
     */
    public final BroadcastReceiver bleReceiver = new BroadcastReceiver() {

        // Screen and wake-up actions change modes only when exactly one device is enabled, because
        // with zero or several devices the scan is already continuous.
        @Override
        public void onReceive(final Context context, final Intent intent) {

            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {

                if (hasSingleDevice()) {
                    // The alarm is armed before going to background so that wakeUp can later check
                    // for lost devices and restart the background scan.
                    startAlarm();
                    switchToBackgroundMode();
                }

            } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {

                if (hasSingleDevice()) {
                    // Screen on drops the pending alarm and returns to timed scanning, unless
                    // discovery is running.
                    cancelAlarm();
                    switchToForegroundMode();
                }

            } else if (intent.getAction().equalsIgnoreCase(WAKE_UP_ACTION)) {

                // One device: wakeUp checks for lost devices and restarts the scan; otherwise a
                // running update scan is stopped and started again so it does not go stale.
                if (hasSingleDevice()) {

                    wakeUp();

                } else {

                    if (updating) {
                        stopScan();
                        startScan();
                    }
                }

                // setExactAndAllowWhileIdle fires only once, so re-arming here on each wake-up
                // makes the alarm repeat every ALARM_DELAY_MINUTES.
                startAlarm();

            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {

                viLog.i(LOG_TAG, "BluetoothAdapter  state changed");
                // A missing extra defaults to 0, which matches none of the cases below.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        viLog.i(LOG_TAG, "bluetooth  off");
                        if (listener != null) {
                            listener.phoneBluetoothOff();
                        }
                        break;

                    case BluetoothAdapter.STATE_TURNING_OFF:
                        viLog.i(LOG_TAG, "bluetooth turning off");
                        // Disconnect events are logged for each enabled device while the adapter
                        // goes down; the devices stay in the list and stay enabled.
                        for (ThermometerDevice tempDevice : devices) {
                            if (tempDevice.isEnabled()) {
                                postDisconnectEvent(tempDevice);
                            }
                        }
                        break;
                    case BluetoothAdapter.STATE_ON:
                        viLog.i(LOG_TAG, "bluetooth  on");
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        viLog.i(LOG_TAG, "bluetooth turning on");
                        break;
                }
            } else if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())) {

                viLog.i(LOG_TAG, intent.getAction() + "");
                LocationManager locationManager = (LocationManager) VDIBleThermometer.this.context.getSystemService(Context.LOCATION_SERVICE);
                // Only the GPS provider is checked; the listener is told when it is off, and
                // nothing is sent when it turns on.
                boolean gpsProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                viLog.i(LOG_TAG, "gps " + gpsProviderEnabled);
                if (!gpsProviderEnabled && listener != null) {
                    listener.phoneLocationOff();
                }
            }
        }

    };

    /**
     * Arms nothing yet, but registers the receiver at once and leaves bluetoothAdapter null, so
     * startScan returns false until checkBle has looked up the adapter.
     */
    @SuppressLint("NewApi")
    public VDIBleThermometer(Context context) {
        this.context = context;
        this.bluetoothAdapter = null;
        this.pairingRssi = DEFAULT_RSSI;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // CommonFunction keeps these preferences for the per-device offsets written by applyOffset
        // and read back when temperatures are built.
        CommonFunction.setApplicationSharedPreference(sharedPreferences);
        alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(WAKE_UP_ACTION);
        // The explicit package limits the wake-up broadcast to this app; FLAG_IMMUTABLE is
        // required for PendingIntents on API 31 and later.
        intent.setPackage(this.context.getPackageName());
        wakeIntent = PendingIntent.getBroadcast(this.context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        registerReceiver();
        checkManufacturer();
        viLog.d(LOG_TAG, "VDIBleThermometer constructor");
    }

    /**
     * The checks run in a fixed order (coarse location, fine location above API 28, adapter
     * present, adapter enabled), and the first failure decides the result.
     */
    @Override
    @SuppressLint("NewApi")
    public VDIType.CHECKBLE_STATUS_TYPE checkBle() {

        viLog.d(LOG_TAG, "enableBLE() called ");

        // read build version
        int buildVersion = Build.VERSION.SDK_INT;

        if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            return VDIType.CHECKBLE_STATUS_TYPE.SYSTEM_LOCATION_NOT_ENABLED;

        } else if (buildVersion <= Build.VERSION_CODES.P) {

            // fine location is only checked above API 28
        } else if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            return VDIType.CHECKBLE_STATUS_TYPE.SYSTEM_LOCATION_NOT_ENABLED;
        }

        // check if bluetooth is present
        if (null != this.context) {
            BluetoothManager mManager =
                    (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
            // Caching the adapter here is a side effect that startScan and stopScan depend on,
            // even when the method then returns a failure status.
            this.bluetoothAdapter = mManager.getAdapter();
        } else {
            this.bluetoothAdapter = null;
        }

        if (null == this.bluetoothAdapter) {

            return VDIType.CHECKBLE_STATUS_TYPE.SYSTEM_NOT_SUPPORT_BLE;

        } else if (!this.bluetoothAdapter.isEnabled()) {

            return VDIType.CHECKBLE_STATUS_TYPE.SYSTEM_BLE_NOT_ENABLED;
        }

        return VDIType.CHECKBLE_STATUS_TYPE.RESULT_OK;
    }

    /**
     * Runs in an order that matters: the alarm and scan are stopped while context is still set,
     * because stopScan checks permissions through context.
     */
    @Override
    public void destroy() {

        viLog.d(LOG_TAG, "destroy");

        cancelAlarm();
        if (bleReceiver != null && context != null) {
            context.unregisterReceiver(bleReceiver);
        }

        stopScan();
        this.listener = null;
        this.context = null;
        this.bluetoothAdapter = null;

        // Timers are stopped in both the list and the map, since devices removed by removePDList
        // remain only in the map.
        if (devices != null) {
            for (ThermometerDevice tempDevice : devices) {
                tempDevice.stopTimers();
            }
            devices.clear();
        }

        Set<String> deviceIds = deviceMap.keySet();

        for (String key : deviceIds) {
            ThermometerDevice tempDevice = deviceMap.get(key);
            tempDevice.stopTimers();
        }

        deviceMap.clear();
    }

    @Override
    public int getLostThreshold() {
        viLog.d(LOG_TAG, "getLostThreshold() ");
        return this.lostThreshold;
    }

    /**
     * Counts only enabled devices, so devices that were discovered but never added do not count;
     * hasSingleDevice relies on this.
     */
    @Override
    public int getPDListLength() {
        int len = 0;

        if (devices.size() > 0) {

            for (ThermometerDevice tempDevice : devices) {

                if (tempDevice.isEnabled()) {
                    len++;
                }
            }
        }
        return len;
    }

    @Override
    public int getPairingRssi() {
        viLog.d(LOG_TAG, "getPairingRssi() called");
        return this.pairingRssi;
    }

    /**
     * Returns the IDs of enabled devices in list order; an empty list means none are added.
     */
    @Override
    public ArrayList<String> iteratePDList() {

        ArrayList<String> deviceIdList = new ArrayList();

        if (devices.size() > 0) {

            Iterator <ThermometerDevice> iterator = devices.iterator();
            while(iterator.hasNext()){
                ThermometerDevice thermometerDevice = iterator.next();
                if (thermometerDevice.isEnabled()) {
                    deviceIdList.add(thermometerDevice.getDeviceId());
                }
            }
        }
        return deviceIdList;
    }

    /**
     * Stops timers and empties both collections without posting disconnect events, unlike
     * removePDList.
     */
    @Override
    public void purgePDList() {

        viLog.d(LOG_TAG, "purgePDList() ");

        if (devices.size() > 0) {
            for (ThermometerDevice tempDevice : devices) {
                tempDevice.stopTimers();
            }
            devices.clear();
        }

        Set<String> deviceIds = deviceMap.keySet();

        for (String key : deviceIds) {
            ThermometerDevice tempDevice = deviceMap.get(key);
            tempDevice.stopTimers();
        }

        deviceMap.clear();
    }

    /**
     * Matches the ID case-insensitively and handles only the first match, which gets its timers
     * stopped, is removed from the list and gets a disconnect event; the map entry is kept.
     */
    @Override
    public boolean removePDList(String deviceId) {

        viLog.d(LOG_TAG, "removePDList " + deviceId);

        if (devices.size() > 0) {
            for (ThermometerDevice tempDevice : devices) {

                if (tempDevice.getDeviceId().equalsIgnoreCase(deviceId)) {

                    tempDevice.stopTimers();
                    // Removing inside the for-each is allowed on a CopyOnWriteArrayList, and the
                    // method returns right after anyway.
                    devices.remove(tempDevice);

                    postDisconnectEvent(tempDevice);
                    // When the last enabled device goes, update mode ends and the scan stops; if
                    // enabled devices remain, updating stays true.
                    if (updating) {
                        if (getPDListLength() > 0) {
                            updating = true;
                        } else {
                            updating = false;
                            stopScan();
                        }
                    }

                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Clears the suspended flag, but only when the phone's manufacturer string is "samsung" in any
     * case.
     */
    @Override
    public void resume() {
        String oem = Build.MANUFACTURER;
        if (oem.equalsIgnoreCase("samsung")) {

            suspended = false;
        }
    }

    @Override
    public void setListener(VDICommonBleListener listener) {
        viLog.d(LOG_TAG, "setListener: ");
        this.listener = listener;
    }

    @Override
    public void setLostThreshold(int lostThreshold) {
        viLog.d(LOG_TAG, "setLostThreshold() ");
        this.lostThreshold = lostThreshold;
    }

    @Override
    public void setPairingRssi(int pairingRssi) {
        viLog.d(LOG_TAG, "setPairRssiThreshold: " + pairingRssi);
        this.pairingRssi = pairingRssi;
    }

    /**
     * Does nothing if discovery is already on; in single-device mode the timers are cancelled so
     * that the continuous scan is not stopped by the temperature task.
     */
    @Override
    public void startDeviceDiscovery() {

        viLog.d(LOG_TAG, "startDeviceDiscovery() ");

        if (!discovering) {

            // discovering is set first because stopAllTimers cancels only when discovering,
            // background or not updating.
            discovering = true;
            if (hasSingleDevice()) {
                stopAllTimers();
            }
            startScan();

        }
    }

    /**
     * Does nothing if updating is already on; the single-device path aligns timing and starts
     * timers, and the other path starts the alarm and a continuous scan.
     */
    @Override
    public void startTemperatureUpdate() {

        viLog.d(LOG_TAG, "startTemperatureUpdate() ");

        long now;
        long elapsed;
        long diff;

        if (!updating) {

            updating = true;

            if (hasSingleDevice()) {

                if (devices != null && devices.size() > 0) {

                    for (ThermometerDevice tempDevice : devices) {
                        if (tempDevice.isEnabled()) {

                            // Only one enabled device reaches this point, so the static scanPeriod
                            // and delays take that device's timing.
                            applyScanTiming(tempDevice.getDeviceType(), tempDevice.getMacAddress());

                            now = System.currentTimeMillis();
                            elapsed = now - tempDevice.getLastUpdateTime();
                            diff = elapsed % scanPeriod;

                            // Moves the last update time back to the latest slot boundary: last
                            // update 1000, now 40000, scanPeriod 16000 gives elapsed 39000 and
                            // diff 7000, so it becomes 33000 = 1000 + 2 * 16000.
                            tempDevice.setLatestUpdateTime(now - diff);
                        }
                    }
                }

                startAllTimers();

                // If the screen went off before updating started, background was already set with
                // no effect; clearing it and switching again cancels the timers just started and
                // begins the continuous scan.
                if (background) {
                    background = false;
                    switchToBackgroundMode();
                }

            } else {
                startAlarm();
                startScan();
            }
        }
    }

    /**
     * Stopping discovery also stops the scan; in multi-device update mode only the next wake-up
     * alarm restarts it.
     */
    @Override
    public void stopDeviceDiscovery() {

        viLog.d(LOG_TAG, "stopDeviceDiscovery() ");

        if (discovering) {

            discovering = false;

            stopScan();

            if (hasSingleDevice()) {
                startAllTimers();
            }
        }
    }

    /**
     * updating is cleared first so that stopAllTimers' condition holds and the timers are really
     * cancelled.
     */
    @Override
    public void stopTemperatureUpdate() {

        viLog.d(LOG_TAG, "stopTemperatureUpdate() ");

        if (updating) {

            updating = false;

            if (hasSingleDevice()) {
                stopAllTimers();
            } else {
                cancelAlarm();
                stopScan();
            }
        }

    }

    /**
     * Sets the suspended flag, but only when the phone's manufacturer string is "samsung" in any
     * case.
     */
    @Override
    public void suspend() {
        String oem = Build.MANUFACTURER;
        if (oem.equalsIgnoreCase("samsung")) {

            suspended = true;
        }
    }

    /**
     * Returns true if a scan is running or was started, and false if checkBle has not yet set the
     * adapter, the adapter is off, or BLUETOOTH_SCAN is missing on API 31+. The result of
     * startLeScan is only logged.
     */
    public boolean startScan() {

        if (scanning) {
            // Device scan already started
            return true;
        } else if (bluetoothAdapter == null) {
            viLog.e(LOG_TAG, "null bluetooth adapter");
            return false;
        } else if (!bluetoothAdapter.isEnabled()) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                this.context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) !=
                        PackageManager.PERMISSION_GRANTED) {
            viLog.e(LOG_TAG, "no BLUETOOTH_SCAN permission");
            return false;
        }
        viLog.d(LOG_TAG, "attempt to start LE scan: " + bluetoothAdapter.startLeScan(scanCallback));
        scanning = true;
        return true;
    }

    /**
     * Acts only when this class started a scan; with the adapter off it just clears the flag,
     * because the stack has already stopped scanning.
     */
    @SuppressLint("NewApi")
    public void stopScan() {

        if (scanning && bluetoothAdapter != null) {

            viLog.d(LOG_TAG, "attempt to stop LE scan");

            if (bluetoothAdapter.isEnabled()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                        this.context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) !=
                                PackageManager.PERMISSION_GRANTED) {
                    viLog.e(LOG_TAG, "no BLUETOOTH_SCAN permission");
                    return;
                }
                bluetoothAdapter.stopLeScan(scanCallback);
            }
            scanning = false;
        }
    }

    /**
     * Does nothing on Samsung; background is set before stopAllTimers so the timers are cancelled,
     * and a continuous scan takes their place while updating.
     */
    public final void switchToBackgroundMode() {

        viLog.d(LOG_TAG, "switchToBackGround");

        if (!isSamsung) {

            background = true;
            if (updating) {

                stopAllTimers();
                startScan();
            }
        }
    }

    /**
     * Does nothing on Samsung; the continuous scan gives way to the timers only when updating and
     * not discovering, since discovery needs the scan to keep running.
     */
    public final void switchToForegroundMode() {

        viLog.d(LOG_TAG, "switchToForeGround");

        if (!isSamsung) {

            background = false;
            if (updating && !discovering) {
                stopScan();
                startAllTimers();
            }
        }
    }

    /**
     * Does nothing on Samsung; checkLostDevices may remove devices before the scan is restarted,
     * and the restart happens only in background update mode with an enabled device left.
     */
    public final void wakeUp() {

        viLog.d(LOG_TAG, "wake up");

        if (!isSamsung) {

            checkLostDevices();

            if (manufacturerChecked && background && updating) {

                boolean hasEnabledDevice = false;

                if (devices.size() > 0) {

                    for (ThermometerDevice device : devices) {

                        if (device.isEnabled()) {
                            hasEnabledDevice = true;
                        }
                    }
                }

                if (hasEnabledDevice) {
                    stopScan();
                    startScan();
                }
            }
        }
    }

    /**
     * Sets a one-shot wall-clock alarm that may fire while the phone is idle, 120000 ms from now
     * at the default delay.
     */
    @TargetApi(23)
    public final void startAlarm() {

        viLog.d(LOG_TAG, "start Alarm");

        alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (ALARM_DELAY_MINUTES * 60 * 1000),
                wakeIntent);
    }

    public final void cancelAlarm() {
        alarmManager.cancel(wakeIntent);
    }

    /**
     * cancelTimers runs before each schedule so that repeated calls replace a device's timers
     * instead of stacking a second pair.
     */
    public final void startAllTimers() {

        viLog.d(LOG_TAG, "startAllTimer() ");

        if (updating && (devices.size() > 0)) {

            for (ThermometerDevice tempDevice : devices) {

                if (tempDevice.isEnabled()) {
                    viLog.d(LOG_TAG, "start temperature update for " + tempDevice.getDeviceId());

                    cancelTimers(tempDevice);

                    scheduleScan(tempDevice);
                    scheduleTemperatureTask(tempDevice);
                }
            }
        }
    }

    /**
     * Cancels only when not updating, discovering or in background, so a foreground update pass
     * with discovery off keeps its timers.
     */
    public final void stopAllTimers() {

        viLog.d(LOG_TAG, "stopAllTimer() ");

        if (!updating || discovering || background) {

            if (devices.size() > 0) {

                for (ThermometerDevice tempDevice : devices) {

                    if (tempDevice.isEnabled()) {
                        cancelTimers(tempDevice);
                    }
                }
            }
        }
    }

    /**
     * Example: lostThreshold 3, scanPeriod 16000 and 50000 ms idle give missCount 3, so the device
     * is reported lost.
     */
    public final void checkLostDevices() {

        int missCount;
        long lostTime;

        if (updating && (devices.size() > 0)) {

            for (ThermometerDevice device : devices) {

                if (device.isEnabled()) {

                    lostTime = getIdleTime(device);
                    if (lostTime == -1) {
                        return;
                    }
                    missCount = (int) (lostTime / scanPeriod);

                    if (this.lostThreshold > 0 && missCount >= this.lostThreshold) {
                        handleDeviceLost(device.getDeviceId());
                    }
                }
            }
        }
    }

    /**
     * Removes the device first (stopping its timers and posting a disconnect event) and then tells
     * the listener; a listener must be set.
     */
    public final void handleDeviceLost(String deviceId) {
        removePDList(deviceId);
        listener.onDeviceLost(deviceId);
    }

    /**
     * Registered on the context given to the constructor; destroy unregisters it with the same
     * receiver object.
     */
    public final void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(WAKE_UP_ACTION);
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(bleReceiver, filter);
    }

    /**
     * The comparison ignores case, and manufacturerChecked becomes true whatever the result, which
     * wakeUp requires.
     */
    public final void checkManufacturer() {
        String oem = Build.MANUFACTURER;
        if (oem.equalsIgnoreCase("samsung")) {
            isSamsung = true;
        }
        manufacturerChecked = true;

        viLog.i(LOG_TAG, "device manufacturer is " + oem);
    }

    /**
     * The offset is applied and stored for any charger record, but the listener hears of it only
     * when the serial belongs to an enabled device, with that advertisement's MAC and RSSI.
     */
    public final void handleChargerInfo(BluetoothDevice bluetoothDevice, String scanRecord, int rssi) {

        ChargerInfo chargerInfo = ChargerInfoParser.parseChargerInfo(scanRecord);

        viLog.d(LOG_TAG, chargerInfo.toString());

        applyOffset(chargerInfo.getSN(), scanRecord, chargerInfo);

        if (findActiveDevice(chargerInfo.getSN()) != null) {

            chargerInfo.setMacAddress(bluetoothDevice.getAddress());
            chargerInfo.setRSSI(rssi);

            listener.onChargerInfoUpdate(chargerInfo);
        }
    }

    /**
     * Characters 56–59 hold the offset; "0000" keeps the default and saves nothing. Otherwise the
     * bits are inverted and read as sign-magnitude: "FFFE" gives 1, so +1 unit, and "7FFE" gives
     * 0x8001 = 32769, so -(32769 - 32768) = -1 unit.
     */
    public final void applyOffset(String deviceId, String scanData, ChargerInfo info) {

        float offset = CommonFunction.DEFAULT_OFFEST;
        int offsetInt;

        if (!scanData.substring(56, 60).equals("0000")) {

            // 16-bit inverted value, sign-magnitude encoded
            offsetInt = Integer.parseInt(scanData.substring(56, 60), 16) ^ 0xFFFF;
            if (offsetInt >= Math.pow(2, 15)) {
                offset = 0.00f - (float) (offsetInt - Math.pow(2, 15)) * CommonFunction.OFFEST_UNIT;
            } else {
                offset = offsetInt * CommonFunction.OFFEST_UNIT;
            }

            viLog.i(LOG_TAG, "offset  value is " + offset);
            // The saved value is read back by cacheTemperature and handleScanRecord under the same
            // key.
            CommonFunction.saveFloatPreferenceValue(deviceId + "V200OffsetPrefix", offset);
        }

        info.setOffset(offset);
    }

    /**
     * Creates a device from an advertisement strong enough for pairingRssi and files it by scan
     * kind: header A as NORMAL, type "0918" as ENCRYPTED and "0c18" as CACHED; other kinds are
     * ignored.
     */
    public final void addDiscoveredDevice(BluetoothDevice bluetoothDevice,
                                     int rssi, String scanRecord, String deviceId, String patchFw, String scanType) {

        ThermometerDevice tempDevice;
        VDIType.DEVICE_TYPE deviceType;

        if (rssi >= pairingRssi) {

            viLog.d(LOG_TAG, "found device " + deviceId + ", address " + bluetoothDevice.getAddress());

            tempDevice = new ThermometerDevice(bluetoothDevice.getAddress(), deviceId, System.currentTimeMillis());
            tempDevice.setFirmwareVersion(patchFw);
            DeviceInfo deviceInfo = new DeviceInfo(deviceId, bluetoothDevice.getAddress(), rssi);

            if (scanRecord.contains(DeviceConstants.headerCodeA)) {

                deviceType = VDIType.DEVICE_TYPE.NORMAL;
                tempDevice.setDeviceType(deviceType);
                deviceInfo.setDeviceType(deviceType);

                devices.add(tempDevice);
                deviceMap.put(tempDevice.getDeviceId(), tempDevice);
                listener.onNewDeviceDiscovered(deviceInfo);

                // Auto-reconnect is tried for NORMAL and CACHED devices only; ENCRYPTED ones need
                // the password form of addPDList.
                if (autoConnect && AutoReconnectStore.isAutoReconnect(deviceId)) {
                    addPDList(deviceId);
                    startTemperatureUpdate();
                }
            } else {

                if (scanType.equalsIgnoreCase("0918")) {

                    tempDevice.setScanData(scanRecord);

                    deviceType = VDIType.DEVICE_TYPE.ENCRYPTED;
                    tempDevice.setDeviceType(deviceType);
                    deviceInfo.setDeviceType(deviceType);

                    devices.add(tempDevice);
                    deviceMap.put(tempDevice.getDeviceId(), tempDevice);
                    listener.onNewDeviceDiscovered(deviceInfo);
                } else if (scanType.equalsIgnoreCase("0c18")) {

                    tempDevice.setScanData(scanRecord);

                    deviceType = VDIType.DEVICE_TYPE.CACHED;
                    tempDevice.setDeviceType(deviceType);
                    deviceInfo.setDeviceType(deviceType);

                    devices.add(tempDevice);
                    deviceMap.put(tempDevice.getDeviceId(), tempDevice);
                    listener.onNewDeviceDiscovered(deviceInfo);

                    if (autoConnect && AutoReconnectStore.isAutoReconnect(deviceId)) {
                        addPDList(deviceId);
                        startTemperatureUpdate();
                    }
                }
            }
        }
    }

    /**
     * Keeps the latest reading of a known device when it cannot be reported live; type "0c18"
     * records are skipped because they are handled by the device's own parser.
     */
    public final void cacheTemperature(String deviceId, String scanType, int rssi, String strAddress) {

        ThermometerDevice tempDevice = deviceMap.get(deviceId);

        // Integer seconds: 2999 ms gives 2 and is throttled, and 3000 ms gives 3 and passes; the
        // first reading is always taken.
        if (tempDevice != null && (temperatureCache.get(deviceId) == null || ((System.currentTimeMillis() - tempDevice.getLastUpdateTime()) / 1000) > 2) && !scanType.equalsIgnoreCase("0c18")) {
            float offset = CommonFunction.getFloatPreferenceValue(deviceId + "V200OffsetPrefix", CommonFunction.DEFAULT_OFFEST);

            if (offset != CommonFunction.DEFAULT_OFFEST) {
                tempDevice.applyScale(offset);
            }

            float temperature = tempDevice.getTemperature() + tempDevice.getCurrentTemperature();
            TemperatureInfo info = new TemperatureInfo(deviceId, temperature, tempDevice.getBattery());

            info.setMacAddress(strAddress);
            info.setRSSI(rssi);
            info.setPatchFW(tempDevice.getFirmwareVersion());

            // A zero reading is stored with zeroed display and raw values and NORMAL status,
            // without passing through updateTemperature or convertRawTemperature.
            if (tempDevice.getTemperature() == 0.0f) {
                info.setDisplayTemperature(0);
                info.setRawTemperature(0);
                info.setTemperatureStatus(VDIType.TEMPERATURE_STATUS.NORMAL);

                temperatureCache.put(deviceId, info);
            } else {

                tempDevice.updateTemperature(tempDevice.getTemperature(), System.currentTimeMillis());

                float tempF = tempDevice.convertRawTemperature(tempDevice.getTemperature());

                info.setDisplayTemperature(tempF);
                info.setTemperatureStatus(tempDevice.getSensorStatus());

                temperatureCache.put(deviceId, info);
            }
        }
    }

    /**
     * Milliseconds since the device's last update, or -1 for a null device, which callers treat as
     * a signal to stop checking.
     */
    public final long getIdleTime(ThermometerDevice tempDevice) {

        if (tempDevice != null) {

            return System.currentTimeMillis() - tempDevice.getLastUpdateTime();
        } else {

            return -1;
        }
    }

    /**
     * Example with scanPeriod 16000 and 30000 ms since the last update: leftTime 14000 and delay
     * 2000, below MIN_DELAY 2500, so delay becomes 18000 and the first scan starts 15500 ms from
     * now, 2500 ms before the slot, and then every 16000 ms.
     */
    public final void scheduleScan(ThermometerDevice tempDevice) {

        // Scheduled through its own references: another thread may set the device's next ones meanwhile.
        Timer pollTimer = new Timer();
        tempDevice.setPollTimer(pollTimer);
        TimerTask pollTask = new TimerTask() {

            @Override
            public void run() {
                viLog.d(LOG_TAG, "Re-start scanning devices");

                // Once in background the task cancels itself, since the continuous scan is doing
                // the work.
                if (background) {
                    this.cancel();
                } else {
                    startScan();
                }
            }
        };
        tempDevice.setPollTask(pollTask);

        long span = System.currentTimeMillis() - tempDevice.getLastUpdateTime();
        long leftTime = span % scanPeriod;
        viLog.d(LOG_TAG, "leftTime = " + leftTime);
        long delay = scanPeriod - leftTime;

        if (delay < MIN_DELAY) {
            delay += scanPeriod;
        }

        viLog.d(LOG_TAG, tempDevice.getDeviceId() + " schedule next scan delay " + delay);

        pollTimer.scheduleAtFixedRate(pollTask, delay - MIN_DELAY, scanPeriod);

    }

    /**
     * Returns the first enabled device whose ID matches case-insensitively, or null; disabled
     * devices with that ID are skipped.
     */
    public final ThermometerDevice findActiveDevice(String serialNumberToFind) {
        if (devices.size() > 0) {
            for (int i = 0; i < devices.size(); i++) {

                if (devices.get(i).getDeviceId().equalsIgnoreCase(serialNumberToFind) && devices.get(i).isEnabled()) {
                    return devices.get(i);
                }
            }
        }
        return null;
    }

    /**
     * Gives the list index of the enabled device whose ID matches, or -1; timer tasks use it to
     * find out whether their device is still active.
     */
    public final int indexOfActiveDevice(ThermometerDevice tempDevice) {
        if (devices != null && devices.size() > 0) {
            if (tempDevice != null) {
                for (int i = 0; i < devices.size(); i++) {
                    if (devices.get(i).getDeviceId().equalsIgnoreCase(tempDevice.getDeviceId()) && devices.get(i).isEnabled()) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Returns the first ID match case-insensitively whether or not the device is enabled, or null.
     */
    public ThermometerDevice findDevice(String serialNumberToFind) {
        if (null != devices) {
            if (devices.size() > 0) {
                for (int i = 0; i < devices.size(); i++) {
                    if (devices.get(i).getDeviceId().equalsIgnoreCase(serialNumberToFind)) {
                        return devices.get(i);
                    }
                }
            }
        }
        return null;
    }

    /**
     * True only for exactly one enabled device, which selects the timer-driven mode across the
     * class.
     */
    public final boolean hasSingleDevice() {
        if (getPDListLength() == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Schedules a per-slot check that runs START_DELAY after each expected advertisement and
     * decides whether to keep scanning and whether the device is lost.
     */
    public final void scheduleTemperatureTask(ThermometerDevice tempDevice) {

        final ThermometerDevice scheduledDevice = tempDevice;

        Timer tempTimer = new Timer();
        tempDevice.setTempTimer(tempTimer);
        TimerTask tempTask = new TimerTask() {

            @Override
            public void run() {

                if (background) {
                    this.cancel();
                } else {

                    // The device is looked up again on each run because it may have been removed
                    // or disabled since scheduling.
                    int index = indexOfActiveDevice(scheduledDevice);
                    if (devices != null && index < devices.size() && index >= 0) {

                        ThermometerDevice tempDevice = devices.get(index);
                        // true keeps the scan running
                        boolean needToStopScan;
                        long lostTime = getIdleTime(tempDevice);

                        if (lostTime == -1) {

                            return;
                        }

                        // Called on every tick, including right after a reading arrived.
                        listener.onTemperatureMissed(tempDevice.getDeviceId());

                        int missCount = (int) (lostTime / scanPeriod);
                        // Examples with DEFAULT_PERIOD 60000: idle 70000 gives 1 and remainder
                        // 10000 < 32000, so the scan keeps running; idle 100000 leaves 40000, so
                        // it stops; idle 30000 gives 0, so it stops.
                        long missTimes = lostTime / getDefaultPeriod();
                        if (missTimes > 0 && lostTime % getDefaultPeriod() < CALIBRATION_THRESHOLD) {

                            needToStopScan = true;
                            viLog.d(LOG_TAG, "the device has lost more than " + (int) (lostTime / 1000) +
                                    " seconds, need to calibrate now");
                        } else {
                            needToStopScan = false;
                        }

                        // A device with no MAC yet keeps scanning so its address can be learned.
                        if (tempDevice.getMacAddress().length() == 0) {
                            needToStopScan = true;
                        }

                        if (!needToStopScan) {
                            stopScan();
                        }

                        if (lostThreshold > 0 && missCount >= lostThreshold) {
                            handleDeviceLost(tempDevice.getDeviceId());
                        }
                    }
                }
            }
        };
        tempDevice.setTempTask(tempTask);

        long span = System.currentTimeMillis() - tempDevice.getLastUpdateTime();
        long leftTime = span % scanPeriod;
        long delay = scanPeriod - leftTime;
        if (delay < MIN_DELAY) {
            delay += scanPeriod;
        }
        // With the earlier example's delay of 18000 and START_DELAY 2500, the first check comes
        // 20500 ms from now, 2500 ms after the slot, then every scanPeriod.
        tempTimer.scheduleAtFixedRate(tempTask, delay + START_DELAY, scanPeriod);
    }

    /**
     * Cancels and purges both timers, then clears the references; a cancelled Timer cannot be
     * reused, so scheduleScan and scheduleTemperatureTask always create new ones.
     */
    public final void cancelTimers(ThermometerDevice tempDevice) {
        if (tempDevice.getPollTimer() != null) {
            tempDevice.getPollTimer().cancel();
            tempDevice.getPollTimer().purge();
            tempDevice.setPollTimer(null);
        }
        if (tempDevice.getPollTask() != null) {
            tempDevice.getPollTask().cancel();
            tempDevice.setPollTask(null);
        }
        if (tempDevice.getTempTimer() != null) {
            tempDevice.getTempTimer().cancel();
            tempDevice.getTempTimer().purge();
            tempDevice.setTempTimer(null);
        }
        if (tempDevice.getTempTask() != null) {
            tempDevice.getTempTask().cancel();
            tempDevice.setTempTask(null);
        }
    }

    /**
     * Sets the shared timing per device type: NORMAL 16000/2500/2500, CACHED 12000/2500/2500, a
     * null type with an empty MAC 4000/1000/1000, anything else 8000/1500/2500
     * (scanPeriod/MIN_DELAY/START_DELAY in ms).
     */
    public final void applyScanTiming(VDIType.DEVICE_TYPE deviceType, String macAddress) {

        if (deviceType == VDIType.DEVICE_TYPE.NORMAL) {

            scanPeriod = 16000;
            MIN_DELAY = 2500;
            START_DELAY = 2500;
        } else if (deviceType == VDIType.DEVICE_TYPE.CACHED) {

            scanPeriod = 12000;
            MIN_DELAY = 2500;
            START_DELAY = 2500;
        } else if (deviceType == null && macAddress.isEmpty()) {

            scanPeriod = 4000;
            MIN_DELAY = 1000;
            START_DELAY = 1000;
        } else {
            scanPeriod = 8000;
            MIN_DELAY = 1500;
            START_DELAY = 2500;
        }
    }

    /**
     * Replaces every "/" with ".", so "AB/12" is looked up as "AB.12".
     */
    public final String normalizeId(String deviceId) {

        return deviceId.replace("/", ".");
    }

    /**
     * Enables a device by ID with no password: ENCRYPTED devices are refused, CACHED ones must
     * pass parseScanData, NORMAL ones are enabled directly, other types return false, and unknown
     * IDs get a new device.
     */
    @Override
    public boolean addPDList(String deviceId) {

        if (deviceId == null || deviceId.isEmpty()) {
            return false;
        } else {

            ThermometerDevice tempDevice = findDevice(normalizeId(deviceId));

            if (tempDevice != null && tempDevice.getDeviceType() == VDIType.DEVICE_TYPE.ENCRYPTED) {
                return false;
            }

            if (tempDevice != null) {

                if (tempDevice.getDeviceType() == VDIType.DEVICE_TYPE.CACHED) {

                    tempDevice.stopTimers();

                    // The check runs without a MAC or listener, using a fixed RSSI of -60; timers
                    // are stopped first.
                    boolean verified = tempDevice.parseScanData(null, -60, null);

                    if (verified) {

                        tempDevice.setPassword("XXXXXXXX");
                        tempDevice.setEnabled(true);
                        viLog.d(LOG_TAG, "addPDList cached device true");

                        // The last stored data wins over the cached temperature, so the listener
                        // gets at most one replayed reading.
                        if (tempDevice.getLastData() != null) {
                            listener.onCachedRealTemperatureUpdated(tempDevice.getLastData());
                        } else if (temperatureCache.get(tempDevice.getDeviceId()) != null) {
                            listener.onTemperatureUpdated(temperatureCache.get(tempDevice.getDeviceId()));
                        }

                        postConnectEvent(tempDevice);

                        return true;
                    } else {

                        viLog.d(LOG_TAG, "addPDList cached device verification false!");
                    }
                } else if (tempDevice.getDeviceType() == VDIType.DEVICE_TYPE.NORMAL) {

                    tempDevice.setEnabled(true);

                    viLog.d(LOG_TAG, "addPDList normal device true");

                    if (tempDevice.getLastData() != null) {
                        listener.onCachedRealTemperatureUpdated(tempDevice.getLastData());
                    } else if (temperatureCache.get(tempDevice.getDeviceId()) != null) {
                        listener.onTemperatureUpdated(temperatureCache.get(tempDevice.getDeviceId()));
                    }

                    postConnectEvent(tempDevice);
                    return true;
                }

                viLog.d(LOG_TAG, "addPDList device false!");
                return false;
            }

            // A device not yet heard gets an empty MAC and last update time 0, and is stored under
            // the unnormalized ID; later scans fill in its MAC.
            tempDevice = new ThermometerDevice("", deviceId, 0);
            tempDevice.setEnabled(true);
            devices.add(tempDevice);
            deviceMap.put(deviceId, tempDevice);

            viLog.d(LOG_TAG, "addPDList true");

            if (tempDevice.getLastData() != null) {
                listener.onCachedRealTemperatureUpdated(tempDevice.getLastData());
            } else if (temperatureCache.get(tempDevice.getDeviceId()) != null) {
                listener.onTemperatureUpdated(temperatureCache.get(tempDevice.getDeviceId()));
            }

            postConnectEvent(tempDevice);
            return true;
        }
    }

    /**
     * Only known non-NORMAL devices are accepted, and the password must be exactly 8 characters;
     * CACHED devices are checked with parseScanData without using the password, ENCRYPTED ones
     * with verifyPassword.
     */
    @Override
    public boolean addPDList(String deviceId, String password) {

        viLog.d(LOG_TAG, "Add PDList security" + deviceId);

        if (deviceId == null || deviceId.isEmpty()) {
            return false;
        } else {

            ThermometerDevice tempDevice = findDevice(normalizeId(deviceId));

            if (tempDevice != null && tempDevice.getDeviceType() != VDIType.DEVICE_TYPE.NORMAL) {

                if (password.length() != 8) {
                    return false;
                }

                tempDevice.stopTimers();

                boolean verified;

                if (tempDevice.getDeviceType() == VDIType.DEVICE_TYPE.CACHED) {
                    verified = tempDevice.parseScanData(null, -60, null);
                } else {
                    verified = tempDevice.verifyPassword(password);
                }

                if (verified) {

                    tempDevice.setPassword(password);
                    tempDevice.setEnabled(true);
                    if (tempDevice.getLastData() != null) {
                        listener.onCachedRealTemperatureUpdated(tempDevice.getLastData());
                    } else if (temperatureCache.get(tempDevice.getDeviceId()) != null) {
                        listener.onTemperatureUpdated(temperatureCache.get(tempDevice.getDeviceId()));
                    }

                    postConnectEvent(tempDevice);

                    return true;
                } else {

                    viLog.d(LOG_TAG, "addPDList " + verified);
                    return false;
                }
            } else {

                // Unlike the one-argument form, an unknown ID or a NORMAL device is refused rather
                // than created or enabled.
                return false;
            }
        }
    }

    /**
     * Filters each advertisement, handles discovery and charger records, updates the matching
     * device's state by scan type, then reports or caches the reading and, in single-device
     * foreground mode, realigns the timers to now.
     */
    public void handleScanRecord(BluetoothDevice device, int rssi,
                          byte[] scanRecord) {

        if (scanRecord == null) {
            return;
        }

        String strMacAddress = device.getAddress();
        String deviceId = "";
        // Only the first 62 hex characters (31 bytes) are used; shorter records are dropped
        // because the fixed slices below reach up to character 62.
        String scanData = bytesToHex(scanRecord);
        if (scanData.length() > 62) {
            scanData = scanData.substring(0, 62);
        } else if (scanData.length() < 62) {
            return;
        }

        // Characters 10–13 give the type code compared below, ignoring case.
        String scanType = scanData.substring(10, 14);
        String patchFw = "";

        if (scanData.contains(DeviceConstants.headerCodeA) ||
                scanData.contains(DeviceConstants.headerCodeB) ||
                scanData.contains(DeviceConstants.headerCodeC) ||
                (scanData.startsWith("0201040303") &&
                        (scanType.equalsIgnoreCase("0918") ||
                                scanType.equalsIgnoreCase("0a18") ||
                                scanType.equalsIgnoreCase("0c18")))
        ) {

            viLog.d(LOG_TAG, "scanRecord = " + scanData + ", address " + device.getAddress());

            // The device ID comes from a different slice per record kind; header C records leave
            // it empty and go to the charger path.
            if (scanData.startsWith("0201040303")) {
                deviceId = ChargerInfoParser.decodeVersionField(scanData.substring(18, 26), false);
            } else if (scanData.contains(DeviceConstants.headerCodeA)) {

                deviceId = ChargerInfoParser.decodeVersionField(scanData.substring(48, 56), true);
                patchFw = "V2.0";
            } else if (scanData.contains(DeviceConstants.headerCodeB)) {

                deviceId = ChargerInfoParser.decodeVersionField(
                        scanData.substring(20, 22) + scanData.substring(26, 30) + scanData.substring(32, 34), false);
            }

            if (scanData.contains(DeviceConstants.headerCodeC)) {

                handleChargerInfo(device, scanData, rssi);
                return;
            }

            // While discovering, only header A, "0918" and "0c18" records create devices, and only
            // when no device with the same ID exists.
            if (discovering && (scanData.contains(DeviceConstants.headerCodeA) ||
                    scanType.equalsIgnoreCase("0918") ||
                    scanType.equalsIgnoreCase("0c18"))) {

                if (devices.size() == 0) {
                    addDiscoveredDevice(device, rssi, scanData, deviceId, patchFw, scanType);
                } else {

                    boolean needToAdd = true;

                    for (ThermometerDevice thermometerDevice : devices) {

                        if (thermometerDevice.getDeviceId().equalsIgnoreCase(deviceId)) {
                            needToAdd = false;
                        }
                    }

                    if (needToAdd) {
                        addDiscoveredDevice(device, rssi, scanData, deviceId, patchFw, scanType);
                    }
                }
            }

            // Records from IDs that were never discovered or added stop here.
            ThermometerDevice tempDevice = findDevice(deviceId);

            if (tempDevice == null) {

                viLog.d(LOG_TAG, "found exist device null, do not try to set second mac ");
                return;
            }

            boolean verified = true;

            if (scanType.equalsIgnoreCase("0918")) {

                tempDevice.setScanData(scanData);
                // For "0918" the outcome depends on the stored password, which decides whether the
                // MAC and temperature steps below run.
                verified = tempDevice.checkStoredPassword();
                tempDevice.setDeviceType(VDIType.DEVICE_TYPE.ENCRYPTED);
            } else if (scanType.equalsIgnoreCase("0a18")) {

                tempDevice.parseEncryptedScan(scanData, strMacAddress, rssi, listener);
                tempDevice.setDeviceType(VDIType.DEVICE_TYPE.ENCRYPTED);

                // "0a18" records are fully handled by the device, including listener calls, so
                // nothing below runs for them.
                return;
            } else if (scanType.equalsIgnoreCase("0c18")) {

                tempDevice.setScanData(scanData);
                verified = tempDevice.parseScanData(strMacAddress, rssi, listener);
                // "0c18" records refresh the last update time here, which is why the live
                // reporting below skips them.
                tempDevice.setLatestUpdateTime(System.currentTimeMillis());
                tempDevice.setDeviceType(VDIType.DEVICE_TYPE.CACHED);
            } else {

                if (scanData.contains(DeviceConstants.headerCodeA)) {

                    int batteryLevel = Integer.parseInt(scanData.substring(56, 58), 16);
                    batteryLevel = batteryLevel ^ 0x00FF;
                    tempDevice.setBattery(batteryLevel);

                    // The reading is 16 bits inverted, in steps of 0.0625: "FDBF" inverts to
                    // 0x0240 = 576, giving 36.0; the battery byte is inverted the same way, so
                    // "9B" gives 100.
                    int tempRaw = Integer.parseInt(scanData.substring(58, 62), 16) ^ 0xFFFF;
                    float temp = (float) (tempRaw * 0.0625);
                    tempDevice.setTemperature(temp);
                } else if (scanData.contains(DeviceConstants.headerCodeB)) {

                    int batteryLevel = Integer.parseInt(scanData.substring(54, 56), 16);
                    batteryLevel = batteryLevel ^ 0x00FF;
                    tempDevice.setBattery(batteryLevel);

                    int tempRaw = Integer.parseInt(scanData.substring(50, 54), 16) ^ 0xFFFF;
                    float temp = (float) (tempRaw * 0.0625);
                    tempDevice.setTemperature(temp);
                }
                tempDevice.setDeviceType(VDIType.DEVICE_TYPE.NORMAL);
            }

            if (verified) {

                // The first MAC seen is kept as the device's address, and a different one is
                // stored as its second MAC unless the device reports that its MAC changed.
                if (!tempDevice.isMacChanged()) {

                    if (tempDevice.getMacAddress().length() == 0) {

                        tempDevice.setMacAddress(strMacAddress);
                    }

                    if (!tempDevice.getMacAddress().equalsIgnoreCase(strMacAddress)) {

                        tempDevice.setRemoteMac(strMacAddress);
                        viLog.d(LOG_TAG, "set " + deviceId + " second mac " + strMacAddress);
                    }
                }

                // When updating is off or the device is not enabled, the reading goes only into
                // temperatureCache.
                if (!updating || devices.size() == 0) {
                    cacheTemperature(deviceId, scanType, rssi, strMacAddress);
                    return;
                }

                ThermometerDevice activeDevice = findActiveDevice(deviceId);

                if (activeDevice == null) {
                    cacheTemperature(deviceId, scanType, rssi, strMacAddress);
                    viLog.d(LOG_TAG, "found  device null, do not temperature update ");
                    return;
                }

                // Same 3-second throttle as cacheTemperature; readings that pass are sent to the
                // listener and uploaded, and non-zero ones are also reported through the device.
                if (((System.currentTimeMillis() - activeDevice.getLastUpdateTime()) / 1000) > 2 &&
                        !scanType.equalsIgnoreCase("0c18")) {

                    float offset = CommonFunction.getFloatPreferenceValue(activeDevice.getDeviceId() + "V200OffsetPrefix", CommonFunction.DEFAULT_OFFEST);
                    if (offset != CommonFunction.DEFAULT_OFFEST) {
                        activeDevice.applyScale(offset);
                    }

                    float temperature = activeDevice.getTemperature() + activeDevice.getCurrentTemperature();
                    TemperatureInfo info = new TemperatureInfo(deviceId, temperature, activeDevice.getBattery());
                    info.setMacAddress(strMacAddress);
                    info.setRSSI(rssi);
                    info.setPatchFW(activeDevice.getFirmwareVersion());

                    if (activeDevice.getTemperature() == 0.0f) {
                        info.setDisplayTemperature(0);
                        info.setRawTemperature(0);
                        info.setTemperatureStatus(VDIType.TEMPERATURE_STATUS.NORMAL);
                        listener.onTemperatureUpdated(info);
                        activeDevice.uploadVitalData(info.getMacAddress(), info.getSN(), System.currentTimeMillis(), System.currentTimeMillis(), info.getRawTemperature(), info.getDisplayTemperature(), info.getPatchFW(), info.getRSSI(), info.getPatchBatteryLevel(), false, info.getTemperatureStatus());
                    } else {
                        activeDevice.updateTemperature(activeDevice.getTemperature(), System.currentTimeMillis());
                        float tempF = activeDevice.convertRawTemperature(activeDevice.getTemperature());
                        info.setDisplayTemperature(tempF);
                        info.setTemperatureStatus(activeDevice.getSensorStatus());

                        listener.onTemperatureUpdated(info);

                        activeDevice.uploadVitalData(info.getMacAddress(), info.getSN(), System.currentTimeMillis(), System.currentTimeMillis(), info.getRawTemperature(), info.getDisplayTemperature(), info.getPatchFW(), info.getRSSI(), info.getPatchBatteryLevel(), false, info.getTemperatureStatus());

                        activeDevice.reportTemperature(deviceId, tempF, listener);
                    }
                }

                // With one device in foreground, each received reading stops the scan and
                // reschedules both timers from now, so the next window follows the device's real
                // timing.
                if (hasSingleDevice() && !discovering && !background) {
                    viLog.d(LOG_TAG, "mIsBackground = false");
                    stopScan();
                    cancelTimers(activeDevice);
                    scheduleScan(activeDevice);
                    scheduleTemperatureTask(activeDevice);
                }
            }
        }
    }

    /**
     * Two lowercase hex digits per byte: -1 masks to 0xff and gives "ff", and 5 gives "5", padded
     * to "05".
     */
    public String bytesToHex(byte[] bytes) {
        String hexstring = "";
        for (int i = 0; i < bytes.length; i++) {
            String hexstr = Integer.toHexString(bytes[i] & 0x00FF);
            if (hexstr.length() == 1) {
                hexstr = "0" + hexstr;
            }
            hexstring += hexstr;
        }
        return hexstring;
    }

    /**
     * Saves a manual Connect event locally, to the sensor event store and to the connect event
     * store, using subject and project data from the VitalClient builder.
     */
    public final void postConnectEvent(ThermometerDevice tempDevice) {
        CloudEvent connectEvent =
                new CloudEvent().setType("sensorEvent")
                        .setSensorId(tempDevice.getDeviceId())
                        .setManual(1)
                        .setSubtype("Connect")
                        .setSubjectId((String) VitalClient.getInstance().getBuilder().getExtra("subjectId"))
                        .setRecordTime(System.currentTimeMillis());
        DatabaseManager.postCloudEventSave(new CloudEvent[]{connectEvent});
        SensorEventStore.saveEvent(tempDevice.getDeviceId(), connectEvent);
        ConnectEventStore.saveConnectEvent((String) VitalClient.getInstance().getBuilder().getExtra("projectId"),
                tempDevice.getDeviceId(),
                new ConnectEvent(tempDevice.getDeviceId(),
                        CloudEvent.getConnectEventDeviceType(connectEvent.getSensorId()),
                        TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000
                        , (String) VitalClient.getInstance().getBuilder().getExtra("id")
                        , (String) VitalClient.getInstance().getBuilder().getExtra("tokenRequestId")
                        , System.currentTimeMillis()));
        if (autoConnect) {
            AutoReconnectStore.addDevice(tempDevice.getDeviceId());
        }

    }

    /**
     * Saves a manual Disconnect event locally and to the sensor event store; unlike
     * postConnectEvent, it writes nothing to the connect event store or AutoReconnectStore.
     */
    public final void postDisconnectEvent(ThermometerDevice tempDevice) {
        CloudEvent disconnectEvent =
                new CloudEvent().setType("sensorEvent")
                        .setSensorId(tempDevice.getDeviceId())
                        .setSubtype("Disconnect")
                        .setSubjectId((String) VitalClient.getInstance().getBuilder().getExtra("subjectId"))
                        .setManual(1)
                        .setRecordTime(System.currentTimeMillis());

        DatabaseManager.postCloudEventSave(new CloudEvent[]{disconnectEvent});
        SensorEventStore.saveEvent(tempDevice.getDeviceId(), disconnectEvent);
    }

}
