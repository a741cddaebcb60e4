/*
 * Runs Bluetooth LE scans through a lazily created shared instance, collecting discovered bands in
 * a map keyed by address and reporting each new band, and the end of each scan, through
 * ScanCallbacks. startScanDevices arms a main-looper timeout that ends in finishScan, starts the
 * adapter's LE scan, and queues a clear of the map and then a merge of devices that already have
 * system GATT connections. Each advertisement is handed to one single-thread executor, so all map
 * updates run in submission order on that thread. Records for which
 * DfuServiceParser.containsDfuService is true go to processAdvertisement; the rest go to
 * processFilteredAdvertisement, which applies either a DFU-service check or the name filters,
 * depending on the mode chosen at start. The scanning flag rejects a new start until finishScan
 * clears it.
 */
package com.brirotro.sdk.connect;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.brirotro.sdk.ble3.AdvertisementParser;
import com.brirotro.sdk.ble3.DfuServiceParser;
import com.brirotro.sdk.callback4.ScanCallbacks;
import com.brirotro.sdk.database.DeviceManager;
import com.brirotro.sdk.log3.LogTool;
import com.brirotro.sdk.constant.LogTag;
import com.brirotro.sdk.timeout.AppExecutor;
import com.brirotro.sdk.common.utils.ListUtils;
import com.brirotro.sdk.device.BleBand;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ScanManager {

  /**
   * Used when a negative timeout is passed and by setEnabled(true).
   */
  public static final long DEFAULT_SCAN_DURATION_MS = 15000;

  /**
   * System bluetooth service *
   */
  public BluetoothManager bluetoothManager;

  /**
   * System bluetooth adapter *
   */
  public BluetoothAdapter bluetoothAdapter;

  /**
   * Bound to the main looper, so stopScanTask and its finishScan call run on the main thread.
   */
  public Handler handler;

  /**
   * Set just before the LE scan starts and cleared only in finishScan; stopScanDevices does
   * nothing while it is false.
   */
  public boolean scanning = false;

  /**
   * Overwritten on every accepted start; true makes processFilteredAdvertisement use the
   * DFU-service match instead of the name filters.
   */
  public boolean scanDataFilter = false;

  public static ScanManager instance;

  public ExecutorService executor;

  /**
   * Keyed by device address; an existing entry suppresses any further notification for that
   * address, and the map is read and written only inside executor tasks.
   */
  public Map<String, BleBand> devices = new HashMap<>();

  /**
   * Copy-on-write, so the executor thread can iterate it while filters are added or removed from
   * other threads; an empty list accepts every name.
   */
  public CopyOnWriteArrayList<String> nameFilters = new CopyOnWriteArrayList<>();

  public ScanManager() {
    initBluetooth();
  }

  /**
   * Creates the instance on the first call that finds the field null and returns the stored one
   * afterwards.
   */
  public static ScanManager getInstance() {
    if (instance == null) {
      instance = new ScanManager();
    }
    return instance;
  }

  /**
   * Null and already-present names are ignored, so each filter appears at most once.
   */
  public void addNameFilterIfAbsent(String name) {
    {
      if (name != null && !nameFilters.contains(name)) {
        nameFilters.add(name);
      }
    }
  }

  public void addNameFilter(String name) {
    if (name != null && !nameFilters.contains(name)) {
      nameFilters.add(name);
    }
  }

  /**
   * Null or absent names leave the list unchanged.
   */
  public void removeNameFilter(String name) {
    if (name != null && !nameFilters.isEmpty()) {
      nameFilters.remove(name);
    }
  }

  public void clearNameFilters() {
    // Iterates a snapshot of the copy-on-write list, so removing entries inside the loop does not
    // disturb the iteration.
    for (String name : nameFilters) {
      nameFilters.remove(name);
    }
  }

  public void startScan(long timeoutMillis) {
    startScanDevices(false, timeoutMillis);
  }

  public void startScanWithFilter(long timeoutMillis) {
    startScanDevices(true, timeoutMillis);
  }

  public final void startScanDevices(boolean useScanDataFilter, long timeoutInMs) {
    LogTool.logPrint(LogTag.TAG, "[ScanManager] startScanDevices()");
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    // With Bluetooth off, finished is reported at once so listeners are not left waiting, and
    // scanning stays false.
    if (!adapter.isEnabled()) {
      LogTool.logError(LogTag.TAG,
          "[ScanManager] bluetooth switch is closed, can not scan device.");
      ScanCallbacks.notifyScanFinished();
      return;
    }
    if (scanning) {
      // A second start while scanning is dropped without any callback.
      LogTool.logError(LogTag.TAG, "[ScanManager] at state of scanning, ignore this action");
      return;
    }
    // One single-thread executor, created on the first scan and reused, processes advertisements
    // one at a time, in arrival order, away from the callback thread.
    if (executor == null) {
      executor = Executors.newSingleThreadExecutor();
    }
    this.scanDataFilter = useScanDataFilter;
    // For example, -1 becomes 15000 ms, while 0 posts the stop with no delay.
    long timeoutMillis = timeoutInMs < 0 ? DEFAULT_SCAN_DURATION_MS : timeoutInMs;
    // Cancels any stop still pending from an earlier scan, so only one timeout is armed.
    handler.removeCallbacks(stopScanTask);
    handler.postDelayed(stopScanTask, timeoutMillis);
    scanning = true;
    // Queued before startLeScan, so on the FIFO single thread the clear runs ahead of every
    // advertisement task from this scan.
    executor.execute(new Runnable() {
      @Override
      public void run() {
        devices.clear();
      }
    });
    bluetoothAdapter.startLeScan(leScanCallback);
    ScanCallbacks.notifyScanStarted();
    // Runs after the clear and after any advertisements already queued, and skips addresses they
    // have added.
    executor.execute(new Runnable() {
      @Override
      public void run() {
        addConnectedDevices();
      }
    });
  }

  public Runnable stopScanTask = new Runnable() {
    @Override
    public void run() {
      dispatchFinishScan(ScanManager.this);
    }
  };

  public BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
    @Override
    public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
      // The executor exists here because startScanDevices creates it before calling startLeScan.
      getExecutor(ScanManager.this).execute(new Runnable() {
        @Override
        public void run() {
          if (DfuServiceParser.containsDfuService(scanRecord)) {
            dispatchAdvertisement(ScanManager.this, device, rssi, scanRecord);
          } else {
            dispatchFilteredAdvertisement(ScanManager.this, device, rssi, scanRecord);
          }
        }
      });
    }
  };

  /**
   * For each GATT-connected address not yet in the map, the stored last-connected band is reused
   * if the addresses match; otherwise a band is built only when the system reports a non-empty
   * name.
   */
  public final void addConnectedDevices() {
    List<BluetoothDevice> systemBleConnectedDevices = bluetoothManager
        .getConnectedDevices(BluetoothProfile.GATT);
    if (systemBleConnectedDevices != null && systemBleConnectedDevices.size() != 0) {
      BleBand lastConnected = DeviceManager.getInstance().getLastConnectedDevice();
      for (BluetoothDevice systemBleConnectedDevice : systemBleConnectedDevices) {
        if (!devices.containsKey(systemBleConnectedDevice.getAddress())) {
          if (lastConnected != null && lastConnected.address
              .equals(systemBleConnectedDevice.getAddress())) {
            devices.put(systemBleConnectedDevice.getAddress(), lastConnected);
            notifyDeviceFound(lastConnected);
          } else {
            BleBand sysBleConnectedBleDevice = new BleBand();
            if (!TextUtils.isEmpty(systemBleConnectedDevice.getName())) {
              sysBleConnectedBleDevice.name = systemBleConnectedDevice.getName();
              sysBleConnectedBleDevice.address = systemBleConnectedDevice.getAddress();
              // No advertisement was received for these devices, so there is no signal reading to
              // store.
              sysBleConnectedBleDevice.rssi = -1;
              sysBleConnectedBleDevice.vendorId = -111;
              devices.put(systemBleConnectedDevice.getAddress(), sysBleConnectedBleDevice);
              notifyDeviceFound(sysBleConnectedBleDevice);
            }
          }
        }
      }
    }
  }

  public static void dispatchAdvertisement(ScanManager scanManager, BluetoothDevice devices,
      int rssi, byte[] scanRecord) {
    scanManager.processAdvertisement(devices, rssi, scanRecord);
  }

  public static void dispatchFinishScan(ScanManager scanManager) {
    scanManager.finishScan();
  }

  public static void dispatchFilteredAdvertisement(ScanManager scanManager, BluetoothDevice device,
      int rssi, byte[] scanRecord) {
    scanManager.processFilteredAdvertisement(device, rssi, scanRecord);
  }

  public final void processAdvertisement(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
    byte[] manufacturer = AdvertisementParser.getManufacturerData(scanRecord);
    // Fewer than two bytes of manufacturer data drops the record, because vendorId is read from
    // bytes 0 and 1.
    if (manufacturer == null || manufacturer.length < 2) {
      return;
    }
    BleBand device = new BleBand();
    device.dataLength = 0;
    device.majorCode = 0;
    device.minorCode = 0;
    if (manufacturer != null && manufacturer.length == 13) {
      // Masking turns the signed byte into 0..255; for example (byte) 0xF0, which is -16, becomes
      // 240.
      int majorCode = manufacturer[10] & 0xFF;
      int minorCode = manufacturer[11] & 0xFF;
      // The code fields stay 0 unless the data is exactly 13 bytes long and bytes 10 and 11 hold
      // 10 and 240.
      if (majorCode == 10 && minorCode == 240) {
        device.majorCode = majorCode;
        device.minorCode = minorCode;
        device.dataLength = manufacturer.length;
      }
    }
    String bleDeviceName = bluetoothDevice.getName();
    // Without a system name the local name from the record is used; with neither, the record is
    // dropped.
    if (TextUtils.isEmpty(bleDeviceName)) {
      String localName = AdvertisementParser.getLocalName(scanRecord);
      if (!TextUtils.isEmpty(localName)) {
        bleDeviceName = localName;
      } else {
        return;
      }
    }
    boolean match = AdvertisementParser.matchesIdoService(scanRecord);
    if (match) {
      String address = bluetoothDevice.getAddress();
      if (!devices.containsKey(address)) {
        device.name = bleDeviceName;
        device.address = address;
        device.rssi = rssi;
        // Little-endian: bytes 0x34 and 0x12 give 0x1234, which is 4660.
        device.vendorId = ((manufacturer[0] & 0xFF) | ((manufacturer[1] & 0xFF) << 8));
        device.serviceMatched = true;
        devices.put(device.address, device);
        notifyDeviceFound(device);
      }
    }
  }

  public final void processFilteredAdvertisement(BluetoothDevice bluetoothDevice, int rssi,
      byte[] scanRecord) {
    String bleDeviceName = bluetoothDevice.getName();
    byte[] manufacturer = AdvertisementParser.getManufacturerData(scanRecord);
    int deviceCode = 0;
    // This needs more than two bytes, so manufacturer data of exactly two bytes leaves deviceCode
    // at 0.
    if (manufacturer != null && manufacturer.length > 2) {
      deviceCode = (manufacturer[0] & 0xFF) | ((manufacturer[1] & 0xFF) << 8);
    }
    if (TextUtils.isEmpty(bleDeviceName)) {
      // fall back to the local name carried in the scan record
      String localName = AdvertisementParser.getLocalName(scanRecord);
      if (!TextUtils.isEmpty(localName)) {
        bleDeviceName = localName;
      } else {
        return;
      }
    }
    boolean match = true;
    if (scanDataFilter) {
      match = AdvertisementParser.matchesDfuService(scanRecord);
    } else {
      if (nameFilters.isEmpty()) {
        match = true;
      } else {
        boolean foundMatch = false;
        for (String filter : nameFilters) {
          // Case-insensitive substring test with a fixed locale; for example, the name "Band-ID 5"
          // and the filter "id" become "BAND-ID 5" and "ID", which match.
          if (bleDeviceName.toUpperCase(Locale.US).contains(filter.toUpperCase(Locale.US))) {
            foundMatch = true;
            break;
          }
        }
        match = foundMatch;
      }
    }
    if (match) {
      String address = bluetoothDevice.getAddress();
      if (!devices.containsKey(address)) {
        BleBand device = new BleBand();
        device.name = bleDeviceName;
        device.address = address;
        device.rssi = rssi;
        device.vendorId = deviceCode;
        devices.put(address, device);
        notifyDeviceFound(device);
      }
    }
  }

  /** Starts a scan of the default length, or stops the running one. */
  public void setEnabled(boolean open) {
    if (open) {
      startScan(DEFAULT_SCAN_DURATION_MS);
    } else {
      stopScanDevices();
    }
  }

  public void stopScanDevices() {
    // When idle this does nothing, so no extra finished callback is sent.
    if (scanning) {
      LogTool.logPrint(LogTag.TAG, "[ScanManager] stopScanDevices()");
      finishScan();
    }
  }

  public final void initBluetooth() {
    bluetoothManager = (BluetoothManager) AppExecutor.getContext()
        .getSystemService(Context.BLUETOOTH_SERVICE);
    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    handler = new Handler(Looper.getMainLooper());
  }

  /**
   * stop scanning *
   */
  public final void finishScan() {
    LogTool.logPrint(LogTag.TAG, "[ScanManager] this task of scan is finished");
    // Removing the pending timeout keeps a manual stop from being followed by a second finishScan
    // when the timer fires.
    handler.removeCallbacks(stopScanTask);
    bluetoothAdapter.stopLeScan(leScanCallback);
    scanning = false;
    notifyScanFinished();
  }


  public final void notifyDeviceFound(BleBand device) {
    LogTool.logPrint(LogTag.TAG,
        "[ScanManager] find device:" + device.toString());
    ScanCallbacks.notifyDeviceFound(device);
  }

  public final void notifyScanFinished() {
    ScanCallbacks.notifyScanFinished();
  }

  public static ExecutorService getExecutor(ScanManager scanManager) {
    // Stays null until the first startScanDevices call creates it.
    return scanManager.executor;
  }
}
