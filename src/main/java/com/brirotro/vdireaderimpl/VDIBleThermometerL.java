/*
 * Scans for BLE advertisements through the platform LE scanner and hands each result to the
 * inherited handleScanRecord. checkBle verifies permissions, gets the adapter and stores
 * leScanner, so it has to succeed before startScan can start anything. startScan picks its filters
 * from the inherited discovering, devices and suspended state plus connectedRemote, then sets the
 * inherited scanning flag. stopScan clears that flag once the scan is stopped. The same
 * leScannerCallback object is passed to every start and stop call, which is how the platform
 * matches a stop to its scan.
 */
package com.brirotro.vdireaderimpl;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.ParcelUuid;

import com.brirotro.sdk.core2.DeviceSession;
import com.brirotro.vdireader.VDIType;
import com.brirotro.vdiutility.viLog;

import java.util.ArrayList;
import java.util.List;

public class VDIBleThermometerL extends VDIBleThermometer {
	public static final String LOG_TAG2 = "@@@VDIBleThermometerL";

    public List<ScanFilter> scanFilters;
    /**
     * True while a remote connection needs the broad scan instead of the address filters.
     */
    public boolean connectedRemote = false;
    /**
     * Batch results and scan failures are only logged. Neither changes the scanning flag, so after
     * onScanFailed the flag can stay true.
     */
    @SuppressLint("NewApi")
    public ScanCallback leScannerCallback = new ScanCallback() {
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            viLog.d(LOG_TAG2, "onBatchScanResults");
        }

        @Override
        public void onScanFailed(int errorCode) {
            viLog.d(LOG_TAG2, "onScanFailed: " + errorCode);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Passes on the device, the signal strength in dBm and the raw advertisement bytes.
            // Any parsing of the record is left to handleScanRecord.
            handleScanRecord(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
        }
    };

    public BluetoothLeScanner leScanner = null;
    /**
     * Low-latency mode scans with the highest duty cycle, trading battery for faster results. No
     * report delay is set, so results arrive one at a time through onScanResult.
     */
    public ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

    @SuppressLint("NewApi")
	public VDIBleThermometerL(Context context) {
        super(context);
        viLog.i(LOG_TAG2, "constructor");
    }

