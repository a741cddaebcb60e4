package ch.sysatec.ble.lib.scanner;

import androidx.annotation.NonNull;

import ch.sysatec.ble.lib.exceptions.BleScanException;

/**
 * Simple interface providing a listener to be notified of the Bluetooth LE scanning and discovering
 * process.
 */
public interface DiscoveryListener {
    /**
     * Called when a Bluetooth entity (device, sensor, ...) has been discovered and retrieved by
     * the {@link BleScanner}
     *
     * @param scanner Scanner responsible of the discovery process
     * @param device  Discovered entity
     */
    void entityFoundIndication(@NonNull final Scanner scanner, @NonNull final DiscoveredEntity device);

    /**
     * Called upon scanning error
     *
     * @param scanner   Scanner responsible of the discovery process
     * @param exception Exception thrown
     */
    void onScanningError(@NonNull final Scanner scanner, @NonNull final BleScanException exception);

    /**
     * Called when the Bluetooth entity discovery process has been stopped and ended
     *
     * @param scanner Scanner responsible of the discovery process
     */
    void scanningStoppedIndication(@NonNull final Scanner scanner);
}
