/*
 * Keeps one process-wide registry of devices in a sorted concurrent map, keyed by upper-cased MAC
 * without colons, and runs the Sync workflow that scans for those devices, opens GATT connections
 * in Sync mode and reports their status and records to one DeviceCallback2. startSync moves the
 * state from Free to Syncing and calls startupSync, which either switches existing Pair-mode
 * clients to Sync, connects bonded devices the system already has connected, or starts a
 * DeviceSync scan with scanCallback. handleMessage dispatches a Message by its arg1 to
 * onDeviceScanned, connectNextDevice, retrySync or the listener. syncState is read and written
 * only through the synchronized getter and setter, and together with the stopped flag it gates
 * every restart. stopSync returns to Free, stops scanning and drops all GATT clients.
 */
package com.brirotro.sdk.ble.handler;

import static com.brirotro.sdk.log4.EventType.Add_Device;
import static com.brirotro.sdk.log4.EventType.Callback_Msg;
import static com.brirotro.sdk.log4.EventType.Operating_Msg;
import static com.brirotro.sdk.log4.EventType.Reset_Protocol;
import static com.brirotro.sdk.log4.EventType.Scan_Message;
import static com.brirotro.sdk.log4.EventType.Start_Service;
import static com.brirotro.sdk.log4.EventType.Warning_Message;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.pridevan.plugin.ble.data.BTDeviceInfo;
import com.brirotro.sdk.api.DeviceCallback2;
import com.brirotro.sdk.ble4.BleConnectionManager;
import com.brirotro.sdk.ble4.BleCallback;
import com.brirotro.sdk.config.BondedDeviceFilter;
import com.brirotro.sdk.gatt2.ConnectMode;
import com.brirotro.sdk.gatt2.DeviceConnection;
import com.brirotro.sdk.gatt2.GattListener;
import com.brirotro.sdk.log4.DebugLog;
import com.brirotro.sdk.log4.EventType;
import com.brirotro.sdk.log4.LogInfo;
import com.brirotro.sdk.log4.LogRecorder;
import com.brirotro.sdk.log4.ReportCentre;
import com.brirotro.sdk.bluetooth3.BaseRecord;
import com.brirotro.sdk.bluetooth3.ConnectionState;
import com.brirotro.sdk.bluetooth3.DeviceType;
import com.brirotro.sdk.bluetooth3.HandlerMessage;
import com.brirotro.sdk.bluetooth3.ScanMode;
import com.brirotro.sdk.bluetooth3.ScanState;
import com.brirotro.sdk.bluetooth3.ScanMode2;
import com.brirotro.sdk.codec.DeviceLookup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Process-wide singleton that scans for and connects registered devices in Sync mode and forwards
 * their state and data to one DeviceCallback2. Devices are keyed by getMacAddress(), upper-cased with colons
 * removed.
 */
@SuppressLint("DefaultLocale")
public final class SyncService extends LogRecorder {

    /**
     * handleMessage compares these codes with Message.arg1, not Message.what, so a sender must put
     * the code in arg1.
     */
    public static final int MSG_CONNECT_DEVICE = 1;
    public static final int MSG_DEVICE_LOST = 2;
    public static final int MSG_RESTART_SYNC = 3;
    public static final int MSG_RETRY_SYNC = 5;
    public static final int MSG_DEVICE_CALLBACK = 7;
    public static final int MSG_DATA_CALLBACK = 8;

    /**
     * Set to ScanMode.ALL each time startupSync runs.
     */
    public ScanMode syncTarget;

    /**
     * Set true by stopSync and false by startSync; retrySync checks it both before and after its
     * five-second sleep.
     */
    public boolean stopped;

    /**
     * Replaced by startSync, setListener and connectDevice; while null, state and data callbacks
     * are logged or dropped instead of delivered.
     */
    public DeviceCallback2 listener;
    public BleCallback scanCallback = new DeviceScanCallback(this);
    public GattListener connectCallback = new SyncGattListener(this);
    /**
     * Free until startSync succeeds, Syncing while the service runs; onDeviceScanned and retrySync
     * do nothing unless it is Syncing.
     */
    public ScanState syncState = ScanState.Free;
    /**
     * Filled by addDeviceType without duplicates or Unknown; clearDevices replaces it with a new
     * empty list.
     */
    public List<DeviceType> supportedTypes = new ArrayList<>();
    /**
     * Bound to the looper of the GattClientManager sync thread, so messages posted here run on
     * that thread rather than on the sender's.
     */
    public Handler messageHandler = new ForwardHandler(this, GattClientManager.getInstance().getSyncThread().getLooper());

