/*
 * Runs device discovery over Bluetooth classic, BLE, WiFi and USB, and reports each device once to
 * an OnDiscoverListener. startDiscovery picks a fixed array of DiscoveryStateMachine states from
 * the requested transport and posts it to a private HandlerThread. There, runStateMachine attaches
 * whatever the sequence needs (the BLE callback, the Bluetooth ACTION_FOUND receiver, the
 * USB-attach receiver) and then starts the machine. Every found device passes through addDevice,
 * addWifiDevice or addUsbDevice into the shared devices map, which suppresses repeats and backs
 * getDevice. init must run before discovery starts, since the receivers and USB lookups use its
 * context; stopDiscovery, or the machine's stop callback, tears a run down.
 */
package com.ellelor.communication.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.ellelor.communication.base.ble.AndroidBle;
import com.ellelor.communication.base.ble.BleComm;
import com.ellelor.communication.base.ble.BtleCallback;
import com.ellelor.communication.base.wifi.Hs5Device;
import com.ellelor.communication.utils.AppUtils;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.IDPS;
import com.ellelor.communication.utils.Log;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

// Discovers nearby devices over BLE, BT, WiFi and USB.
class DiscoveryUtil {

    private final static String TAG = "DiscoveryUtil";

    // transport used for discovery.
    public enum DiscoveryKind {
        /**
         * Discovery only bluetooth devices.
         */
        BT,
        /**
         * Discovery only BLE devices.
         */
        BLE,
        /**
         * Discovery usb, wifi, ble and bt devices.
         */
        MIX,
        /**
         * Discovery from wifi.
         */
        WIFI,
        /**
         * Discovery from USB.
         */
        USB,
        /**
         * Discovery BLE when it is supported, otherwise BT.
         */
        BLE_IF_SUPPORT,
        /**
         * Device specific discovery.
         */
        OTHER
    }

    /**
     * Null when the platform has no Bluetooth adapter; startDiscovery then treats Bluetooth as
     * switched off.
     */
    private BluetoothAdapter bluetoothAdapter;

    // bluetooth discovery broadcast receiver.
    private BroadcastReceiver btReceiver;

    /**
     * Dedicated thread whose looper backs handler; every state machine start is posted here, so
     * runs begin off the caller's thread and one after another.
     */
    private HandlerThread scanThread;

    private Handler handler;

    /**
     * Set by init and used for receiver registration and USB lookups, so init has to run before
     * startDiscovery.
     */
    private Context context;


    // device state machine
    private DiscoveryStateMachine stateMachine;

    /**
     * ACTION_FOUND is sent once per device found by classic Bluetooth discovery; the USB filter
     * lets a device attached during a run be picked up.
     */
    private final static IntentFilter btFoundFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
    private final static IntentFilter usbAttachFilter = new IntentFilter(
            "android.hardware.usb.action.USB_DEVICE_ATTACHED");

    // wifi discovery.
    private WifiScanner wifiSearcher;

    // usb discovery.
    private BroadcastReceiver usbReceiver;

    /**
     * Reset to 0 on every startDiscovery and passed to each new state machine; nothing in this
     * class sets it to any other value.
     */
    private long lastScanTime;


    /**
     * Only onScanResult does any work and the other callbacks are left empty; runStateMachine adds
     * this to an AndroidBle comm, and both stop paths remove it.
     */
    private BtleCallback bleCallback = new BtleCallback() {


        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
        }

        @Override
        public void onCharacteristicRead(byte[] value, UUID uuid, int action) {
        }

        @Override
        public void onCharacteristicChanged(BluetoothDevice device, byte[] value) {
        }

        @Override
        public void onServicesDiscovered(BluetoothDevice device, List<UUID> services, int status) {
        }

        @Override
        public void onScanResult(BluetoothDevice device, int rssi, String scanRecord, Map<String, Object> otherParams) {
            Log.i(TAG, "serviceUuid: " + scanRecord + " - name: " + device.getName() + " - mac: " + device.getAddress());

            // DeviceType.fromScan classifies from name, scan record and extras; an UNNKOWN result
            // is only logged, so only recognised devices reach addDevice.
            DeviceType type = DeviceType.fromScan(device.getName(), scanRecord, otherParams);

            if (type != DeviceType.UNNKOWN) {
                addDevice(device.getAddress(), type, device, rssi, otherParams);
            } else {
                Log.i(TAG, "onScanResult UNNKOWN");
            }


        }

