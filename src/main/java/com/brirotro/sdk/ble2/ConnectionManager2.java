package com.brirotro.sdk.ble2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.garmelix.terminalio.TIOServiceConnection;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The serial-over-BLE peripheral manager: binds TIOService for the links, scans for peripherals, keeps the ones found (their
 * addresses also in the app file TIOKnownPeripheralAddresses, so they are known after a restart)
 * and tells the scan listener about each one, onConnected for a new peripheral and onDisconnected
 * for one seen again.
 */
public final class ConnectionManager2 implements ScanResultHandler {

    public static final String KNOWN_PERIPHERALS_FILE = "TIOKnownPeripheralAddresses";

    private static ConnectionManager2 instance;
    private static boolean logging;

    private final Context context;
    private final List<BleDevice2> peripherals = new ArrayList<>();
    private LeScanner scanner;

    private final TIOServiceConnection terminal;

    private ConnectionManager2(Context context) {
        this.context = context;
        this.terminal = new TIOServiceConnection(context);
        terminal.bind();
    }

    public static synchronized void initialize(Context context) {
        if (instance == null) {
            instance = new ConnectionManager2(context.getApplicationContext());
        }
    }

    public static synchronized ConnectionManager2 getInstance() {
        return instance;
    }

    public static boolean isLogging() {
        return logging;
    }

    public synchronized List<BleDevice2> getPeripherals() {
        return new ArrayList<>(peripherals);
    }

    public synchronized void startScan(ConnectionStateListener listener) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            stopScan();
            scanner = new LeScanner(adapter, this);
            scanner.startScan(listener, context);
        }
    }

    public synchronized void stopScan() {
        if (scanner != null) {
            scanner.stopScan();
        }
    }

    @Override
    public void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord, ConnectionStateListener current) {
        BleDevice2 known = find(device.getAddress());
        if (known != null) {
            if (current != null) current.onDisconnected(known);
            return;
        }
        BleDevice2 found = new BleDeviceImpl(device, context, new DiscoveredDevice(device.getName(), rssi));
        synchronized (this) {
            peripherals.add(found);
        }
        savePeripherals();
        if (current != null) current.onConnected(found);
    }

    /** Reads the peripherals found earlier from the app file, in the order they were found. */
    public synchronized void loadPeripherals() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) return;
        try (FileInputStream in = context.openFileInput(KNOWN_PERIPHERALS_FILE)) {
            byte[] bytes = new byte[in.available()];
            int read = in.read(bytes);
            for (String address : new String(bytes, 0, Math.max(read, 0), StandardCharsets.US_ASCII).split("\n")) {
                if (BluetoothAdapter.checkBluetoothAddress(address) && find(address) == null) {
                    peripherals.add(new BleDeviceImpl(adapter.getRemoteDevice(address), context, new DiscoveredDevice("", 0)));
                }
            }
        } catch (IOException e) {
            // No peripheral was saved yet.
        }
    }

    public synchronized void clearPeripherals() {
        peripherals.clear();
    }

    /** Opens a serial link to the device through the bound TIOService. */
    public Connection connect(BleDeviceImpl device, ConnectionCallback callback) throws IOException {
        return new TIOConnection(device, callback, terminal);
    }

    private synchronized BleDevice2 find(String address) {
        for (BleDevice2 p : peripherals) {
            if (p.getAddress().equals(address)) return p;
        }
        return null;
    }

    private synchronized void savePeripherals() {
        StringBuilder text = new StringBuilder();
        for (BleDevice2 p : peripherals) text.append(p.getAddress()).append('\n');
        try (FileOutputStream out = context.openFileOutput(KNOWN_PERIPHERALS_FILE, Context.MODE_PRIVATE)) {
            out.write(text.toString().getBytes(StandardCharsets.US_ASCII));
        } catch (IOException e) {
            // The peripherals stay known until the app stops.
        }
    }
}