    /**
     * Incremented on each restartSyncService call and only used in the log text; nothing here
     * resets it.
     */
    public int restartCount = 0;

    /**
     * Sorted by key, so findDevice, connectNextDevice and removeDevice visit keys in ascending
     * string order and the first partial match wins; the concurrent map lets them iterate while
     * other threads add or remove entries.
     */
    public ConcurrentSkipListMap<String, BTDeviceInfo> devices = new ConcurrentSkipListMap<>();

    /**
     * These static helpers take the service as an explicit argument and delegate to its instance
     * members.
     */
    public static Handler getHandler(SyncService service) {
        return service.messageHandler;
    }

    public static void sendMessage(SyncService service, LogInfo msg) {
        service.writeLog(msg);
    }

    /**
     * The DeviceLookup and listener filters of notifyStateChanged still apply.
     */
    public static void forwardStateChanged(SyncService service, String mac, ConnectionState state) {
        service.notifyStateChanged(mac, state);
    }

    /**
     * With isDelay true and exactly one registered device this blocks the calling thread for five
     * seconds.
     */
    public static void forwardRetrySync(SyncService service, boolean isDelay) {
        service.retrySync(isDelay);
    }

    public static SyncService instance;

    /**
     * Synchronized on the class, so concurrent first calls create only one instance.
     */
    public static synchronized SyncService getInstance() {
        if (instance == null) {
            instance = new SyncService();
        }
        return instance;
    }

    /**
     * Walks the devices in key order and connects at most one per call: the first that
     * BondedDeviceFilter reports available and that has no GATT client under its broadcast id;
     * nothing happens when none qualifies.
     */
    public final void connectNextDevice() {
        if (this.devices == null || this.devices.size() == 0) {
            return;
        }
        // connect the first available device that has no client yet
        Iterator<Map.Entry<String, BTDeviceInfo>> it = devices.entrySet().iterator();
        while (it.hasNext()) {
            BTDeviceInfo info = it.next().getValue();
            if (BondedDeviceFilter.getInstance().isAvailable(info)) {
                // An entry that already has a client is skipped, so an open connection is not
                // opened twice.
                if (GattClientManager.getInstance().hasClient(info.getBroadcastId())) {
                    continue;
                }
                // The scan is stopped before connecting, as onDeviceScanned also does;
                // connectDevice then reuses the current listener.
                ScanController.getInstance().stopScan();
                connectDevice(info, listener);
                break;
            }
        }
    }

    /**
     * Merges a scan result into the registered entry and connects it. Results arriving outside
     * Syncing, for devices that already have a client, or that findDevice cannot match are
     * ignored, the last case without any log.
     */
    public final void onDeviceScanned(BTDeviceInfo newInfo) {
        if (getSyncState() != ScanState.Syncing) {
            return;
        }
        if (GattClientManager.getInstance().hasClient(newInfo.getBroadcastId())) {
            String msg = "no permission to connect again with scan results,mac=" + newInfo.getBroadcastId() + ";protocol=" + newInfo.getProtocolType();
            writeLog(newInfoLog(newInfo.getMacAddress(), msg, Scan_Message, null, true));
            return;
        }
        BTDeviceInfo oldInfo = this.findDevice(newInfo);
        if (oldInfo == null) {
            return;
        }
        // A zero or negative getDeviceType() from the scan keeps the value already stored.
        if (newInfo.getDeviceType() > 0) {
            oldInfo.setDeviceType(newInfo.getDeviceType());
        }
        // Name, MAC and manufacturer data are overwritten even when the scan carries null; the map
        // key stays unchanged, so a lower-case scanned MAC changes the stored MAC but not its key.
        oldInfo.setDeviceName(newInfo.getDeviceName());
        oldInfo.setMacAddress(newInfo.getMacAddress());
        oldInfo.setManufactureData(newInfo.getManufactureData());
        // The protocol is replaced only by a non-empty value, and each replacement is reported to
        // ReportCentre with the old and new protocol.
        if (newInfo.getProtocolType() != null && newInfo.getProtocolType().length() > 0) {
            String message = "source protocol=" + oldInfo.getProtocolType()+ ";target protcol=" + newInfo.getProtocolType();
            ReportCentre.getInstance().postMessage(newInfo.getMacAddress(), Reset_Protocol, true, message, null);
            oldInfo.setProtocolType(newInfo.getProtocolType());
        }
        // The registered entry, not the scan result, is handed to GattClientManager, so fields the
        // scan lacked keep their stored values.
        ScanController.getInstance().stopScan();
        GattClientManager.getInstance().connect(oldInfo, ConnectMode.Sync, connectCallback);
    }