        @Override
        public void onServicesObtain() {
        }

        @Override
        public void onScanError(String errorStr, long errorCode) {
        }
    };

    /**
     * Added to WifiScanner in init and never removed here, so the discovering check is what drops
     * data arriving outside a run.
     */
    private WifiScanner.OnDataListener wifiListener = new WifiScanner.OnDataListener() {
        @Override
        public void onData(String macAddress, byte[] data) {
            // if already stop scanning.
            if (!discovering) {
                return;
            }
            addWifiDevice(macAddress, data);
        }
    };

    /**
     * Pairs a classified type with the platform object it was found as: a BluetoothDevice from BLE
     * or BT, a UsbDevice from USB, or an Hs5Device from WiFi.
     */
    public static class DiscoveredDevice<T> {
        private DeviceType deviceType;
        private T device;


        public DiscoveredDevice(DeviceType deviceType, T device) {
            this.deviceType = deviceType;
            this.device = device;
        }


        public DeviceType getDeviceType() {
            return deviceType;
        }

        public T getDevice() {
            return device;
        }
    }

    public interface OnDiscoverListener {
        /**
         * Called for a newly discovered device.
         *
         * @param mac it's a address of device, like 007F00000FA4
         */
        void onDiscover(String mac, DeviceType deviceType, int rssi, Map<String, Object> otherParams);
    }

    public interface OnStopListener {
        void onStop();
    }

    /**
     * Guards the clear-and-restore in startDiscovery and the read in getDevice; the add methods
     * write to the concurrent map without taking it.
     */
    private final Object deviceLock = new Object();

    /**
     * Keys are the colon-free MAC for Bluetooth, the raw MAC for WiFi, or the fixed twelve-zero
     * key for the single USB entry; an existing key is what blocks a repeat report.
     */
    private Map<String, DiscoveredDevice> devices = new ConcurrentHashMap<>();

    // discovering action of this process
    private boolean discovering = false;

    /**
     * Set by init; while null, found devices are still stored but nobody is told.
     */
    private OnDiscoverListener listener = null;

    public boolean isDiscovering() {
        return discovering;
    }

    /**
     * Starts the scan thread at once, so the handler is ready before init or startDiscovery is
     * called.
     */
    public DiscoveryUtil() {
        scanThread = new HandlerThread("Scan Thread");
        scanThread.start();
        handler = new Handler(scanThread.getLooper());
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * A null context is rejected immediately; a null listener is allowed and only silences
     * reports.
     */
    public void init(Context context, OnDiscoverListener listener) {
        if (context == null) {
            throw new NullPointerException("DiscoveryUtil() but context is null.");
        }
        this.context = context;
        this.listener = listener;
        wifiSearcher = WifiScanner.getInstance();
        wifiSearcher.addListener(wifiListener);
    }

    /**
     * Unregisters both receivers; once both are null, further calls do nothing.
     */
    public void release() {
        unregisterBtReceiver();
        unregisterUsbReceiver();
    }

    /**
     * Stop discovery process.
     *
     * @param comm BleComm
     */
    public void stopDiscovery(BleComm comm) {
        if (comm != null && comm instanceof AndroidBle) {
            AndroidBle androidBle = (AndroidBle) comm;
            androidBle.removeCallback(bleCallback);
        }
        unregisterBtReceiver();
        discovering = false;
        // Only a machine that exists and is still running is stopped, so calling this before any
        // run, or twice, leaves stateMachine untouched.
        if (stateMachine != null && stateMachine.isRunning()) {
            stateMachine.stop();
        }
        // AM5 and direct-BLE scans run outside the state machine, so they are stopped here
        // separately whether or not this run started them.
        AM5Manager.getInstance().stopScanDevice();
        DirectBleDeviceManager.getInstance().stopScan();
    }

    /**
     * Start discovery process.
     *
     * @param comm         BleComm that receives the BLE scan callback
     * @param dte          target discovery types
     * @param stopListener stop listener
     */
    public void startDiscovery(BleComm comm, DiscoveryTypeEnum dte, OnStopListener stopListener) {
        Log.d(TAG, "startDiscovery ---> type: " + dte);
        // Reset before the guards, so even a call that is then rejected clears it.
        lastScanTime = 0;

        if (null == dte)
            throw new NullPointerException("startDiscovery() type is null");
        // A call during an active run is ignored rather than restarting it; discovering becomes
        // true only when the posted runnable actually runs.
        if (isDiscovering()) {
            Log.d(TAG, "It is discovering, try to call it again after it finish.");
            return;
        }
        // This is the adapter's on/off state, and it gates BLE, BT, BLE_IF_SUPPORT, MIX and the
        // OTHER cases alike.
        boolean isBLEEnabled = (null != bluetoothAdapter && bluetoothAdapter.isEnabled());

        // The USB entry under the fixed key survives the reset, so an attached USB device stays
        // reachable through getDevice; every other device is dropped and will be reported afresh.
        synchronized (deviceLock) {
            DiscoveredDevice previous = devices.get("000000000000");
            devices.clear();
            if (previous != null) {
                devices.put("000000000000", previous);
            }
        }
        // With Bluetooth off, the Bluetooth-only cases call onStop synchronously on the caller's
        // thread and return without posting anything.
        switch (dte.transport) {
            case BLE_IF_SUPPORT:
                if (!isBLEEnabled) {
                    if (stopListener != null) {
                        Log.d(TAG, "onStop method: " + dte.transport);
                        stopListener.onStop();
                    }
                    return;
                }
                // BLE-capable hardware gets one long BLE phase; otherwise the four-pass classic
                // sequence runs.
                if (AppUtils.isSupportBLE(context)) {
                    runStateMachine(comm, bleLongSequence, stopListener);
                    return;
                } else {
                    runStateMachine(comm, btSequence, stopListener);
                    return;
                }
            case BLE:
                if (!isBLEEnabled) {
                    if (stopListener != null) {
                        Log.d(TAG, "onStop method: " + dte.transport);
                        stopListener.onStop();
                    }
                    return;
                }
                runStateMachine(comm, bleLongSequence, stopListener);
                break;
            case BT:
                if (!isBLEEnabled) {
                    if (stopListener != null) {
                        Log.d(TAG, "onStop method: " + dte.transport);
                        stopListener.onStop();
                    }
                    return;
                }
                runStateMachine(comm, btSequence, stopListener);
                break;
            case WIFI:
                runStateMachine(null, wifiUsbSequence, stopListener);
                break;
            case MIX:
                // USB is checked synchronously first, so an attached device is reported before any
                // scan phase. With Bluetooth off, MIX falls back to WiFi plus a long idle;
                // otherwise it runs the mixed sequence and starts the AM5 scan alongside it.
                scanUsb();
                if (!isBLEEnabled) {
                    runStateMachine(null, wifiUsbSequence, stopListener);
                } else {
                    Log.d(TAG, "onStop method: " + dte.transport);
                    runStateMachine(comm, mixSequenceArray, stopListener);
                    AM5Manager.getInstance().startScanDevice();// AM5
                }
                break;
            case USB:
                scanUsb();
                // usbSequenceArray holds only a long idle, so the run just waits while the attach
                // receiver registered in runStateMachine listens.
                runStateMachine(null, usbSequenceArray, stopListener);
                break;
            case OTHER:
                // OTHER dispatches on the exact enum value. KD5811BT falls through into the
                // BG5A/AM6 branch, which scans via DirectBleDeviceManager; AM5 uses AM5Manager.
                // None of these posts a state machine or sets discovering, and any other value
                // does nothing.
                switch (dte) {
                    case KD5811BT:

                    case BG5A:
                    case AM6:
                        if (!isBLEEnabled) {
                            if (stopListener != null) {
                                Log.d(TAG, "onStop method: " + dte.transport);
                                stopListener.onStop();
                            }
                            return;
                        }
                        DirectBleDeviceManager.getInstance().startScan(dte.getType(dte));
                        break;
                    case AM5: // AM5
                        if (!isBLEEnabled) {
                            if (stopListener != null) {
                                Log.d(TAG, "onStop method: " + dte.transport);
                                stopListener.onStop();
                            }
                            return;
                        }
                        AM5Manager.getInstance().startScanDevice();
                        break;

                }


                break;
        }
    }

    // Runs the given discovery states on the scan thread.
    private void runStateMachine(final BleComm comm, final DiscoveryStateMachine.DiscoveryState[] states, final OnStopListener stopListener) {
        // Everything below runs on scanThread, so startDiscovery returns before any callback or
        // receiver is attached.
        handler.post(new Runnable() {

            // Stop callback handed to the machine. It clears the flag, removes the BT receiver and
            // the BLE callback, and calls onStop last, so the listener sees discovery already
            // finished. The USB receiver stays registered until release.
            private void stopAndNotify(BleComm comm, OnStopListener stopListener) {
                discovering = false;
                unregisterBtReceiver();
                if (null != comm && comm instanceof AndroidBle) {
                    AndroidBle androidBle = (AndroidBle) comm;
                    androidBle.removeCallback(bleCallback);
                }
                if (null != stopListener) {
                    stopListener.onStop();
                }
            }

            @Override
            public void run() {
                // Set here rather than in startDiscovery, so wifiListener and isDiscovering report
                // true only once the run has actually begun.
                discovering = true;

                Log.d(TAG, "start state machine, states = " + Arrays.toString(states));
                // register ble callback
                if (hasState(states, DiscoveryStateMachine.DiscoveryState.BLE_DISCOVERY)
                        || hasState(states, DiscoveryStateMachine.DiscoveryState.BLE_DISCOVERY_LONG)) {
                    Log.d(TAG, "register ble callback");
                    if (null != comm && comm instanceof AndroidBle) {
                        Log.d(TAG, "register ble callback");
                        AndroidBle androidBle = (AndroidBle) comm;
                        androidBle.addCallback(bleCallback);
                    }
                }
                // register bt receiver.
                if (hasState(states, DiscoveryStateMachine.DiscoveryState.BT_DISCOVERY)) {
                    Log.d(TAG, "register bt receiver");
                    registerBtReceiver();
                }
                // register usb receiver.
                if (states == usbSequence() ||
                        states == wifiUsbSequence ||
                        states == bleBtSequence() ||
                        states == btLongSequence() ||
                        states == idleBleSequence() ||
                        states == wifiIdleSequence() ||
                        states == wifiBtLongSequence() ||
                        states == wifiBleSequence() ||
                        states == mixSequence()) {
                    // The check above compares array references, not contents. Of the arrays
                    // startDiscovery passes, wifiUsbSequence, usbSequenceArray and
                    // mixSequenceArray match. btSequence and bleLongSequence do not, even though
                    // bleLongSequence holds the same states as idleBleSequenceArray.
                    Log.d(TAG, "register usb receiver");
                    registerUsbReceiver();
                }
                // A fresh machine is built for every run and kept in stateMachine so stopDiscovery
                // can reach it; it starts only after the callbacks and receivers above are in
                // place.
                stateMachine = new DiscoveryStateMachine(
                        () -> stopAndNotify(comm, stopListener), lastScanTime);
                stateMachine.start(wifiSearcher, comm, states);
            }
        });
    }

    /**
     * Linear scan using reference equality, which is exact for enum constants; returns false for
     * an empty array.
     */
    private boolean hasState(DiscoveryStateMachine.DiscoveryState[] states, DiscoveryStateMachine.DiscoveryState state) {
        for (DiscoveryStateMachine.DiscoveryState curState : states) {
            if (state == curState) {
                return true;
            }
        }
        return false;
    }

    // add to device list when discover a new device.
    private void addDevice(String macAddress, DeviceType type, BluetoothDevice device, int rssi, Map<String, Object> extra) {
        Log.p(TAG, Log.Level.DEBUG, "discoveryDevice ---> ", macAddress, type);

        // Bluetooth addresses arrive with colons; stripping them turns 00:7F:00:00:0F:A4 into
        // 007F00000FA4, the form documented on OnDiscoverListener.
        macAddress = macAddress.replace(":", "");

        // A device seen again, whether by both BLE and BT or in a later pass of the same run, is
        // neither stored nor reported; the first type and rssi are kept.
        if (devices.containsKey(macAddress)) {
            return;
        }

        DiscoveredDevice discoveredDevice = new DiscoveredDevice(type, device);
        devices.put(macAddress, discoveredDevice);
        if (listener != null) {
            listener.onDiscover(macAddress, type, rssi, extra);
        }
    }

    /**
     * Always overwrites the single fixed-key slot and always notifies, with rssi 0 and empty
     * extras, so each attach broadcast reports the device again.
     */
    public void addUsbDevice(DeviceType type, UsbDevice device) {
        DiscoveredDevice discoveredDevice = new DiscoveredDevice(type, device);
        devices.put("000000000000", discoveredDevice);
        if (listener != null) {
            listener.onDiscover("000000000000", type, 0, new HashMap<String, Object>());
        }
    }

    public void addWifiDevice(String mac, byte[] data) {
        // WiFi MACs are used as given, without the colon stripping done in addDevice.
        if (devices.containsKey(mac)) {
            return;
        }
        // Fields sit at fixed offsets, and the last one read is the IP in bytes 118 to 121, so
        // anything shorter than 122 bytes is refused before indexing.
        if (data == null || data.length < 122) {
            Log.e(TAG, "addWifiDevice: discovery data too short");
            return;
        }

        Hs5Device hs5Device = new Hs5Device();
        hs5Device.setMac(mac);

        {
            try {
                // Layout read below: protocol string from offset 0, version characters at 32 to
                // 37, manufacturer from 38, model from 54, device name from 86, IPv4 address at
                // 118 to 121.
                IDPS idps = new IDPS();
                hs5Device.setIdps(idps);
                idps.setProtoclString(new String(ByteBufferUtil.bufferCut(data, 0, 16), "UTF-8"));
                idps.setAccessoryName("HS5");
                // Each version byte is formatted as a character, so bytes '1', '0', '2' give
                // "1.0.2".
                idps.setAccessoryFirmwareVersion(String.format("%c.%c.%c",
                        data[32], data[33],
                        data[34]));
                idps.setAccessoryHardwareVersion(String.format("%c.%c.%c",
                        data[35], data[36],
                        data[37]));
                idps.setAccessoryManufaturer(new String(ByteBufferUtil.bufferCut(data, 38, 7), "UTF-8"));
                idps.setAccessoryModelNumber(new String(ByteBufferUtil.bufferCut(data, 54, 9), "UTF-8"));
                idps.setAccessorySerialNumber(mac);
                idps.setDeviceName(new String(ByteBufferUtil.bufferCut(data, 86, 32), "UTF-8"));
                // Masking with 0xff undoes Java's signed bytes: a stored 0xC8 reads as -56, and
                // -56 & 0xff gives 200, so 10, 0, 0, 0xC8 becomes 10.0.0.200.
                String deviceIP = String.format(Locale.US, "%d.%d.%d.%d",
                        data[118] & 0xff, data[119] & 0xff,
                        data[120] & 0xff, data[121] & 0xff);
                idps.setDeviceIP(deviceIP);
                hs5Device.setIp(deviceIP);
                idps.setDeviceType("HS5");
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
            }

        }

        // WiFi devices are always typed DHS5_WIFI and reported with rssi 0, since the scanner data
        // carries no signal strength.
        DiscoveredDevice discoveredDevice = new DiscoveredDevice(DeviceType.DHS5_WIFI, hs5Device);
        devices.put(mac, discoveredDevice);
        if (listener != null) {
            listener.onDiscover(mac, DeviceType.DHS5_WIFI, 0, new HashMap<String, Object>());
        }
    }

    /**
     * Look up with the same key form used to store: the colon-free Bluetooth MAC, the raw WiFi
     * MAC, or the fixed USB key.
     */
    public DiscoveredDevice getDevice(String deviceId) {
        synchronized (deviceLock) {
            return devices.get(deviceId);
        }
    }

    /**
     * Four classic passes separated by idle states; used for BT, and for BLE_IF_SUPPORT when the
     * hardware lacks BLE.
     */
    static final DiscoveryStateMachine.DiscoveryState[] btSequence = {
            DiscoveryStateMachine.DiscoveryState.BT_DISCOVERY,
            DiscoveryStateMachine.DiscoveryState.IDLE,
            DiscoveryStateMachine.DiscoveryState.BT_DISCOVERY,
            DiscoveryStateMachine.DiscoveryState.IDLE,
            DiscoveryStateMachine.DiscoveryState.BT_DISCOVERY,
            DiscoveryStateMachine.DiscoveryState.IDLE,
            DiscoveryStateMachine.DiscoveryState.BT_DISCOVERY,
            DiscoveryStateMachine.DiscoveryState.STOP};
    /**
     * Alternates BLE and classic passes, two of each, with idle states between them.
     */
    static final DiscoveryStateMachine.DiscoveryState[] bleSequence = {
            DiscoveryStateMachine.DiscoveryState.BLE_DISCOVERY,
            DiscoveryStateMachine.DiscoveryState.IDLE,
            DiscoveryStateMachine.DiscoveryState.BT_DISCOVERY,
            DiscoveryStateMachine.DiscoveryState.IDLE,
            DiscoveryStateMachine.DiscoveryState.BLE_DISCOVERY,
            DiscoveryStateMachine.DiscoveryState.IDLE,
            DiscoveryStateMachine.DiscoveryState.BT_DISCOVERY,
            DiscoveryStateMachine.DiscoveryState.STOP};
    /**
     * A single long BLE phase; used for BLE and for BLE_IF_SUPPORT on BLE hardware.
     */
    static final DiscoveryStateMachine.DiscoveryState[] bleLongSequence = {
            DiscoveryStateMachine.DiscoveryState.BLE_DISCOVERY_LONG,
            DiscoveryStateMachine.DiscoveryState.STOP};

    /**
     * These accessors return the shared arrays themselves, which the reference comparison in
     * runStateMachine depends on.
     */
    public static DiscoveryStateMachine.DiscoveryState[] usbSequence() {
        return usbSequenceArray;
    }

    public static DiscoveryStateMachine.DiscoveryState[] bleBtSequence() {
        return bleBtSequence;
    }

    public static DiscoveryStateMachine.DiscoveryState[] btLongSequence() {
        return btLongSequence;
    }

    public static DiscoveryStateMachine.DiscoveryState[] idleBleSequence() {
        return idleBleSequenceArray;
    }

    public static DiscoveryStateMachine.DiscoveryState[] wifiIdleSequence() {
        return wifiIdleSequence;
    }

    public static DiscoveryStateMachine.DiscoveryState[] wifiBtLongSequence() {
        return wifiBtLongSequence;
    }

    public static DiscoveryStateMachine.DiscoveryState[] wifiBleSequence() {
        return wifiBleSequence;
    }

    public static DiscoveryStateMachine.DiscoveryState[] mixSequence() {
        return mixSequenceArray;
    }

    /**
     * Only a long idle, so a USB run does no scanning of its own and relies on the attach
     * receiver.
     */
    private static final DiscoveryStateMachine.DiscoveryState[] usbSequenceArray = {
            DiscoveryStateMachine.DiscoveryState.IDLE_LONG,
            DiscoveryStateMachine.DiscoveryState.STOP};

    private static final DiscoveryStateMachine.DiscoveryState[] bleBtSequence = {
            DiscoveryStateMachine.DiscoveryState.BLE_DISCOVERY,
            DiscoveryStateMachine.DiscoveryState.IDLE,
            DiscoveryStateMachine.DiscoveryState.BT_DISCOVERY,
            DiscoveryStateMachine.DiscoveryState.IDLE,
            DiscoveryStateMachine.DiscoveryState.BLE_DISCOVERY,
            DiscoveryStateMachine.DiscoveryState.IDLE,
            DiscoveryStateMachine.DiscoveryState.BT_DISCOVERY,
            DiscoveryStateMachine.DiscoveryState.STOP};

    private static final DiscoveryStateMachine.DiscoveryState[] btLongSequence = {
            DiscoveryStateMachine.DiscoveryState.BT_DISCOVERY,
            DiscoveryStateMachine.DiscoveryState.IDLE,
            DiscoveryStateMachine.DiscoveryState.BT_DISCOVERY,
            DiscoveryStateMachine.DiscoveryState.IDLE,
            DiscoveryStateMachine.DiscoveryState.BT_DISCOVERY,
            DiscoveryStateMachine.DiscoveryState.IDLE,
            DiscoveryStateMachine.DiscoveryState.BT_DISCOVERY,
            DiscoveryStateMachine.DiscoveryState.STOP};

    private static final DiscoveryStateMachine.DiscoveryState[] idleBleSequenceArray = {
            DiscoveryStateMachine.DiscoveryState.BLE_DISCOVERY_LONG,
            DiscoveryStateMachine.DiscoveryState.STOP};

    /**
     * WiFi first, then a long idle; used for WIFI and for MIX with Bluetooth off.
     */
    private static final DiscoveryStateMachine.DiscoveryState[] wifiUsbSequence = {
            DiscoveryStateMachine.DiscoveryState.WIFI_DISCOVERY,
            DiscoveryStateMachine.DiscoveryState.IDLE_LONG,
            DiscoveryStateMachine.DiscoveryState.STOP};

    private static final DiscoveryStateMachine.DiscoveryState[] wifiBleLongSequence = {
            DiscoveryStateMachine.DiscoveryState.WIFI_DISCOVERY,
            DiscoveryStateMachine.DiscoveryState.BLE_DISCOVERY_LONG,
            DiscoveryStateMachine.DiscoveryState.STOP};

    private static final DiscoveryStateMachine.DiscoveryState[] wifiBtSequence = {
            DiscoveryStateMachine.DiscoveryState.WIFI_DISCOVERY,
            DiscoveryStateMachine.DiscoveryState.BT_DISCOVERY,
            DiscoveryStateMachine.DiscoveryState.IDLE,
            DiscoveryStateMachine.DiscoveryState.BT_DISCOVERY,
            DiscoveryStateMachine.DiscoveryState.IDLE,
            DiscoveryStateMachine.DiscoveryState.BT_DISCOVERY,
            DiscoveryStateMachine.DiscoveryState.IDLE,
            DiscoveryStateMachine.DiscoveryState.BT_DISCOVERY,
            DiscoveryStateMachine.DiscoveryState.STOP};

    private static final DiscoveryStateMachine.DiscoveryState[] wifiBleBtSequence = {
            DiscoveryStateMachine.DiscoveryState.WIFI_DISCOVERY,
            DiscoveryStateMachine.DiscoveryState.BLE_DISCOVERY,
            DiscoveryStateMachine.DiscoveryState.IDLE,
            DiscoveryStateMachine.DiscoveryState.BT_DISCOVERY,
            DiscoveryStateMachine.DiscoveryState.IDLE,
            DiscoveryStateMachine.DiscoveryState.BLE_DISCOVERY,
            DiscoveryStateMachine.DiscoveryState.IDLE,
            DiscoveryStateMachine.DiscoveryState.BT_DISCOVERY,
            DiscoveryStateMachine.DiscoveryState.STOP};

    private static final DiscoveryStateMachine.DiscoveryState[] wifiIdleSequence = {
            DiscoveryStateMachine.DiscoveryState.WIFI_DISCOVERY,
            DiscoveryStateMachine.DiscoveryState.IDLE_LONG,
            DiscoveryStateMachine.DiscoveryState.STOP};

    private static final DiscoveryStateMachine.DiscoveryState[] wifiBleSequence = {
            DiscoveryStateMachine.DiscoveryState.WIFI_DISCOVERY,
            DiscoveryStateMachine.DiscoveryState.BLE_DISCOVERY_LONG,
            DiscoveryStateMachine.DiscoveryState.STOP};

    private static final DiscoveryStateMachine.DiscoveryState[] wifiBtLongSequence = {
            DiscoveryStateMachine.DiscoveryState.WIFI_DISCOVERY,
            DiscoveryStateMachine.DiscoveryState.BT_DISCOVERY,
            DiscoveryStateMachine.DiscoveryState.IDLE,
            DiscoveryStateMachine.DiscoveryState.BT_DISCOVERY,
            DiscoveryStateMachine.DiscoveryState.IDLE,
            DiscoveryStateMachine.DiscoveryState.BT_DISCOVERY,
            DiscoveryStateMachine.DiscoveryState.IDLE,
            DiscoveryStateMachine.DiscoveryState.BT_DISCOVERY,
            DiscoveryStateMachine.DiscoveryState.STOP};

    /**
     * WiFi, then two rounds of a BLE pass and a classic pass with idles between them; used for MIX
     * with Bluetooth on.
     */
    private static final DiscoveryStateMachine.DiscoveryState[] mixSequenceArray = {
            DiscoveryStateMachine.DiscoveryState.WIFI_DISCOVERY,
            DiscoveryStateMachine.DiscoveryState.BLE_DISCOVERY,
            DiscoveryStateMachine.DiscoveryState.IDLE,
            DiscoveryStateMachine.DiscoveryState.BT_DISCOVERY,
            DiscoveryStateMachine.DiscoveryState.IDLE,
            DiscoveryStateMachine.DiscoveryState.BLE_DISCOVERY,
            DiscoveryStateMachine.DiscoveryState.IDLE,
            DiscoveryStateMachine.DiscoveryState.BT_DISCOVERY,
            DiscoveryStateMachine.DiscoveryState.STOP};

    /**
     * The ECG lookup wins, and the other list is tried only when no ECG device is attached; at
     * most one USB device is recorded because both paths use the fixed key.
     */
    private void scanUsb() {
        UsbDevice usb = UsbDeviceFinder.findEcgUsbDevice(context);
        if (usb != null) {
            addUsbDevice(DeviceType.DECG3_USB, usb);
        } else {
            usb = UsbDeviceFinder.findHs5UsbDevice(context);
            if (usb != null) {
                addUsbDevice(DeviceType.DBP3M, usb);
            }
        }
    }

    /**
     * The null check under the lock lets stopDiscovery, stopAndNotify, release and
     * registerBtReceiver all call this without tracking who registered.
     */
    private void unregisterBtReceiver() {
        synchronized (btReceiverLock) {
            if (null != btReceiver) {
                context.unregisterReceiver(btReceiver);
                btReceiver = null;
            }
        }
    }

    private void unregisterUsbReceiver() {
        synchronized (usbReceiverLock) {
            if (null != usbReceiver) {
                context.unregisterReceiver(usbReceiver);
                usbReceiver = null;
            }
        }
    }

    /**
     * Separate locks, so BT and USB receiver changes never wait on each other.
     */
    private final Object usbReceiverLock = new Object();


    private final Object btReceiverLock = new Object();

    /**
     * Any earlier receiver is removed first, within the same lock (Java monitors are reentrant),
     * so each run has one live ACTION_FOUND receiver.
     */
    private void registerBtReceiver() {
        synchronized (btReceiverLock) {
            unregisterBtReceiver();
            btReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    String deviceAddress = device.getAddress();
                    String deviceName = device.getName();
                    Log.i(TAG, "onReceive ---> " + deviceName);

                    // Classic results are classified by name alone, unlike BLE results, and
                    // unknown names are dropped.
                    DeviceType type = DeviceType.fromName(deviceName);
                    if (type == DeviceType.UNNKOWN) {
                        return;
                    }


                    HashMap<String, Object> otherParams = new HashMap<>();
                    if (type == DeviceType.DHS5_BT) {
                        String deviceSerialNumber = "";
                        String deviceLongName = device.getName();
                        if (!TextUtils.isEmpty(deviceLongName)) {
                            // The text after the first "HS5" becomes the suffix: a name like
                            // HS5A1B2C3 yields A1B2C3. An empty name, or one without HS5, leaves
                            // it an empty string.
                            int index = deviceLongName.indexOf("HS5");
                            if (index != -1) {
                                deviceSerialNumber = deviceLongName.substring(index + "HS5".length());
                            } else {
                                Log.e(TAG, "HS5 not in the name of the bluetooth device.");
                            }
                        }
                        otherParams.put("scale_wifi_mac_suffix", deviceSerialNumber);
                    }

                    // When the broadcast carries no RSSI extra, Short.MIN_VALUE (-32768) is passed
                    // on.
                    int rssi = intent.getShortExtra("android.bluetooth.device.extra.RSSI", Short.MIN_VALUE);

                    addDevice(deviceAddress, type, device, rssi, otherParams);
                }
            };
            // On API levels above 33 the three-argument form with an explicit export flag is used.
            if (Build.VERSION.SDK_INT > 33) {
                context.registerReceiver(btReceiver, btFoundFilter, Context.RECEIVER_EXPORTED);
            } else {
                context.registerReceiver(btReceiver, btFoundFilter);
            }
        }
    }

    private void registerUsbReceiver() {
        synchronized (usbReceiverLock) {
            // Created once and reused across runs, unlike the BT receiver, which is rebuilt every
            // time.
            if (null == usbReceiver) {
                usbReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // The intent itself is not read; each attach triggers a fresh lookup in
                        // the same ECG-first order as scanUsb.
                        UsbDevice usb = UsbDeviceFinder.findEcgUsbDevice(DiscoveryUtil.this.context);
                        if (usb != null) {
                            addUsbDevice(DeviceType.DECG3_USB, usb);
                        } else {
                            usb = UsbDeviceFinder.findHs5UsbDevice(DiscoveryUtil.this.context);
                            if (usb != null) {
                                addUsbDevice(DeviceType.DBP3M, usb);
                            }
                        }
                    }
                };
                if (Build.VERSION.SDK_INT > 33) {
                    context.registerReceiver(usbReceiver, usbAttachFilter, Context.RECEIVER_EXPORTED);
                } else {
                    context.registerReceiver(usbReceiver, usbAttachFilter);
                }
            }
        }
    }
}
