/*
 * Keeps one Link per device MAC from connect until close, and drives each through a fixed GATT
 * sequence: connect, discover services, pick a write characteristic, then enable notifications one
 * descriptor at a time until the last write completes and the ConnectionListener hears onReady.
 * Incoming values are routed first by characteristic UUID through continueNotify, which all
 * devices share, and otherwise to the framed protocol registered for that MAC. Any disconnection,
 * requested or reported, ends in close, which drops the Link and calls onClosed at most once.
 * Scanning has its own state: one ScanCallback at a time, with an optional timeout posted to the
 * main looper.
 */
package com.ellelor.communication.base.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.SparseArray;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.protocol.BaseCommProtocol;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The iHealth devices' BLE link: scans for discovery, connects a device over GATT, writes its
 * commands to the characteristic that takes writes and hands its notifications to the protocol
 * that the device's instruction set registered.
 */
@SuppressLint("MissingPermission")
public class AndroidBle implements BleComm, BaseComm {

    private static final String TAG = "AndroidBle";
    /**
     * The standard Client Characteristic Configuration descriptor of the Bluetooth specification;
     * writing it turns a characteristic's notifications or indications on.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Told when a connected device is ready for commands, or when a connection ends. */
    public interface ConnectionListener {
        /**
         * Called once a link's last notification descriptor write has completed; sendData works
         * from then on.
         */
        void onReady(String mac);

        /**
         * wasReady is false when connect refused the MAC at once or the link ended before onReady.
         */
        void onClosed(String mac, boolean wasReady);
    }

    private final Context context;
    /**
     * Copy-on-write, so the scan callbacks iterate over a snapshot and an add or remove during a
     * report does not disturb the loop.
     */
    private final List<BtleCallback> callbacks = new CopyOnWriteArrayList<>();
    /**
     * Keyed by the colon-free MAC given to connect; an entry exists from connect until close, so
     * it also marks a connection still in progress.
     */
    private final Map<String, Link> links = new ConcurrentHashMap<>();
    /**
     * Keyed by characteristic UUID string, not by MAC, so one registration covers that
     * characteristic on every device, and it is checked before the per-device protocols.
     */
    private final Map<String, BaseCommProtocol> continueNotify = new ConcurrentHashMap<>();
    private final Map<String, BaseCommProtocol> protocols = new ConcurrentHashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Non-null exactly while a scan runs; scan uses it both to stop that scan and to ignore a
     * second start.
     */
    private ScanCallback scanCallback;
    /**
     * Kept as a single instance so removeCallbacks can cancel a pending timeout.
     */
    private final Runnable scanTimeout = () -> scan(false, 0);

    private static final class Link {
        final BleDevice device;
        final ConnectionListener listener;
        /**
         * Characteristics still waiting for their descriptor write, consumed from the front by
         * enableNext.
         */
        final List<BluetoothGattCharacteristic> toEnable = new ArrayList<>();
        /**
         * The first characteristic found that accepts writes; sendData writes every framed command
         * here.
         */
        BluetoothGattCharacteristic write;

        Link(BluetoothGatt gatt, ConnectionListener listener) {
            device = new BleDevice(gatt);
            device.setStatus(BleDevice.Status.Connecting);
            this.listener = listener;
        }
    }

    public AndroidBle(Context context) {
        this.context = context;
    }

    public void addCallback(BtleCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(BtleCallback callback) {
        callbacks.remove(callback);
    }

    private BluetoothLeScanner scanner() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Null both when the phone has no Bluetooth adapter and when it is switched off, and both
        // cases count as "Bluetooth is off" below.
        return adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
    }

    /** Starts (or stops) a scan; with a timeoutMs above 0 the scan ends by itself then. */
    @Override
    public synchronized void scan(boolean start, long timeoutMs) {
        BluetoothLeScanner scanner = scanner();
        if (!start) {
            // The timeout is cancelled first so one left pending cannot fire after a manual stop;
            // stopping when no scan runs only clears state.
            handler.removeCallbacks(scanTimeout);
            if (scanCallback != null && scanner != null) {
                scanner.stopScan(scanCallback);
            }
            scanCallback = null;
            return;
        }
        if (scanner == null) {
            for (BtleCallback callback : callbacks) {
                callback.onScanError("Bluetooth is off", 0);
            }
            return;
        }
        // A start while already scanning returns here, so its timeout is ignored and the earlier
        // one, if any, still applies.
        if (scanCallback != null) {
            return;
        }
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                reportScanResult(result.getDevice(), result.getRssi(), result.getScanRecord());
            }