    /**
     * Synchronized so a state written by setSyncState on another thread is seen here.
     */
    public synchronized ScanState getSyncState() {
        return this.syncState;
    }

    /**
     * Returns the first entry, in key order, whose key contains getBroadcastId() or the string getDeviceType()+getBroadcastId(). For
     * example, getDeviceType()=3 and getBroadcastId()="AB12" test "AB12" and "3AB12". An entry is skipped when getBroadcastId() is
     * null. Returns null when nothing matches.
     */
    public final BTDeviceInfo findDevice(BTDeviceInfo mIdentity) {
        BTDeviceInfo deviceInfo = null;
        if (this.devices != null && this.devices.size() > 0) {
            Iterator<String> localIterator = this.devices.keySet().iterator();
            while (localIterator.hasNext()) {
                String key = localIterator.next();
                // String concatenation never yields null, so only the broadcast-id check on the
                // next line can skip; a null id would otherwise give keys such as "3null".
                String keyIdentity = mIdentity.getDeviceType() + mIdentity.getBroadcastId();
                if (keyIdentity == null || mIdentity.getBroadcastId() == null) {
                    continue;
                }
                // contains, not equals, so a partial id matches: "EEFF" finds the key
                // "AABBCCDDEEFF".
                if (!key.contains(mIdentity.getBroadcastId()) && !key.contains(keyIdentity)) {
                    continue;
                }
                DebugLog.log(this, "success to get device from map with key=" + key, 3);
                deviceInfo = this.devices.get(key);
                break;
            }
        }
        if(deviceInfo == null) {
            DebugLog.log(this, "find device by broacast name(" + mIdentity.getBroadcastId() + ") has device ? no", 3);
        }
        return deviceInfo;
    }

    /**
     * Decides whether to scan again. Example: 3 devices with 1 client calls startupSync at once; 2
     * devices with 2 clients only logs a suspend; 1 device with 0 clients restarts only when
     * needDelay is true, after five seconds; 0 devices and 1 client does nothing. The client count
     * covers every GattClientManager client, not only those in this map.
     */
    public final void retrySync(boolean needDelay) {
        if (this.stopped || getSyncState() != ScanState.Syncing) {
            writeLog(newInfoLog(null, "no permission to restart sync service,task stopped!", Warning_Message, null, true));
            return;
        }
        int clients = GattClientManager.getInstance().getClients().size();
        // This local shadows the devices field and holds its size.
        int devices = this.devices.size();
        Set<String> setList = GattClientManager.getInstance().getClients().keySet();
        if(clients == devices) {
            String msg = "suspend sync scan task,devices=" + devices + ",client=" + clients + "{" + setList + "}";
            writeLog(newInfoLog(null, msg, Warning_Message, null, true));
            return;
        }
        if(devices > 1) {
            String msg = "scan other devices,devices=" + devices + ",client=" + clients + "{" + setList + "}";
            writeLog(newInfoLog(null, msg, Warning_Message, null, true));
            this.startupSync();
            return;
        }
        if ((needDelay) && devices == 1) {
            try {
                // Sleeps on the calling thread; an interrupt is printed and the method continues
                // with the checks below.
                Thread.sleep(5 * 1000);
            }catch(InterruptedException ex) {
                ex.printStackTrace();
            }
            // Checked again because stopSync may run during the sleep.
            if (this.stopped || getSyncState() != ScanState.Syncing) {
                writeLog(newInfoLog(null, "no permission to restart sync service,task stopped.", Warning_Message, null, true));
                return;
            }
            String msg = "scan other devices,devices=" + devices + ",client=" + clients + "{" + setList + "}";
            writeLog(newInfoLog(null, msg, Warning_Message, null, true));
            this.startupSync();
        }
    }

