package ch.sysatec.ble.lib.scanner;

import androidx.annotation.Nullable;

import java.io.Serializable;

/**
 * This interface represents a device discovered with the {@link BleScanner}
 */
public interface DiscoveredEntity extends Serializable {
    /**
     * Get the discovered entity address
     *
     * @return Bluetooth address of the device or null if unavailable
     */
    @Nullable
    String address();

    /**
     * Check if obj is equal to this DiscoveredEntity
     *
     * @param obj Object to check equality with
     * @return true if both objects are equal, false otherwise
     */
    @Override
    boolean equals(Object obj);

    /**
     * Get the discovered entity name
     *
     * @return Device name or null if unavailable
     */
    @Nullable
    String name();

    /**
     * Get the discovered entity rssi value (available if device discovered using advertising)
     *
     * @return Rssi value (if 0, not available)
     */
    int rssi();

    /**
     * Get the discovered entity advertisement scan record (available if device discovered using
     * advertising)
     *
     * @return Scan record bytes or null if unavailable
     */
    @Nullable
    byte[] scanRecord();

    /**
     * Set the rssi and scan record for the discovered device
     *
     * @param rssi   rssi value
     * @param record scan record bytes
     */
    void setAdvertisementInfo(int rssi, @Nullable byte[] record);

    /**
     * Set information about the discovered device
     *
     * @param name    Device name
     * @param address Bluetooth address of the device
     */
    void setInfo(@Nullable String name, @Nullable String address);
}