            @Override
            public void onScanFailed(int errorCode) {
                for (BtleCallback callback : callbacks) {
                    callback.onScanError("scan failed", errorCode);
                }
            }
        };
        scanner.startScan(scanCallback);
        // For example scan(true, 10000) posts scanTimeout, which calls scan(false, 0) on the main
        // thread ten seconds later.
        if (timeoutMs > 0) {
            handler.postDelayed(scanTimeout, timeoutMs);
        }
    }

    private void reportScanResult(BluetoothDevice device, int rssi, android.bluetooth.le.ScanRecord record) {
        StringBuilder uuids = new StringBuilder();
        Map<String, Object> other = new HashMap<>();
        if (record != null) {
            if (record.getServiceUuids() != null) {
                for (ParcelUuid uuid : record.getServiceUuids()) {
                    // Service UUIDs are joined by single spaces, e.g. two advertised UUIDs give
                    // "uuid1 uuid2" and none give an empty string.
                    uuids.append(uuids.length() == 0 ? "" : " ").append(uuid);
                }
            }
            SparseArray<byte[]> manufacturer = record.getManufacturerSpecificData();
            if (manufacturer != null && manufacturer.size() > 0) {
                // Only the first manufacturer entry is passed on, as hex of its bytes; the company
                // id that SparseArray uses as key is dropped.
                other.put("manufactorData", ByteBufferUtil.Bytes2HexString(manufacturer.valueAt(0)));
            }
        }
        for (BtleCallback callback : callbacks) {
            callback.onScanResult(device, rssi, uuids.toString(), other);
        }
    }

    /** Connects the device (MAC without colons). */
    public void connect(String mac, ConnectionListener listener) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A refused connect reports onClosed synchronously, before any Link exists, so the caller
        // hears of it even though no GATT callback will follow.
        if (adapter == null || links.containsKey(mac)) {
            listener.onClosed(mac, false);
            return;
        }
        BluetoothDevice device = adapter.getRemoteDevice(toAddress(mac));
        BluetoothGatt gatt = device.connectGatt(context, false, new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                // A connected state with a failed status matches neither branch and is ignored
                // here.
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    close(mac);
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                Link link = links.get(mac);
                // The link may have been closed meanwhile; a failed discovery or a device with
                // nothing to write to or enable is disconnected.
                if (link == null || status != BluetoothGatt.GATT_SUCCESS || !openCharacteristics(gatt, link)) {
                    disconnect(mac);
                }
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                Link link = links.get(mac);
                // The write status is not checked: each completion starts the next descriptor, and
                // only when none is left does the link become Connected, with the status test
                // keeping onReady to one call.
                if (link != null && !enableNext(gatt, link) && link.device.getStatus() != BleDevice.Status.Connected) {
                    link.device.setStatus(BleDevice.Status.Connected);
                    link.listener.onReady(mac);
                }
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                // Read results are routed only by UUID, so a read of a characteristic with no
                // continueNotify protocol is dropped.
                BaseCommProtocol protocol = continueNotify.get(characteristic.getUuid().toString());
                if (protocol != null && status == BluetoothGatt.GATT_SUCCESS) {
                    protocol.unPackageDataUuid(characteristic.getUuid().toString(), characteristic.getValue());
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                BaseCommProtocol protocol = continueNotify.get(characteristic.getUuid().toString());
                // Returning here keeps a UUID-routed value from also reaching the device's framed
                // protocol.
                if (protocol != null) {
                    protocol.unPackageDataUuid(characteristic.getUuid().toString(), characteristic.getValue());
                    return;
                }
                BaseCommProtocol framed = protocols.get(mac);
                if (framed != null) {
                    framed.unPackageData(characteristic.getValue());
                }
            }
        }, BluetoothDevice.TRANSPORT_LE);
        // The Link is stored after connectGatt returns; the GATT callbacks find it again through
        // mac.
        links.put(mac, new Link(gatt, listener));
    }

    /** Picks the characteristic to write commands to and turns on every notification. */
    private boolean openCharacteristics(BluetoothGatt gatt, Link link) {
        for (BluetoothGattService service : gatt.getServices()) {
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                int properties = characteristic.getProperties();
                // A characteristic can be chosen for writing and also queued for notifications
                // when it has both properties.
                if (link.write == null && (properties & (BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                    link.write = characteristic;
                }
                if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY
                        | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
                    link.toEnable.add(characteristic);
                }
            }
        }
        // False, and so a disconnect, when the device has no writable characteristic or no
        // notification could be started, because enableNext then returns false.
        return link.write != null && enableNext(gatt, link);
    }

    /** Turns on the next notification (or indication); false when none is left. */
    private boolean enableNext(BluetoothGatt gatt, Link link) {
        // Android's BluetoothGatt runs one operation at a time, so this starts one descriptor
        // write and returns; characteristics without the descriptor, or whose write is refused,
        // are skipped, and the rest continue from onDescriptorWrite.
        while (!link.toEnable.isEmpty()) {
            BluetoothGattCharacteristic characteristic = link.toEnable.remove(0);
            BluetoothGattDescriptor config = characteristic.getDescriptor(CLIENT_CONFIG);
            if (config != null && gatt.setCharacteristicNotification(characteristic, true)) {
                // Indication is chosen only when notify is absent; a characteristic offering both
                // gets notifications.
                boolean indicate = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0;
                config.setValue(indicate ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                        : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                if (gatt.writeDescriptor(config)) {
                    return true;
                }
            }
        }
        return false;
    }

    private BluetoothGattCharacteristic find(Link link, String uuid) {
        // Searches every service and returns the first match, or null when no service has that
        // UUID.
        for (BluetoothGattService service : link.device.getGatt().getServices()) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(uuid));
            if (characteristic != null) {
                return characteristic;
            }
        }
        return null;
    }

    @Override
    public void readData(String mac, String uuid) {
        Link link = links.get(mac);
        // Nothing happens when the MAC has no link or the UUID is not found; the value of a
        // started read arrives in onCharacteristicRead.
        BluetoothGattCharacteristic characteristic = link == null ? null : find(link, uuid);
        if (characteristic != null) {
            link.device.getGatt().readCharacteristic(characteristic);
        }
    }

    @Override
    public void writeData(String mac, String uuid, byte[] data) {
        Link link = links.get(mac);
        BluetoothGattCharacteristic characteristic = link == null ? null : find(link, uuid);
        if (characteristic != null) {
            characteristic.setValue(data);
            link.device.getGatt().writeCharacteristic(characteristic);
        }
    }

    private void close(String mac) {
        // Removing first makes a second close for the same MAC a no-op, which happens when
        // disconnect is followed by the STATE_DISCONNECTED callback.
        Link link = links.remove(mac);
        if (link != null) {
            // Read before the status is overwritten below, since it tells the listener whether
            // onReady had been called.
            boolean wasReady = link.device.getStatus() == BleDevice.Status.Connected;
            link.device.setStatus(BleDevice.Status.Disconnected);
            link.device.getGatt().close();
            link.listener.onClosed(mac, wasReady);
        }
    }

    @Override
    public void sendData(String mac, byte[] data) {
        Link link = links.get(mac);
        // link.write is set only after service discovery, so data sent before then is logged and
        // dropped.
        if (link == null || link.write == null) {
            Log.w(TAG, "no connected device " + mac);
            return;
        }
        link.write.setValue(data);
        link.device.getGatt().writeCharacteristic(link.write);
    }

    @Override
    public void disconnect(String mac) {
        Link link = links.get(mac);
        if (link != null) {
            link.device.getGatt().disconnect();
            // close runs at once rather than waiting for the disconnected callback, so the
            // listener hears onClosed immediately.
            close(mac);
        }
    }

    @Override
    public void disconnect() {
        // Iterates over a copy because disconnect removes entries from links.
        for (String mac : new ArrayList<>(links.keySet())) {
            disconnect(mac);
        }
    }

    @Override
    public void addProtocol(String mac, BaseCommProtocol protocol) {
        // A null protocol removes the MAC's entry, which is how BleCommProtocol.destroy detaches
        // itself.
        if (protocol == null) {
            protocols.remove(mac);
        } else {
            protocols.put(mac, protocol);
        }
    }

    @Override
    public void addCommContinueNotify(String uuid, BaseCommProtocol protocol) {
        // Replaces any protocol earlier registered for the same UUID; entries are never removed
        // here.
        continueNotify.put(uuid, protocol);
    }

    private static String toAddress(String mac) {
        // Expects an even-length MAC, e.g. "a1b2c3d4e5f6" becomes "A1:B2:C3:D4:E5:F6"; an odd
        // length makes the last append run past the end and throw.
        StringBuilder address = new StringBuilder();
        for (int i = 0; i < mac.length(); i += 2) {
            address.append(i == 0 ? "" : ":").append(mac, i, i + 2);
        }
        return address.toString().toUpperCase();
    }
}