    public static LogInfo createMessage(SyncService service, String mac, String msg, EventType type, String tag, boolean isShow) {
        return service.newInfoLog(mac, msg, type, tag, isShow);
    }

    public void setListener(DeviceCallback2 callback) {
        this.listener = callback;
    }

    /**
     * Only a non-null callback while Free starts the service; the result is then startupSync's. A
     * null callback forces the state to Free even if syncing, and a call while Syncing returns
     * false without changes.
     */
    public boolean startSync(DeviceCallback2 callback) {
        String msg = null;
        EventType type = null;
        if (callback == null) {
            type = Warning_Message;
            setSyncState(ScanState.Free, "App.startDataSyncService");
            msg = "failed to start sync service,no listener...";
        }else {
            ScanState lastState = getSyncState();
            if(lastState == ScanState.Free) {
                // The state becomes Syncing before startupSync runs; if Bluetooth is off
                // startupSync returns false but the state stays Syncing, so further startSync
                // calls fail until stopSync.
                setSyncState(ScanState.Syncing, "App.startDataSyncService");
                this.listener = callback;
                this.stopped = false;
                if (this.devices != null) {
                    // Registered keys are handed to ReportCentre before scanning starts.
                    ReportCentre.getInstance().addDevices(this.devices.keySet());
                    ReportCentre.getInstance().refreshAll();
                }
                writeLog(newInfoLog(null, "start data syncing service now...", Start_Service, null, true));
                return startupSync();
            }
            type = Warning_Message;
            msg = "failed to start sync service,state error=" + lastState;
        }
        writeLog(newInfoLog(null, msg, type, null, true));
        return false;
    }

    //==============================================================================================
    //******************************************callback**********************************************
    //==============================================================================================
    public final void notifyStateChanged(String mac, ConnectionState state) {
        // Events for MACs that DeviceLookup.lookupName cannot resolve, or arriving without a
        // listener, are dropped without a callback.
        if (DeviceLookup.lookupName(mac) == null) {
            return;
        }
        if (listener == null) {
            return;
        }
        String msg = null;
        msg = "onStateChanged=" + state + "; mac=" + mac;
        writeLog(newInfoLog(mac, msg, Callback_Msg, null, true));
        listener.onDeviceStatus(mac, state);
    }

    /**
     * Only BaseRecord data reaches listener.onDeviceState; other objects are logged only. An
     * exception from toString or the listener is caught and logged, so it never reaches the
     * caller.
     */
    public final void notifyDeviceData(String mac, Object data) {
        if (listener == null) {
            writeLog(newInfoLog(null, "failed to callback device data,no listener...", Warning_Message, null, false));
            return;
        }
        if (data == null) {
            writeLog(newInfoLog(null, "failed to callback device data,no data...", Warning_Message, null, false));
            return;
        }
        try {
            writeLog(newInfoLog(mac, "#" + data.toString(), Callback_Msg, null, true));
            if (data instanceof BaseRecord) {
                listener.onDeviceState(mac, (BaseRecord) data);
            }
        } catch(Exception e) {
            String msg = "failed to parse measure data,has exception...data obj >> {" + data.toString() + "}; exception obj >> { " + e.toString() + " }";
            writeLog(newInfoLog(null, msg, Warning_Message, null, true));
            e.printStackTrace();
        }
    }