    @SuppressLint("NewApi")
    @Override
    public VDIType.CHECKBLE_STATUS_TYPE checkBle() {
        viLog.d(LOG_TAG2, "enableBLE ()");

        // Permissions are checked in a fixed order and the first missing one is returned. On
        // Android 12 and later that is BLUETOOTH_SCAN, then BLUETOOTH_CONNECT. Below that it is
        // coarse location, then fine location where required.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            if (context.checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                return VDIType.CHECKBLE_STATUS_TYPE.SYSTEM_BLUETOOTH_SCAN_NOT_ENABLE;
            }
            if (context.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return VDIType.CHECKBLE_STATUS_TYPE.SYSTEM_BLUETOOTH_CONNECT_NOT_ENABLED;
            }
        } else {
            final boolean bLocationPermissionGranted =
                    (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);

            if (bLocationPermissionGranted) {
                // Fine location is checked only above API 28. For example, on API 29 both coarse
                // and fine are needed, while on API 28 coarse alone passes.
                if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.P) {//pie
                    final boolean bFineLocationPermissionGranted =
                            (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
                    if (!bFineLocationPermissionGranted) {
                        return VDIType.CHECKBLE_STATUS_TYPE.SYSTEM_LOCATION_NOT_ENABLED;
                    }
                }
            } else {
                return VDIType.CHECKBLE_STATUS_TYPE.SYSTEM_LOCATION_NOT_ENABLED;
            }
        }
        // bluetoothAdapter is looked up again on each call and is shared with startScan and
        // stopScan, which test it before touching the scanner.
        if(context != null) {
            final BluetoothManager bluetoothManager =
                    (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        else {
            bluetoothAdapter = null;
        }

        if (bluetoothAdapter == null) {
            return VDIType.CHECKBLE_STATUS_TYPE.SYSTEM_NOT_SUPPORT_BLE;
        } else if (!bluetoothAdapter.isEnabled()){
            return VDIType.CHECKBLE_STATUS_TYPE.SYSTEM_BLE_NOT_ENABLED;
        }

        // leScanner is stored only when the adapter exists and is enabled. While it is still null,
        // startScan returns false.
        leScanner = bluetoothAdapter.getBluetoothLeScanner();

        return VDIType.CHECKBLE_STATUS_TYPE.RESULT_OK;
    }




	@Override
	public void destroy() {
		viLog.d(LOG_TAG2, "destroy");
		// Base cleanup runs first, then the scanner and settings are cleared. A later startScan
		// that gets past the adapter checks ends in its null-scanner branch.
		super.destroy();
		leScanner = null;
		scanSettings = null;
	}

    @SuppressLint("NewApi")
    public final ScanFilter createServiceFilter(String uuid) {
        ScanFilter.Builder builder = new ScanFilter.Builder();
        // An all-ones mask makes every bit of the service UUID significant, so only an exact UUID
        // match passes.
        builder.setServiceUuid(ParcelUuid.fromString(uuid), ParcelUuid.fromString("FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF"));
        return builder.build();
    }
    /**
     * Try to start BLE scanning
     * While {@link #discovering} is set, the scan uses the service filters; otherwise it is only
     * started when there are devices, filtered by their addresses where possible.
     * @return True if scanning is successfully started or already started, false otherwise
     */
    @SuppressLint("NewApi")
	@Override
    public boolean startScan() {
        // Returning early while the flag is set keeps a second call from starting another scan
        // with the same callback.
        if(scanning){
            return true;
        }

        if (bluetoothAdapter == null) {
        	viLog.e(LOG_TAG2, "null bluetooth adapter");
            return false;
        }

        if(!bluetoothAdapter.isEnabled()){
        	viLog.w(LOG_TAG2, "adapter is disabled");
        	return false;
        }

        if(leScanner != null) {
            if (discovering) {     //searching status
                // Below Android 12 no runtime scan permission is checked here. On 12 and later, a
                // missing BLUETOOTH_SCAN makes startScan return false and leaves scanning unset.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S || context.checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
                    leScanner.startScan(buildScanFilters(), scanSettings, leScannerCallback);
                } else {
                    viLog.e(LOG_TAG2, "no BLUETOOTH_SCAN permission");
                    return false;
                }
            } else {
                if(devices.size()>0) {
                    // isMacAddress becomes true when at least one enabled session has an unchanged
                    // MAC, and disabled sessions never count. Example: session A is enabled with
                    // an unchanged MAC and session B is enabled with a changed one, so the result
                    // is true and the broad filter scan below is used.
                    boolean isMacAddress = false;
                    for(DeviceSession sn : devices) {
                        if(sn.isEnabled() && !sn.isMacChanged()) {
                            isMacAddress = true;
                        }
                    }
                    // When suspended, a classic discovery is also started on the adapter alongside
                    // whichever LE scan follows.
                    if (suspended)
                        bluetoothAdapter.startDiscovery();
                    // Address filters are used only when no enabled session has an unchanged MAC
                    // and connectedRemote is false. Otherwise the service and manufacturer filters
                    // from buildScanFilters apply.
                    if(!isMacAddress && !connectedRemote) {
                        viLog.d(LOG_TAG2, "lescanner filter scan ");
                        //filter scan
                        List<ScanFilter> filters = new ArrayList<>();
                        for (DeviceSession dev : devices) {
                            if (dev.isEnabled()) {
                                // Each enabled session adds two address filters, one for
                                // getMacAddress and one for getRemoteMac. The scanner accepts a
                                // result that fits any filter in the list, so a match on either
                                // address passes. Two enabled sessions give four filters.
                                filters.add(new ScanFilter.Builder().setDeviceAddress(dev.getMacAddress()).build());
                                filters.add(new ScanFilter.Builder().setDeviceAddress(dev.getRemoteMac()).build());
                            }
                        }
                        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S || context.checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
                            leScanner.startScan(filters, scanSettings, leScannerCallback);
                        } else {
                            viLog.e(LOG_TAG2, "no BLUETOOTH_SCAN permission");
                            return false;
                        }
                    }
                    else
                    {
                        viLog.d(LOG_TAG2, "lescanner fully scan ");
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S && context.checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                            viLog.e(LOG_TAG2, "no BLUETOOTH_SCAN permission");
                            return false;
                        }
                        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S || context.checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
                            leScanner.startScan(buildScanFilters(), scanSettings, leScannerCallback);
                        } else {
                            viLog.e(LOG_TAG2, "no BLUETOOTH_SCAN permission");
                            return false;
                        }
                    }
                } else {
                    // With no sessions and no discovery there is nothing to scan for, so no scan
                    // starts and false is returned.
                    viLog.i(LOG_TAG2, "No device discovery and no device active temperature update now");
                    return false;
                }
            }
            viLog.i(LOG_TAG2, "attempt to start LE scan");
            // The flag is set as soon as the start call is issued. The platform reports a failed
            // start later through onScanFailed, which does not reset it.
            scanning = true;
        } else {
			viLog.e(LOG_TAG2, "null Le scanner");
			return false;
		}
        return true;
    }
    /**
     * Attempt to stop LE scan
     */
    @SuppressLint("NewApi")
	@Override
    public void stopScan() {
        // If the adapter is null, the scanner is null, or permission is missing, scanning stays
        // true. startScan then returns early. A disabled adapter has already stopped the scan.
        if(scanning){
            if (bluetoothAdapter == null) {
                return;
            }

            if(!bluetoothAdapter.isEnabled()){
                viLog.w(LOG_TAG2, "adapter is disabled");
                scanning = false;
                return;
            }
            if(leScanner != null) {
                viLog.i(LOG_TAG2, "attemp to stop LE scan");
                if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S || context.checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
                    // The callback identifies which scan to stop, so it must be the same object
                    // that was passed to startScan.
                    leScanner.stopScan(leScannerCallback);
                    scanning = false;
                }else
                    viLog.e(LOG_TAG2, "no BLUETOOTH_SCAN permission");
            } else
				viLog.e(LOG_TAG2, "null LE scanner");
        }
    }

    @SuppressLint("NewApi")
    public List<ScanFilter> buildScanFilters() {

        // A new list is built on each call. The scanner passes a result that matches any one of
        // these filters.
        List<ScanFilter> scanFilters = new ArrayList<>();

        //company identifier 76 (0x004C)
        ScanFilter.Builder sfb = new ScanFilter.Builder();
        sfb.setManufacturerData(76, new byte[0]);
        scanFilters.add(sfb.build());
        //vendor-specific services
        scanFilters.add(createServiceFilter("8f000104-6418-4d51-a056-6976614c6e6b"));
        scanFilters.add(createServiceFilter("8f000103-6418-4d51-a056-6976614c6e6b"));

        //health thermometer service
        scanFilters.add(createServiceFilter("00001809-0000-1000-8000-00805F9B34FB"));
        //device information service
        scanFilters.add(createServiceFilter("0000180a-0000-1000-8000-00805F9B34FB"));
        scanFilters.add(createServiceFilter("0000180c-0000-1000-8000-00805F9B34FB"));

        return scanFilters;
    }
}
