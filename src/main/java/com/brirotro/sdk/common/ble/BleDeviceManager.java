/*
 * Routes an app's Bluetooth LE work to one BleConnectMaster per device address, while scans go to
 * a shared BleScanManager. The masters live in a concurrent map and each is created the first time
 * its address is used. init must run first: it stores the application context, obtains the
 * scanner, registers the system receivers and subscribes the instance to the event bus. Events
 * from that bus fan out to per-address characteristic listeners and to the Bluetooth state
 * listeners. destroy and removeConnection tear masters down, whereas onDisconnected only forgets
 * one.
 */
package com.brirotro.sdk.common.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import no.nordicsemi.android.support.v18.scanner.ScanResult;
import com.brirotro.sdk.common.ble.connect.BleConnectListener;
import com.brirotro.sdk.common.ble.connect.BleConnectMaster;
import com.brirotro.sdk.common.ble.connect.BleConnectOptions;
import com.brirotro.sdk.common.ble.connect.receiver.BluetoothStateReceiver;
import com.brirotro.sdk.common.ble.connect.receiver.BondStateReceiver;
import com.brirotro.sdk.common.ble.connect.request.CharacterRead;
import com.brirotro.sdk.common.ble.connect.request.CharacterWrite;
import com.brirotro.sdk.common.ble.connect.request.CharacterWriteReliable;
import com.brirotro.sdk.common.ble.connect.request.ConnectionPriorityRequest;
import com.brirotro.sdk.common.ble.connect.request.DescriptorRead;
import com.brirotro.sdk.common.ble.connect.request.DescriptorWrite;
import com.brirotro.sdk.common.ble.connect.request.IndicateRequest;
import com.brirotro.sdk.common.ble.connect.request.MtuRequest;
import com.brirotro.sdk.common.ble.connect.request.NotifyRequest;
import com.brirotro.sdk.common.ble.connect.request.ReadPhyRequest;
import com.brirotro.sdk.common.ble.connect.request.ReadRemoteRssi;
import com.brirotro.sdk.common.ble.connect.request.RefreshCache;
import com.brirotro.sdk.common.ble.scan.BleScanListener;
import com.brirotro.sdk.common.ble.scan.BleScanManager;
import com.brirotro.sdk.common.ble.scan.ScanOptions;
import com.brirotro.sdk.common.ble.connect.event.BluetoothStateEvent;
import com.brirotro.sdk.common.ble.connect.event.CharacteristicChangedEvent;
import com.brirotro.sdk.common.ble.listener.BluetoothStateListener;
import com.brirotro.sdk.common.utils.EventBusHelper;

import org.greenrobot.eventbus.Subscribe;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 类功能：
 * 设备与手机连接时的管理类
 */

public class BleDeviceManager implements com.brirotro.sdk.common.ble.BleManagerInterface {
    private static final String TAG = "BleDeviceManager";

    /**
     * volatile so that the double-checked locking in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile BleDeviceManager INSTANCE;
    private Context mContext;

    /**
     * Runs the same check as getBleState, but with the context given instead of the one stored by
     * init.
     */
    @Deprecated
    public static int checkBleRuntime(Context context) {
        return BleRuntimeChecker.checkBleRuntime(context);
    }

    /**
     * Set by init. Scan methods throw NullPointerException if init has not run.
     */
    private com.brirotro.sdk.common.ble.scan.BleScanManager mScanManager;

    @Override
    public void disconnect(String address) {
        // The lookup creates a master for an address never seen before, so that new master is the
        // one asked to disconnect.
        BleConnectMaster master = getBleConnectMaster(address);
        master.disconnect();
    }

    @Override
    public void disconnect(String address, com.brirotro.sdk.common.ble.connect.BleConnectListener clientCallback) {
        BleConnectMaster master = getBleConnectMaster(address);
        master.disconnect(clientCallback);
    }

    /**
     * synchronized makes the get-then-put atomic, so two threads asking for a new address share
     * one master. An unknown address gets a stored master even from queries such as isConnected or
     * getConnectStatus.
     */
    private synchronized BleConnectMaster getBleConnectMaster(String address) {
        BleConnectMaster master = mBleDeviceMasterMap.get(address);
        if (master == null) {
            master = new BleConnectMaster(mContext, address);
            mBleDeviceMasterMap.put(address, master);
        }
        return master;
    }