    /**
     * Each branch returns after its handler; a MSG_DEVICE_CALLBACK without a listener falls
     * through and matches nothing else.
     */
    public void handleMessage(Message msg) {
        if (msg == null) {
            String log = "failed to callback measure data,obj is null...; msg=" + msg + "; data callback=" + this.listener;
            writeLog(newInfoLog(null, log, Warning_Message, null, false));
            return;
        }
        int msgId = msg.arg1;
        if (MSG_CONNECT_DEVICE == msgId && msg.obj != null) {
            onDeviceScanned((BTDeviceInfo)msg.obj);
            return;
        }
        if (MSG_RESTART_SYNC == msgId) {
            connectNextDevice();
            return;
        }
        if (MSG_RETRY_SYNC == msgId && msg.obj != null && msg.obj instanceof HandlerMessage) {
            // Retries from a message always pass false, so they never sleep on the handler thread
            // and never restart when exactly one device is registered.
            retrySync(false);
            return;
        }
        if (MSG_DEVICE_CALLBACK == msgId && msg.obj != null && msg.obj instanceof BTDeviceInfo) {
            DeviceCallback2 callback = this.listener;
            if(callback != null) {
               BTDeviceInfo info = (BTDeviceInfo)msg.obj;
               // The listener receives the broadcast id, which addDevice sets to the colon-free
               // upper-case MAC.
               callback.onDeviceInfo(info.getBroadcastId(), info);
               return;
            }
        }
        if (MSG_DATA_CALLBACK == msgId && msg.obj != null) {
            // For MSG_DATA_CALLBACK, obj must be a HandlerMessage because it is cast without an
            // instanceof check.
            HandlerMessage handlerMessage = (HandlerMessage)msg.obj;
            notifyDeviceData(handlerMessage.getMacAddress(), handlerMessage.getData());
        }
    }

    /**
     * Returns false for null, Unknown or a null list; returns true both when the type is added and
     * when it was already present.
     */
    public final boolean addDeviceType(final DeviceType deviceType) {
        if (null == deviceType) {
            return false;
        }
        if (deviceType == DeviceType.Unknown) {
            return false;
        }
        if (supportedTypes == null) {
            return false;
        }
        if (!supportedTypes.contains(deviceType)) {
            supportedTypes.add(deviceType);
        }
        return true;
    }

    /**
     * Normalises the stored key. For example, getMacAddress()="aa:bb:cc:dd:ee:ff" becomes
     * getMacAddress()="AA:BB:CC:DD:EE:FF" with key "AABBCCDDEEFF". A device with the same key replaces the
     * earlier entry.
     */
    public boolean addDevice(BTDeviceInfo deviceInfo) {
        if (deviceInfo == null || devices == null || deviceInfo.getMacAddress() == null) {
            writeLog(newLogInfo("failed to add measure device,is null..", 1));
            return false;
        }
        // Upper-casing happens before the key is derived, so "aa:bb" and "AA:BB" map to the same
        // key.
        if (deviceInfo.getMacAddress() != null && deviceInfo.getMacAddress().length() > 0) {
            deviceInfo.setMacAddress(deviceInfo.getMacAddress().toUpperCase());
        }
        String key = deviceInfo.getMacAddress().replace(":", "");
        // The broadcast id is overwritten with the key so hasClient and findDevice see the
        // colon-free form.
        deviceInfo.setBroadcastId(key);
        if (devices.containsKey(key)) {
            devices.remove(key);
        }
        devices.put(key, deviceInfo);
        writeLog(newInfoLog(null, "add device" + deviceInfo.getSummary() + "; forKey=" + key, Add_Device, null, true));
        // The device is already stored at this point, so false here, for example for an Unknown
        // type code, only means the type was not registered.
        return addDeviceType(DeviceType.fromCode(deviceInfo.getDeviceType()));
    }

