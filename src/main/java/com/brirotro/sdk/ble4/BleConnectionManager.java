/*
 * Keeps a single shared Bluetooth manager that must be set up once through initialize, which
 * caches the adapter, creates a main-looper handler and registers a broadcast receiver. Low-energy
 * scans run through the adapter's startLeScan with this object as the callback, and onLeScan wraps
 * each hit in a ScanResult2 for leScanCallback. Connect, service-discovery, cancel and close
 * requests are not run by the caller; they are posted to the handler as Messages tagged in arg1.
 * connectGatt opens the link and reports the outcome through connectCallback. Bond and discovery
 * broadcasts come back through handleIntent to bondListener and discoveryCallback.
 */
package com.brirotro.sdk.ble4;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Message;
import android.text.TextUtils;

import com.brirotro.sdk.bluetooth3.ScanResult2;
import com.brirotro.sdk.gatt2.BleState;
import com.brirotro.sdk.gatt2.DeviceConnection;
import com.brirotro.sdk.gatt2.DeviceUtils;
import com.brirotro.sdk.log4.DebugLog;
import com.brirotro.sdk.log4.EventType;
import com.brirotro.sdk.log4.LogRecorder;
import com.brirotro.sdk.log4.ReportCentre;
import com.brirotro.sdk.ble.handler.ScanController;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;