    @Override
    public void closeIndicate(String address, UUID service, UUID character, IndicateRequest.IndicateListener response, boolean loggable) {
        BleConnectMaster master = getBleConnectMaster(address);
        master.closeIndicate(response, service, character, loggable);
    }

    @Override
    public void closeNotify(String address, UUID service, UUID character, NotifyRequest.NotifyChangeListener response, boolean loggable) {
        BleConnectMaster master = getBleConnectMaster(address);
        master.unnotify(service, character, response, loggable);
    }

    @Override
    public void connect(String address, BleConnectOptions options, BleConnectListener callback) {
        BleConnectMaster master = getBleConnectMaster(address);
        master.connect(options, callback);
    }

    @Override
    public void destroy() {
        // Adapter-state updates stop first, then the scanner, then each master.
        unregisterBluetoothReceiver();

        mScanManager.destroy();

        // The key-set iterator of ConcurrentHashMap supports remove and never throws on concurrent
        // change. Each master is destroyed and dropped in one pass, though one added during the
        // loop may be missed.
        for (Iterator<String> iterator = mBleDeviceMasterMap.keySet().iterator(); iterator.hasNext(); ) {
            String address = iterator.next();

            BleConnectMaster master = mBleDeviceMasterMap.get(address);
            // The null check covers an entry another thread removed between next() and get().
            if (master != null) master.onDestroy();

            iterator.remove();
        }
    }