    /**
     * Returns true only when an entry was removed. Example: "ee:ff" becomes "EEFF", matches key
     * "AABBCCDDEEFF" and removes that entry, but the GATT client and ReportCentre removal below
     * still use "EEFF".
     */
    public boolean removeDevice(String deviceId) {
        if (deviceId == null) {
            return false;
        }
        if (deviceId.length() == 0) {
            return false;
        }
        if (this.devices == null) {
            return false;
        }
        if (this.devices.size() == 0) {
            return false;
        }
        String searchKey = deviceId.toUpperCase().replace(":", "");
        // falls back to the normalized mac when no stored key matches
        String matchKey = searchKey;
        Iterator<String> iterator = this.devices.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (key.contains(searchKey) || key.equalsIgnoreCase(searchKey)) {
                matchKey = key;
                break;
            }
        }
        BTDeviceInfo info = this.devices.remove(matchKey);
        if (info != null) {
            String msg = "remove device with mac=" + searchKey;
            writeLog(newInfoLog(searchKey, msg, Warning_Message, null, true));
            GattClientManager.getInstance().removeClient(searchKey);
            ReportCentre.getInstance().removeDevice(searchKey);
            return true;
        }
        return false;
    }

    /**
     * The MAC is not upper-cased: "aa:bb:cc:dd:ee:ff" finds "AABBCCDDEEFF" through
     * equalsIgnoreCase, but a lower-case partial such as "ee:ff" finds nothing because contains is
     * case-sensitive.
     */
    public final BTDeviceInfo findDeviceByMac(String mac) {
        if (TextUtils.isEmpty(mac)) {
            return null;
        }
        if (this.devices == null) {
            return null;
        }
        if (this.devices.size() == 0) {
            return null;
        }
        Iterator<String> iterator = this.devices.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (key != null) {
                String searchKey = mac.replace(":", "");
                if (key.contains(searchKey) || key.equalsIgnoreCase(searchKey)) {
                    return this.devices.get(key);
                }
            }
        }
        return null;
    }

    /**
     * Removes every GATT client, clears the map and resets supportedTypes even when the map is
     * already empty; it always returns true and changes neither syncState nor ReportCentre.
     */
    public boolean clearDevices() {
        if (this.devices != null && this.devices.size() > 0) {
            String error = "clear device maps=" + this.devices.size() + "{" + this.devices.keySet() + "}";
            writeLog(newInfoLog(null, error, Warning_Message, null, true));
            GattClientManager.getInstance().removeAll();
            this.devices.clear();
        }
        this.supportedTypes = new ArrayList<>();
        return true;
    }

    /**
     * Without a listener this only stops. Otherwise stopSync sets the state to Free first, which
     * lets startSync with the same listener pass its Free check.
     */
    public void restartSyncService() {
        if (this.listener == null) {
            writeLog(newInfoLog(null, "failed to restart data sync service,no listener.", Warning_Message, null, false));
            stopSync();
            return;
        }
        ++this.restartCount;
        String error = "restart data sync service,count >>" + this.restartCount;
        writeLog(newInfoLog(null, error, Warning_Message, null, true));
        stopSync();
        startSync(this.listener);
    }

    /**
     * The from label is only written to the log, together with the old and new states.
     */
    public synchronized void setSyncState(ScanState state, String from) {
        String msg = "#onSyncStateUpdate=" + this.syncState + ", to=" + state + "; from=" + from;
        writeLog(newInfoLog(null, msg, Warning_Message, null, true));
        this.syncState = state;
    }

    /**
     * Returns early only when already Free and stopped, so repeated calls do nothing; a Free state
     * with stopped false still runs the full teardown. It always returns true.
     */
    public boolean stopSync() {
        ScanState state = getSyncState();
        if (state == ScanState.Free) {
            if (this.stopped) {
                return true;
            }
        }
        this.stopped = true;
        setSyncState(ScanState.Free, "App.stopDataSyncService");
        String msg = "stop sync service now,state=" + state + ", isStop=" + this.stopped;
        writeLog(newInfoLog(null, msg, EventType.Stop_Service, null, true));
        ScanController.getInstance().stopScan();
        GattClientManager.getInstance().removeAll();
        // This is the gatt2 BleConnectionManager, a different class from the imported ble4 one
        // used for the Bluetooth check.
        com.brirotro.sdk.gatt2.BleConnectionManager.getInstance().clearConnectQueue();
        return true;
    }

    /**
     * Connects directly in Sync mode without scanning and without checking syncState. The listener
     * is replaced even when the connection is then refused because a client already exists.
     */
    public void connectDevice(BTDeviceInfo info, DeviceCallback2 callback) {
        if (info == null || info.getProtocolType() == null || info.getMacAddress() == null) {
            writeLog(newInfoLog(null, "no permission to connect device,info invalid...", Warning_Message, null, true));
            return;
        }
        this.listener = callback;
        if (GattClientManager.getInstance().hasClient(info.getBroadcastId())) {
            String msg = "no permission to connect again,forDevice=" + info.getBroadcastId();
            writeLog(newInfoLog(info.getMacAddress(), msg, Warning_Message, null, true));
            return;
        }
        String msg = "connect device without scan process,mac=" + info.getMacAddress() + "; protocol=" + info.getProtocolType();
        writeLog(newInfoLog(info.getMacAddress(), msg, Warning_Message, null, true));
        GattClientManager.getInstance().connect(info, ConnectMode.Sync, connectCallback);
    }

    /**
     * Returns false only when Bluetooth is disabled; every other path returns true, including a
     * plain call while already Syncing and scanning.
     */
    public final synchronized boolean startupSync() {
        if (!BleConnectionManager.getInstance().isBluetoothEnabled()) {
            writeLog(newInfoLog(null, "failed to startup syncing service,bluetooth unavailable..", Warning_Message, null, true));
            return false;
        }
        if (getSyncState() == ScanState.Syncing && ScanController.getInstance().isScanning()) {
            writeLog(newInfoLog(null, "try to startup syncing service again,isScanning.....", Warning_Message, null, true));
            return true;
        }

        setSyncState(ScanState.Syncing, "startupDataSync");
        // An ALL scan without callback starts first and ScanController receives the device map,
        // before any of the branches below run.
        syncTarget = ScanMode.ALL;
        ScanController.getInstance().startScan(syncTarget, null);
        ScanController.getInstance().setDevices(devices);

        if (devices != null && devices.size() > 0) {
            // Existing clients in Pair mode are switched to Sync with connectCallback; if at least
            // one was switched, bonded-device handling and the DeviceSync scan are skipped.
            // Clients in other modes are not counted.
            Map<String, DeviceConnection> clients = GattClientManager.getInstance().getClients();
            if (clients != null && clients.size() > 0) {
                int registeredCount = 0;
                for (String deviceId : clients.keySet()) {
                    DeviceConnection cnn = clients.get(deviceId);
                    if (cnn.getConnectMode() == ConnectMode.Pair) {
                        registeredCount++;
                        cnn.connect(ConnectMode.Sync, connectCallback);
                    }
                }
                if (registeredCount > 0) {
                    return true;
                }
            }
        }

        // With no bonded registered device, a DeviceSync scan with scanCallback is started and
        // scan results then arrive through that callback.
        List<BTDeviceInfo> bondedList = BondedDeviceFilter.getInstance().filterBonded(devices);
        if(bondedList == null || bondedList.size() == 0) {
            writeLog(newInfoLog(null, "startup syncing service:" + devices.size() + "{" + devices.keySet() + "}", Operating_Msg, null, true));
            ScanController.getInstance().startScan(ScanMode2.DeviceSync, this.scanCallback);
            return true;
        }

        // Bonded devices already connected at system level are connected directly. Example: 3
        // registered with 1 connected connects that one and also scans; 2 registered with both
        // connected connects both without a scan.
        List<BTDeviceInfo> uuidList = BondedDeviceFilter.getInstance().filterConnected(bondedList);
        if(uuidList == null || uuidList.size() == 0) {
            writeLog(newInfoLog(null, "#Not Connected Devices, " + "startup syncing service:" + devices.size() + "{" + devices.keySet() + "}", Operating_Msg, null, true));
            ScanController.getInstance().startScan(ScanMode2.DeviceSync, this.scanCallback);
            return true;
        }
        for (BTDeviceInfo info : uuidList) {
            writeLog(newInfoLog(null, "#onSystemConnected=" + info.getMacAddress(), Operating_Msg, null, true));
            GattClientManager.getInstance().connect(info, ConnectMode.Sync, connectCallback);
        }
        if (devices.size() != uuidList.size()) {
            writeLog(newInfoLog(null, "#scan other device advertising....", Operating_Msg, null, true));
            ScanController.getInstance().startScan(ScanMode2.DeviceSync, this.scanCallback);
        }
        return true;
    }

    /**
     * Returns the live map itself, so entries put here directly skip the key normalisation of
     * addDevice.
     */
    public ConcurrentSkipListMap<String, BTDeviceInfo> getDevices() {
        return devices;
    }

    /**
     * Returns the same handler as the static getHandler.
     */
    public Handler getMessageHandler() {
        return messageHandler;
    }
}