@SuppressLint("NewApi")
public final class BleConnectionManager extends LogRecorder
        implements BluetoothAdapter.LeScanCallback {

    /**
     * Creates the instance lazily on first call; the class-level lock stops two threads from both
     * seeing null and building two managers.
     */
    public synchronized static BleConnectionManager getInstance() {
        if (instance == null) {
            instance = new BleConnectionManager();
        }
        return instance;
    }

    public static final String TAG = "vvf";
    public static BleConnectionManager instance;

    public Context context;
    /**
     * Created in initialize and null before it, so connect and cancelConnection treat a null
     * handler as "not initialized" and fail at once.
     */
    public GattMessageHandler handler;

    public BluetoothAdapter bluetoothAdapter;
    public BluetoothManager bluetoothManager;
    public BroadcastReceiver receiver;

    public BleCallback leScanCallback;
    public BleCallback discoveryCallback;
    public ScanListener2 bondListener;
    /**
     * Listener told the outcome of connect and close requests. connect and requestGattClose
     * overwrite it, so only the most recent caller is told the result.
     */
    public GattListener connectCallback;
    public BleState state;
    public boolean connectionReady;
    public boolean reconnecting;
    public int retryCount;
    public boolean scanning;
    /**
     * These tags go into Message.arg1, not Message.what, and let the handler tell which request a
     * message's obj belongs to. The values used by the methods below are 1 for connect, 3 for
     * discovery, 4 for cancel and 5 for close.
     */
    public final int connectWhat = 1;
    public final int discoverWhat = 3;
    public final int cancelWhat = 4;
    public final int closeWhat = 5;
    public final int reconnectWhat = 7;

    public boolean initialized = false;

    /**
     * Only the first successful call does anything. After a non-null context has been accepted,
     * later calls return true without touching state, even if they pass another context. A null
     * context returns false and leaves the manager uninitialized, so a later call can still
     * succeed.
     */
    public synchronized boolean initialize(Context context) {
        if (initialized)
            return initialized;

        if (context != null) {
            this.state = BleState.Unknown;
            this.connectionReady = false;
            this.reconnecting = false;
            this.retryCount = 0;
            this.initialized = true;
            this.context = context;
            this.bluetoothManager = (BluetoothManager) context
                    .getSystemService(Context.BLUETOOTH_SERVICE);

            this.bluetoothAdapter = this.bluetoothManager.getAdapter();
            // The handler is bound to the main looper, so queued requests are handled on the UI
            // thread whichever thread called the request method.
            this.handler = new GattMessageHandler(this, context.getMainLooper());
            this.setScanning(false);
            // Because initialize runs its body once, the receiver is registered only once.
            this.registerReceiver();
            return true;
        }
        return false;

    }

    /**
     * A null gatt is logged and dropped with no listener call, unlike requestGattClose, which
     * reports the failure.
     */
    public void requestServiceDiscovery(BluetoothGatt gatt, String addr) {
        if (gatt == null) {
            writeLog(newInfoLog(addr, "failed to send discover service request,is null...",
                    EventType.Warning_Message, null, true));
            return;
        }
        Message msg = this.handler.obtainMessage();
        msg.obj = gatt;
        msg.arg1 = this.discoverWhat;
        this.handler.sendMessage(msg);
    }

    /**
     * With a null gatt, the given listener is told at once that the device is disconnected, and
     * connectCallback is left unchanged. Otherwise the listener is stored before posting, so the
     * queued close can report to it.
     */
    public void requestGattClose(BluetoothGatt gatt, String addr, GattListener listener) {
        if (gatt == null) {
            writeLog(newInfoLog(addr, "faield to close gatt,is null....[" + addr + "]",
                    EventType.Warning_Message, null, true));
            listener.onDeviceConnectionChanged(addr, false);
            return;
        }
        this.connectCallback = listener;

        writeLog(newInfoLog(addr, "close gatt=" + DeviceUtils.gattToString(gatt) +
                "; forDevice=" + addr, EventType.Close_Gatt_Request, null, true));

        Message msg = this.handler.obtainMessage();
        msg.obj = gatt;
        msg.arg1 = this.closeWhat;

        this.handler.sendMessage(msg);
    }

    /**
     * A true result only means the cancel message was queued, not that the link has gone down.
     */
    public boolean cancelConnection(BluetoothGatt gatt, String addr) {
        if (gatt == null || this.handler == null) {
            writeLog(newInfoLog(addr, "failed to cancel device's connection,no gattObj",
                    EventType.Warning_Message, null, true));
            return false;
        }
        Message msg = this.handler.obtainMessage();
        msg.obj = gatt;
        msg.arg1 = this.cancelWhat;
        this.handler.sendMessage(msg);

        return true;
    }

    /**
     * Checks callback and adapter, then Bluetooth state and LE support, before starting a scan.
     * The scanning flag is set before the scan starts and is cleared again if startLeScan fails or
     * throws.
     */
    public synchronized boolean startScan(BleCallback callback) {
        if (callback == null || getAdapter() == null) {
            writeLog(newInfoLog(null, "failed to start scanning,is null=" + this.bluetoothAdapter,
                    EventType.Scan_Message, null, true));
            return false;
        }
        // Both checks must pass. isBluetoothEnabled needs the adapter fully on, so an adapter
        // still turning on counts as not ready.
        boolean ready = this.isBluetoothEnabled() && this.isLeSupported();
        if (!ready) {
            writeLog(newInfoLog(null, "no permission to start scan,ble status=" +
                    this.isBluetoothEnabled(), EventType.Scan_Message, null, true));
            this.setScanning(false);
            // scanning was just set to false, so this always returns false.
            return this.isScanning();
        }

        this.setScanning(true);
        this.leScanCallback = callback;
        boolean status = false;

        try {
            // Classic discovery is cancelled first so it does not run alongside the LE scan.
            this.bluetoothAdapter.cancelDiscovery();
            // This object is passed as the callback, so results arrive in onLeScan and go to the
            // leScanCallback stored just above.
            status = this.bluetoothAdapter.startLeScan(this);
        } catch (Exception e) {
            writeLog(newWarningLog(null, "failed to calling startLeScan,has exception....",
                    EventType.Scan_Message, null, false));
            e.printStackTrace();
        }

        // status stays false when startLeScan throws as well as when it returns false. Both cases
        // clear the flag and call callback.onStart.
        if (status) {
            writeLog(newInfoLog(null, "#IBluetoothAdapter.startScanning,permission="
                    + DeviceUtils.getLocationStatus(context), EventType.Start_Scan, null, status));
        } else {
            writeLog(newInfoLog(null, "failed to start scan,status=" +
                    status, EventType.Warning_Message, null, status));
            this.setScanning(false);
            callback.onStart();
        }
        return status;
    }

    /**
     * Returns false when there is no adapter or Bluetooth is not ready, and clears the flag in
     * both cases. Otherwise it returns true even if stopLeScan threw, because the flag is cleared
     * either way.
     */
    public synchronized boolean stopScan() {
        if (this.bluetoothAdapter == null) {
            writeLog(newInfoLog(null, "failed to stop scanning,is null...",
                    EventType.Scan_Message, null, true));

            this.scanning = false;
            return false;
        }
        boolean ready = this.isBluetoothEnabled() && this.isLeSupported();
        if (!ready) {
            this.setScanning(false);
            return this.isScanning();
        }

        try {
            this.bluetoothAdapter.stopLeScan(this);
        } catch (Exception e) {
            ReportCentre.getInstance().postMessage(null, EventType.Scan_Message, true,
                    "failed to calling stopLeScan,has exception....", null);
            e.printStackTrace();
        }

        writeLog(newInfoLog(null, "#IBluetoothAdapter.stopScanning.", EventType.Stop_Scan,
                null, true));
        this.setScanning(false);

        return true;
    }

    public void cancelDiscovery() {
        if (this.bluetoothAdapter == null)
            return;

        try {
            this.bluetoothAdapter.cancelDiscovery();
        } catch (Exception e) {
            writeLog(newInfoLog(null, "failed to cancel bluetooth discovery,has exception....",
                    EventType.Warning_Message, null, true));
            e.printStackTrace();
        }
    }

    /**
     * Checks its inputs and posts the connection to the handler. A missing handler, a null
     * connection or one without a gatt callback makes the listener hear
     * onGattConnectionChanged(null, null, false) at once, without storing it.
     */
    public boolean connect(DeviceConnection connection, GattListener listener) {
        if (this.handler == null) {
            writeLog(newInfoLog(null, "failed to connectGatt,exception.",
                    EventType.Warning_Message, null, true));
            listener.onGattConnectionChanged(null, null, false);
            return false;
        }

        if (connection == null || connection.isCallbackUnset()) {
            writeLog(newInfoLog(null, "failed to connectGatt,no connect info.",
                    EventType.Warning_Message, null, true));

            listener.onGattConnectionChanged(null, null, false);
            return false;
        }
        this.connectCallback = listener;

        Message msg = this.handler.obtainMessage();
        msg.obj = connection;
        msg.arg1 = this.connectWhat;

        this.handler.sendMessage(msg);
        return true;

    }

    /**
     * Reports through connectCallback, so a prior connect call must have stored a listener. A
     * false result carries a null gatt, either because connectGatt returned null or because any
     * step threw. A true result only means a gatt object was returned; later link changes go to
     * the connection's own BluetoothGattCallback.
     */
    public final void connectGatt(DeviceConnection connection) {
        String address = null;
        try {
            BluetoothDevice remoteDevice = connection.getBluetoothDevice();
            BluetoothGattCallback callback = connection.getGattCallback();

            address = DeviceUtils.toUpperOrNull(remoteDevice.getAddress());
            // autoConnect is false, so this makes a direct connection attempt rather than waiting
            // in the background for the device.
            BluetoothGatt gatt = remoteDevice.connectGatt(this.context, false, callback);
            if (gatt == null) {
                writeLog(newInfoLog(
                        null,
                        "#ConnectGatt.Empty=" + address,
                        EventType.Warning_Message, null, true));
                this.connectCallback.onGattConnectionChanged(address, gatt, false);
            } else {
                this.logConnectAttempt(remoteDevice.getAddress(), callback, gatt, connection);

                // The cache is refreshed only on early attempts. With refresh enabled, reconnect
                // counts 0 and 1 refresh and a count of 2 or more skips it.
                if (connection.isRefreshGatt()
                        && connection.getReconnectCount() < 2) {
                    refreshGatt(address, gatt);
                }
                this.connectCallback.onGattConnectionChanged(address, gatt,
                        true);
            }
        } catch (Exception e) {
            writeLog(newInfoLog(
                    null,
                    "#ConnectGatt.Exception=" + address + "; info=" + e.toString(),
                    EventType.Warning_Message, null, true));
            e.printStackTrace();
            this.connectCallback.onGattConnectionChanged(address, null, false);
        }
    }

    /**
     * Asks for a new BluetoothManager on each call instead of using the cached field. Returns null
     * before initialize, when the service is missing, or on any exception.
     */
    public List<BluetoothDevice> getConnectedDevices() {
        try {
            if (this.context == null)
                return null;
            BluetoothManager manager = (BluetoothManager) this.context.getSystemService(
                    Context.BLUETOOTH_SERVICE);
            return manager == null ? null : manager.getConnectedDevices(BluetoothProfile.GATT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public synchronized Set<BluetoothDevice> getBondedDevices() {
        if (this.bluetoothAdapter == null)
            return null;
        try {
            return this.bluetoothAdapter.getBondedDevices();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public BleConnectionManager() {

    }

    /**
     * Fails when there is no context, no package manager, or no FEATURE_BLUETOOTH_LE. If
     * hasSystemFeature throws, the exception is only logged and the method still returns true.
     */
    public boolean isLeSupported() {
        if (this.context == null) {
            writeLog(newInfoLog(null, "unsupported low energy,no context...",
                    EventType.Warning_Message, null, true));
            return false;
        }
        PackageManager packageManager = this.context.getPackageManager();
        if (packageManager == null) {
            writeLog(newInfoLog(null,
                    "unsupported low energy,failed to get package manager...",
                    EventType.Warning_Message, null, true));
            return false;
        }
        String featureName = PackageManager.FEATURE_BLUETOOTH_LE;
        try {
            if (!packageManager.hasSystemFeature(featureName)) {
                writeLog(newInfoLog(null, "unsupported low energy,no system feature...",
                        EventType.Warning_Message, null, true));
                return false;
            }
        } catch (Exception e) {
            writeLog(newInfoLog(null, e.toString(), EventType.Warning_Message, null,
                    true));
        }
        return true;
    }

    /**
     * Gives a short diagnostic such as "12(T)" (STATE_ON and enabled). It returns "null" when
     * there is no adapter and "exception" when reading the adapter throws.
     */
    public String getAdapterState() {
        if (this.bluetoothAdapter == null)
            return "null";

        try {
            String enableValue = this.bluetoothAdapter.isEnabled() ? "T" : "F";
            return (this.bluetoothAdapter.getState() +
                    "(" + enableValue + ")");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "exception";
    }

    /**
     * Both isEnabled and STATE_ON are required, so transitional states such as turning on count as
     * unavailable. getAdapter may reacquire a missing adapter first.
     */
    public boolean isBluetoothEnabled() {
        try {
            BluetoothAdapter adapter = this.getAdapter();
            if (adapter == null) {
                writeLog(newInfoLog(null, "bluetooth is unavailable,no context.",
                        EventType.Warning_Message, null, true));
                return false;
            }

            // This reads the field rather than the local variable; getAdapter has just filled the
            // field if it was null.
            int state = this.bluetoothAdapter.getState();
            if (this.bluetoothAdapter.isEnabled() && state == BluetoothAdapter.STATE_ON) {
                return true;
            }
            writeLog(newInfoLog(
                    null,
                    "bluetooth is unavailable,state=:" + state + "; isEnable="
                            + this.bluetoothAdapter.isEnabled(),
                    EventType.Warning_Message, null, true));
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public synchronized boolean isScanning() {
        return this.scanning;
    }

    /**
     * The setter and getter share the instance lock with startScan and stopScan, so a flag change
     * cannot interleave with a scan start or stop.
     */
    public final synchronized void setScanning(boolean scanning) {
        this.scanning = scanning;
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if (this.leScanCallback == null || device == null || scanRecord == null
                || device.getAddress() == null)
            return;
        try {
            ScanResult2 scanResult = new ScanResult2();
            scanResult.setName(device.getName());
            scanResult.setAddress(device.getAddress());
            scanResult.setDevice(device);
            scanResult.setRssi(rssi);
            scanResult.setScanRecord(scanRecord);
            scanResult.setDescription(DeviceUtils.describeScanRecord(scanRecord));
            this.leScanCallback.onResponse(scanResult);

        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Normalizes the address before the lookup. A null or empty result, or a missing adapter,
     * gives null. The adapter throws on a malformed address, and that is caught and turned into
     * null as well.
     */
    public BluetoothDevice getRemoteDevice(String addr) {
        addr = DeviceUtils.toUpperOrNull(addr);

        if (TextUtils.isEmpty(addr) || this.bluetoothAdapter == null)
            return null;
        try {
            return this.bluetoothAdapter.getRemoteDevice(addr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Compares case-insensitively against the devices the system lists as GATT-connected. Returns
     * null when the address is null or that list is null or empty.
     */
    public BluetoothDevice findConnectedDevice(String normalAddress) {
        normalAddress = DeviceUtils.toUpperOrNull(normalAddress);
        if (normalAddress == null) {
            return null;
        }

        List<BluetoothDevice> deviceList = this.getConnectedDevices();
        if (deviceList == null || deviceList.size() <= 0)
            return null;

        for (BluetoothDevice device : deviceList) {
            if (device != null
                    && normalAddress.equalsIgnoreCase(device.getAddress())) {
                return device;
            }
        }

        return null;
    }

    public BluetoothDevice findBondedDevice(String addr) {
        // checkBluetoothAddress only accepts upper-case "AA:BB:CC:DD:EE:FF" form and rejects null.
        // Unlike the two lookups above, the address is not upper-cased first, so a lower-case
        // address returns null here.
        if (this.bluetoothAdapter == null || !BluetoothAdapter.checkBluetoothAddress(addr))
            return null;

        try {
            Set<BluetoothDevice> boundedDevices = this.bluetoothAdapter.getBondedDevices();
            if (boundedDevices == null || boundedDevices.size() == 0)
                return null;

            for (BluetoothDevice device : boundedDevices) {
                if (addr.equalsIgnoreCase(device.getAddress())) {
                    return device;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Handles broadcasts delivered by IntentReceiver2. A bond-state change sends the device and
     * its current bond state to bondListener, and a found device goes to discoveryCallback.
     * Discovery-finished and other actions are ignored, and each listener is skipped when null.
     */
    public final void handleIntent(Intent intent) {
        if (intent == null)
            return;
        String action = intent.getAction();
        int state = -1;
        BluetoothDevice bluetoothDevice;
        switch (action) {
            case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                state = bluetoothDevice.getBondState();
                switch (state) {
                    case BluetoothDevice.BOND_NONE:
                    case BluetoothDevice.BOND_BONDING:
                    case BluetoothDevice.BOND_BONDED:
                        bluetoothDevice.getName();
                        bluetoothDevice.getAddress();
                        break;
                    default:
                        break;
                }

                if (this.bondListener != null)
                    this.bondListener.onDeviceFound(bluetoothDevice, bluetoothDevice.getBondState());
                break;
            case BluetoothDevice.ACTION_FOUND:
                bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                if (this.discoveryCallback != null) {
                    this.discoveryCallback.onDeviceFound(bluetoothDevice);
                }
                break;
            case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                break;
            default:
                break;
        }

    }

    /**
     * Returns the cached adapter, or tries once to get it again from the context's
     * BluetoothManager. The result can still be null, for example when there is no context or the
     * lookup throws.
     */
    public BluetoothAdapter getAdapter() {
        if (this.bluetoothAdapter != null)
            return this.bluetoothAdapter;

        if (this.context != null) {
            try {
                writeLog(newInfoLog(null, "get bluetooth adapter again,state=" +
                        getAdapterState(), EventType.Warning_Message, null, true));

                this.bluetoothManager = (BluetoothManager) context
                        .getSystemService(Context.BLUETOOTH_SERVICE);
                this.bluetoothAdapter = this.bluetoothManager.getAdapter();
            } catch (Exception e) {
                writeLog(newInfoLog(null, "failed to get bluetooth adapter,has exception....",
                        EventType.Warning_Message, null, true));
                e.printStackTrace();
            }
        } else {
            writeLog(newInfoLog(null, "failed to get bluetooth adapter,no context.",
                    EventType.Warning_Message, null, true));
        }
        return this.bluetoothAdapter;
    }

    public final void registerReceiver() {
        if (this.context == null)
            return;

        try {
            // These three actions are the only ones handleIntent acts on or knowingly ignores.
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            // The receiver is kept in a field so the same instance stays reachable after
            // registration.
            this.receiver = new IntentReceiver2(this);
            this.context.registerReceiver(this.receiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one line such as "try to connect=addr, obj=..., count=1[true], scanTime=..." from the
     * reconnect count, the refresh flag and the scan time recorded for the address. The line goes
     * to the debug log and to ReportCentre, with success meaning only that a gatt object exists.
     */
    public final void logConnectAttempt(String remoteDeviceAddress, BluetoothGattCallback callback, BluetoothGatt gatt,
                                   DeviceConnection connection) {
        String gattIdentity = DeviceUtils.gattToString(gatt);
        boolean initiateConnection = gatt != null;
        StringBuilder builder = new StringBuilder().append(
                "try to connect=" + remoteDeviceAddress + ", obj=" + gattIdentity + ", ");

        int reconnectCount = 0;
        boolean refreshGatt = false;
        if (connection != null) {
            reconnectCount = connection.getReconnectCount();
            refreshGatt = connection.isRefreshGatt();
        }
        String message = builder.append("count=" + reconnectCount + "[" + refreshGatt + "], ")
                .append("scanTime=" + ScanController.getInstance().getScanTime(remoteDeviceAddress))
                .toString();
        DebugLog.log(this, message, 1);
        ReportCentre.getInstance().postMessage(remoteDeviceAddress, EventType.Connect_Device,
                initiateConnection, message, null);
    }

    /**
     * Returns true only when the refresh call ran and itself returned true. A missing method, a
     * failed call or a null gatt falls into the catch, which reports the default failure message
     * and returns false.
     */
    public final boolean refreshGatt(String addr, BluetoothGatt gatt) {
        String message = "failed to refresh gatt service,has exception...";
        try {
            // BluetoothGatt.refresh() is hidden, so it is called through reflection
            Method refreshMethod = gatt.getClass().getMethod("refresh", new Class[0]);
            if (refreshMethod == null)
                return false;
            boolean status = (Boolean) refreshMethod.invoke(gatt);
            message = "refresh service=" + DeviceUtils.gattToString(gatt)
                    + "; device=" + addr
                    + "; status=" + status;

            writeLog(newInfoLog(null, message, EventType.Warning_Message, null, true));
            return status;
        } catch (Exception e) {
            e.printStackTrace();
            ReportCentre.getInstance().postMessage(null, EventType.Warning_Message, false,
                    message, null);
        }
        return false;
    }

    /**
     * Only logs that a close completed, naming the device address when the gatt has a device. The
     * gatt object itself is not touched here.
     */
    public final void closeGatt(BluetoothGatt gatt) {
        try {
            if (gatt != null && gatt.getDevice() != null) {
                String address = gatt.getDevice().getAddress();
                writeLog(newInfoLog(address, "close done,obj=" + DeviceUtils.gattToString(gatt) +
                        "; device[" + address + "]", EventType.Close_Gatt, null, true));

                return;
            }
            writeLog(newInfoLog(null, "close done,obj=" + DeviceUtils.gattToString(gatt) +
                            "; device=null",
                    EventType.Close_Gatt, null, true));

        } catch (Exception e) {
            writeLog(newInfoLog(null, "close gatt has exception...",
                    EventType.Close_Gatt, null, true));
            e.printStackTrace();
        }

    }

    /**
     * Only logs that a disconnect completed, in the same way as closeGatt: the address is included
     * when known and the gatt is not touched.
     */
    public final void disconnectGatt(BluetoothGatt gatt) {
        try {
            if (gatt != null && gatt.getDevice() != null) {
                String address = gatt.getDevice().getAddress();
                writeLog(newInfoLog(address, "disconnect done,obj=" + DeviceUtils.gattToString(gatt) +
                        "; device=[" + address + "]", EventType.Cancel_Connection, null, true));

                return;
            }
            writeLog(newInfoLog(null, "disconnect done,obj=" + DeviceUtils.gattToString(gatt),
                    EventType.Cancel_Connection, null, true));
        } catch (Exception e) {
            writeLog(newInfoLog(null, "cancel connection has exception...",
                    EventType.Cancel_Connection, null, true));
            e.printStackTrace();
        }

    }


}