    @Override
    public void disableBle() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Does nothing without an adapter or when Bluetooth is already off; enableBle mirrors
        // this.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.disable();
        }
    }

    @Override
    public void disconnectAll() {
        // Each master in the map is disconnected but stays stored, so later calls for those
        // addresses reuse it.
        Set<Map.Entry<String, BleConnectMaster>> entrySet = mBleDeviceMasterMap.entrySet();
        for (Map.Entry<String, BleConnectMaster> entry : entrySet) {
            BleConnectMaster master = entry.getValue();
            master.disconnect();
        }
    }

    @Override
    public void disconnectQuietly(String address) {
        getBleConnectMaster(address).disconnectQuietly();
    }

    @Override
    public void enableBle() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
        }
    }

    @Override
    public void forceCloseGatt(String address) {
        getBleConnectMaster(address).forceCloseGatt();
    }

    public BluetoothDevice getBluetoothDevice(String address) {
        return getBleConnectMaster(address).getBluetoothDevice();
    }

    public BluetoothGatt getBluetoothGatt(String address) {
        return getBleConnectMaster(address).getBluetoothGatt();
    }

    public int getConnectStatus(String address) {
        return getBleConnectMaster(address).getConnectStatus();
    }

    public ScanResult getScanResult(String address) {
        // Comes from the scanner's results, not from a master, so it needs no connection.
        return mScanManager.getScanResult(address);
    }

    public static BleDeviceManager getInstance() {
        // The outer test skips the lock once the instance exists; the inner one stops two threads
        // that both saw null from each making one.
        if (INSTANCE == null) {
            synchronized (BleDeviceManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new BleDeviceManager();
                }
            }
        }
        return INSTANCE;
    }

    public void init(Context context) {
        // The application context is kept because this process-wide singleton would otherwise hold
        // whatever context init was given.
        mContext = context.getApplicationContext();

        mScanManager = com.brirotro.sdk.common.ble.scan.BleScanManager.getInstance(context);

        registerReceiver();
        EventBusHelper.register(this);
    }

    /**
     * Told of every value that one device notifies or indicates.
     */
    public interface CharacteristicListener {
        void onCharacteristicChanged(CharacteristicChangedEvent event);
    }

    /**
     * Both the map and the lists are concurrent, so dispatch can iterate while listeners are added
     * from other threads.
     */
    private final Map<String, CopyOnWriteArrayList<CharacteristicListener>> characteristicListeners = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList<BluetoothStateListener> stateListeners = new CopyOnWriteArrayList<>();

    public void addCharacteristicListener(String address, CharacteristicListener listener) {
        // computeIfAbsent makes the list for a new address atomically, and addIfAbsent ignores a
        // listener already present. Adding the same listener twice still yields one callback per
        // event.
        characteristicListeners.computeIfAbsent(address, key -> new CopyOnWriteArrayList<>()).addIfAbsent(listener);
    }

    /** Hands each notified value, as the masters post it, to the listeners of its device. */
    @Subscribe
    public void onCharacteristicChanged(CharacteristicChangedEvent event) {
        // Events for an address with no registered listeners are dropped.
        CopyOnWriteArrayList<CharacteristicListener> listeners = characteristicListeners.get(event.device.getAddress());
        if (listeners != null) {
            // CopyOnWriteArrayList iterates a snapshot, so a listener may add listeners during its
            // callback without ConcurrentModificationException.
            for (CharacteristicListener listener : listeners) {
                listener.onCharacteristicChanged(event);
            }
        }
    }

    public void addStateListener(BluetoothStateListener listener) {
        stateListeners.addIfAbsent(listener);
    }

    public void removeStateListener(BluetoothStateListener listener) {
        stateListeners.remove(listener);
    }

    @Subscribe
    public void onBluetoothStateEvent(BluetoothStateEvent event) {
        // Each registered listener gets the new adapter state in the order it was added;
        // addIfAbsent keeps duplicates out.
        for (BluetoothStateListener listener : stateListeners) {
            listener.onStateChanged(event.state);
        }
    }

    /** The runtime check's result: 0 when Bluetooth LE can be used, else BleRuntimeChecker's bits. */
    public int getBleState() {
        // Example: with BLE supported, permissions granted and the adapter off, this returns 16
        // (BLUETOOTH_NOT_ENABLED).
        return BleRuntimeChecker.checkBleRuntime(mContext);
    }

    /** Cancels the device's running request and drops the queued ones. */
    public void cancelRequests(String address) {
        getBleConnectMaster(address).clearAllRequest();
    }

    /** Closes the device's connection and forgets its master and listeners. */
    public void removeConnection(String address) {
        // Unlike onDisconnected, this also calls onDestroy and drops the address's characteristic
        // listeners. The next call for the address starts a fresh master.
        BleConnectMaster master = mBleDeviceMasterMap.remove(address);
        if (master != null) {
            master.onDestroy();
        }
        characteristicListeners.remove(address);
    }

    /** Adds a listener of the device's connection events to the one that connect() sets. */
    public void addConnectListener(String address, BleConnectListener listener) {
        getBleConnectMaster(address).addConnectListener(listener);
    }

    @Override
    public boolean isConnected(String address) {
        return getBleConnectMaster(address).isDeviceConnected(address);
    }

    @Override
    public boolean isConnecting(String address) {
        return getBleConnectMaster(address).isConnecting();
    }

    @Override
    public boolean isDisconnecting(String address) {
        return isConnecting(address);
    }

    public void onDisconnected(String address) {
        // Only the map entry goes: onDestroy is not called and the address's characteristic
        // listeners stay registered.
        mBleDeviceMasterMap.remove(address);
    }

    @Override
    public void openIndicate(String address, UUID service, UUID character, IndicateRequest.IndicateListener response, boolean loggable) {
        BleConnectMaster master = getBleConnectMaster(address);
        master.openIndicate(response, service, character, loggable);
    }

    @Override
    public void openNotify(String address, UUID service, UUID character, NotifyRequest.NotifyChangeListener response, boolean loggable) {
        BleConnectMaster master = getBleConnectMaster(address);
        master.notify(service, character, response, loggable);
    }

    @Override
    public void readCharacter(String address, UUID service, UUID character, CharacterRead.CharacterReadListener response, boolean loggable) {
        BleConnectMaster master = getBleConnectMaster(address);
        master.readCharacteristic(service, character, response, loggable);
    }

    @Override
    public void readDescriptor(String address, UUID service, UUID character, UUID descriptor, DescriptorRead.DescriptorReadListener response, boolean loggable) {
        BleConnectMaster master = getBleConnectMaster(address);
        master.readDescriptor(service, character, descriptor, response, loggable);
    }

    @Override
    public void readPhy(String address, ReadPhyRequest.PhyListener response, boolean loggable) {
        BleConnectMaster master = getBleConnectMaster(address);
        master.readPhy(response, loggable);
    }

    @Override
    public void readRemoteRssi(String address, ReadRemoteRssi.ReadRssiListener response, boolean loggable) {
        BleConnectMaster master = getBleConnectMaster(address);
        master.readRemoteRssi(response, loggable);
    }

    @Override
    public void refreshDeviceCache(String address, RefreshCache.RefreshCacheListener listener, boolean loggable) {
        BleConnectMaster master = getBleConnectMaster(address);
        master.refreshDeviceCache(listener);
    }

    // 注册广播
    private BroadcastReceiver mBondStateReceiver = new BondStateReceiver();
    /**
     * Both receivers are built with the manager but registered only in init, once mContext exists.
     */
    private BluetoothStateReceiver mBluetoothStateReceiver = new BluetoothStateReceiver();

    private void registerReceiver() {
        //蓝牙开闭状态
        mContext.registerReceiver(mBluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        //配对状态
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // Priority 1000 places this receiver ahead of lower-priority receivers of these
        // broadcasts.
        filter.setPriority(1000);
        mContext.registerReceiver(mBondStateReceiver, filter);
    }

    @Override
    public void requestConnectionPriority(String address, int connectPriority, ConnectionPriorityRequest.ConnectionPriorityListener listener, boolean loggable) {
        BleConnectMaster master = getBleConnectMaster(address);
        master.requestConnectionPriority(connectPriority, listener, loggable);
    }

    @Override
    public void requestMtu(String address, int mtu, MtuRequest.MtuListener response, boolean loggable) {
        BleConnectMaster master = getBleConnectMaster(address);
        master.requestMtu(mtu, response, loggable);
    }

    public void setContext(Context context) {
        // Only the context is replaced; the scanner and the receivers registered in init are left
        // as they are.
        mContext = context.getApplicationContext();
    }

    @Override
    public void startScan(ScanOptions scanOptions, BleScanListener callback) {
        mScanManager.startScan(scanOptions, callback);
    }

    @Override
    public void stopScan(BleScanListener callback) {
        mScanManager.stopScanning(callback);
    }

    public void unregisterAllReceiver() {
        // Android throws for a receiver that is not registered; the exception is ignored, and a
        // throw on the first call skips the second.
        try {
            mContext.unregisterReceiver(mBluetoothStateReceiver);
            mContext.unregisterReceiver(mBondStateReceiver);
        } catch (Exception ignored) {
        }
    }

    public void unregisterBluetoothReceiver() {
        // Only the adapter-state receiver is released, through its own unregister; the bond
        // receiver stays registered.
        mBluetoothStateReceiver.unregister();
    }

    @Override
    public void writeCharacter(String address, UUID service, UUID character, byte[] value, CharacterWrite.CharacterWriteListener response, boolean loggable) {
        BleConnectMaster master = getBleConnectMaster(address);
        master.writeCharacteristic(service, character, value, response, loggable);
    }

    @Override
    public void writeCharacterNoRsp(String address, UUID service, UUID character, byte[] value, CharacterWrite.CharacterWriteListener response, boolean loggable) {
    }

    @Override
    public void writeCharacterReliable(String address, UUID service, UUID character, byte[] value, CharacterWriteReliable.CharacterWriteReliableListener callback, boolean loggable) {
        BleConnectMaster master = getBleConnectMaster(address);
        master.writeCharacteristicReliable(service, character, value, callback, loggable);
    }

    @Override
    public void writeDescriptor(String address, UUID service, UUID character, UUID descriptor, byte[] value, DescriptorWrite.DescriptorWriteListener response, boolean loggable) {
        BleConnectMaster master = getBleConnectMaster(address);
        master.writeDescriptor(service, character, descriptor, value, response, loggable);
    }

    /**
     * Built in the private constructor, before init runs, so masters can be looked up as soon as
     * getInstance returns.
     */
    private ConcurrentHashMap<String, BleConnectMaster> mBleDeviceMasterMap;

    private BleDeviceManager() {
        mBleDeviceMasterMap = new ConcurrentHashMap<>();
    }
}
