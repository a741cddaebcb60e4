package ch.sysatec.ble.lib.scanner;

import android.Manifest;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresPermission;

import java.util.List;
import java.util.UUID;

/**
 * Interface providing the basic Bluetooth LE scanner operations
 */
public interface Scanner {

    /**
     * @return Whether the scanner is currently scanning for Bluetooth LE devices
     */
    boolean isScanning();

    /**
     * Retrieve bonded devices with the defined name prefix
     *
     * @param prefix Prefix of the name of the device to query. Set to null to retrieve every bonded device
     * @return List of bonded devices matching prefix or null if no device was found or if
     * Bluetooth is disabled or unavailable
     */
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    List<DiscoveredEntity> retrieveBondedDevice(@Nullable final String prefix);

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
     * @param uuids List of the {@link UUID UUID's} of the devices to scan
     * @return <code>true</code> if the scanning started, <code>false</code> otherwise
     */
    @RequiresPermission(Manifest.permission.BLUETOOTH_ADMIN)
    boolean startScanning(@Nullable final UUID... uuids);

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
     * If given a {@link BleScanner#SCAN_PERIOD_INFINITE} scan period duration, the scanning
     * process is "infinite", you should call {@link #stopScanning} in order to stop scanning.
     *
     * @param scanPeriod Duration of the scanning process, can be
     *                   {@link BleScanner#SCAN_PERIOD_INFINITE}
     * @param uuids      List of the {@link UUID UUID's} of the devices to scan
     * @return <code>true</code> if the scanning started, <code>false</code> otherwise
     */
    @RequiresPermission(Manifest.permission.BLUETOOTH_ADMIN)
    boolean startScanningFor(final int scanPeriod, @Nullable final UUID... uuids);

    /**
     * Stops the scanning for devices
     */
    @RequiresPermission(Manifest.permission.BLUETOOTH_ADMIN)
    void stopScanning();
}
