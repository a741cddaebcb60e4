package ch.sysatec.ble.lib.scanner;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresPermission;

import ch.sysatec.ble.lib.exceptions.BleScanException;
import ch.sysatec.ble.lib.utils.Logger;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Simple class providing a wrapper to handle the Bluetooth LE scan and its timeout.
 * <p>
 * In order to retrieve the found entities, a {@link DiscoveryListener} must be set when creating
 * the {@link BleScanner}. The retrieved entities are of type {@link DiscoveredEntity}.
 */
public class BleScanner implements Scanner, BluetoothAdapter.LeScanCallback {
    /**
     * Value for infinite scan duration when calling {@link #startScanningFor} method
     */
    public final static int SCAN_PERIOD_INFINITE = 0;

    @NonNull
    private final DiscoveryListener mListener;

    @NonNull
    private final BluetoothAdapter mAdapter;

    /**
     * A Handler created without a Looper binds to the constructing thread, so the timeout runs on
     * that thread.
     */
    private final Handler mHandler = new Handler();
    /**
     * Posted by startScanningFor when a positive period is given and removed by every stopScanning
     * call.
     */
    private final Runnable mStopScanRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.dbg("Scanning timeout");
            stopScanning();
        }
    };

    /**
     * Set only from the result of startLeScan and cleared in stopScanning.
     */
    private boolean mIsScanning;

    /**
     * Create a new BLE scanner with the given {@link BluetoothAdapter} to perform the actual scan.
     * <p>
     * The entities found during the scan process will be retrieved through the
     * {@link DiscoveryListener} given in this constructor.
     *
     * @param adapter  Bluetooth Adapter
     * @param listener Discovery listener
     */
    public BleScanner(@NonNull final BluetoothAdapter adapter,
                      @NonNull final DiscoveryListener listener) {
        mAdapter = adapter;
        mListener = listener;

        mIsScanning = false;
    }

    /**
     * Checks if Bluetooth is available and in the right state
     *
     * @return Whether Bluetooth LE scanning can be performed
     */
    private boolean validPermissions() {
        // Each failure is reported to the listener as well as returned; code 2 is used for a
        // missing adapter and code 1 for a disabled one.
        if (mAdapter == null) {
            Logger.err("Bluetooth not available");
            mListener.onScanningError(this, new BleScanException(2));
            return false;
        }
        if (!mAdapter.isEnabled()) {
            Logger.err("Bluetooth disabled");
            mListener.onScanningError(this, new BleScanException(1));
            return false;
        }

        return true;
    }

    /**
     * @return Whether the scanner is currently scanning for Bluetooth LE devices
     */
    @Override
    public boolean isScanning() {
        return mIsScanning;
    }

    /**
     * BLE scan callback that calls the {@link DiscoveryListener#entityFoundIndication} method of
     * {@link DiscoveryListener}.
     */
    @Override
    public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
        // Android calls this for every advertisement received, so the same device can be reported
        // many times with fresh RSSI and record values.
        final BasicDiscoveredEntity entity = new BasicDiscoveredEntity(device.getName(),
                device.getAddress(), rssi, scanRecord);
        mListener.entityFoundIndication(this, entity);
    }

    /**
     * Retrieve bonded devices with the defined name prefix
     *
     * @param prefix Prefix of the name of the device to query. Set to null to retrieve every
     *               bonded device
     * @return List of bonded devices matching prefix or null if no device was found or if
     * Bluetooth is disabled or unavailable
     */
    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public List<DiscoveredEntity> retrieveBondedDevice(@Nullable final String prefix) {
        final Set<BluetoothDevice> devices = mAdapter.getBondedDevices();
        final List<DiscoveredEntity> bondedDevices = new LinkedList<DiscoveredEntity>();

        // Null, not an empty list, is returned both here and when no name matches.
        if (devices == null)
            return null;

        for (final BluetoothDevice device : devices) {
            // A null prefix accepts every bonded device; matching is case sensitive.
            if (prefix == null || (device.getName() != null && device.getName().startsWith(prefix)))
                bondedDevices.add(new BasicDiscoveredEntity(device.getName(), device.getAddress(), 0, null));
        }

        if (bondedDevices.size() > 0)
            return bondedDevices;
        else
            return null;
    }

    /**
     * Scans for advertising Bluetooth LE devices and retrieve the devices matching the given
     * <code>uuids</code>.
     * <p>
     * A {@link DiscoveryListener} can be attached to be notified of any scanned result.
     * <p>
     * Additionally, calling this method multiple times will result in only the latest <code>uuids
     * </code> to be scanned.
     * <p>
     * If the <code>uuids</code> list is null or empty, all advertising devices will be scanned.
     * <p>
     * By default, the scanning process is "infinite", you should call {@link #stopScanning} in
     * order to stop scanning.
     *
     * @param uuids List of the {@link UUID UUID's} of the devices being scanned
     * @return <code>true</code> if the scanning started, <code>false</code> otherwise
     */
    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH_ADMIN)
    public boolean startScanning(@Nullable final UUID... uuids) {
        return startScanningFor(SCAN_PERIOD_INFINITE, uuids);
    }

    /**
     * Scans for advertising Bluetooth LE devices and retrieve the devices matching the given
     * <code>uuids</code>.
     * <p>
     * A {@link DiscoveryListener} can be attached to be notified of any scanned result.
     * <p>
     * Additionally, calling this method multiple times will result in only the latest <code>uuids
     * </code> and <code>scanPeriod</code> being scanned.
     * <p>
     * If the <code>uuids</code> list is null or empty, all advertising devices will be scanned.
     * If given a {@link #SCAN_PERIOD_INFINITE} scan period duration, the scanning process is
     * "infinite", you should call {@link #stopScanning} in order to stop scanning.
     *
     * @param scanPeriod Duration of the scanning process, can be {@link #SCAN_PERIOD_INFINITE}
     * @param uuids      List of the {@link UUID UUID's} of the devices being scanned
     * @return <code>true</code> if the scanning started, <code>false</code> otherwise
     */
    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH_ADMIN)
    public boolean startScanningFor(final int scanPeriod, @Nullable final UUID... uuids) {
        if (!validPermissions())
            return false;

        // Stopping first drops any pending timeout and makes the new call replace the previous
        // uuids and period; if a scan was running, the listener receives scanningStoppedIndication
        // before the new scan starts.
        stopScanning();

        // With no uuids, the unfiltered startLeScan overload is used, so every advertising device
        // is reported.
        if (uuids == null || uuids.length == 0)
            mIsScanning = mAdapter.startLeScan(this);
        else
            mIsScanning = mAdapter.startLeScan(uuids, this);

        // Code 0 is reported to the listener when the adapter refuses to start the scan.
        if (!mIsScanning) {
            mListener.onScanningError(this, new BleScanException(0));
            return false;
        } else {
            // Only positive periods schedule a timeout; 0 (SCAN_PERIOD_INFINITE) and negative
            // values scan until stopScanning is called. E.g. 5000 stops the scan 5000 ms later.
            if (scanPeriod > 0) {
                mHandler.removeCallbacks(mStopScanRunnable);
                mHandler.postDelayed(mStopScanRunnable, scanPeriod);
            }

            Logger.dbg("Start scanning for %d ms", scanPeriod);
            return true;
        }
    }


    /**
     * Stops the scanning for devices
     */
    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH_ADMIN)
    public void stopScanning() {
        // Removed unconditionally so a timeout still pending after a failed start cannot fire
        // later.
        mHandler.removeCallbacks(mStopScanRunnable);

        if (mIsScanning) {
            // Cleared before stopLeScan and the listener call, so isScanning() already returns
            // false inside scanningStoppedIndication.
            mIsScanning = false;
            mAdapter.stopLeScan(this);

            Logger.dbg("Scanning stopped");
            // Fired only when a scan was actually running, so repeated stop calls notify the
            // listener once.
            mListener.scanningStoppedIndication(this);
        }
    }
}
