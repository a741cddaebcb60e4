package ch.sysatec.quasanix.vsm.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.sysatec.ble.lib.scanner.BasicDiscoveredEntity;

/**
 * Describes a discovered VSM, adding its advertising mode to the
 * {@link BasicDiscoveredEntity} data.
 */
public class VsmDescriptor extends BasicDiscoveredEntity {
    private AdvertisingMode mAdvMode;

    /**
     * Constructor.
     *
     * @param address    The address which would match the internal management
     * @param name       The name which would match the internal management
     * @param rssi       The signal quality to the remote entity
     * @param scanRecord the scanning record from the remote entity (could be empty)
     */
    public VsmDescriptor(@Nullable String address, @NonNull String name, int rssi,
                         @Nullable byte[] scanRecord) {
        // Discovery mode defaults to GeneralDiscoveryMode.
        this(address, name, rssi, scanRecord, AdvertisingMode.GeneralDiscoveryMode);
    }

    /**
     * Constructor.
     *
     * @param address    The address which would match the internal management
     * @param name       The name which would match the internal management
     * @param rssi       The signal quality to the remote entity
     * @param scanRecord the scanning record from the remote entity (could be empty)
     * @param mode       the advertisement mode
     */
    public VsmDescriptor(@Nullable String address, @NonNull String name, int rssi,
                         @Nullable byte[] scanRecord, AdvertisingMode mode) {
        super(name, address, rssi, scanRecord);
        mAdvMode = mode;
    }

    /**
     * Constructor without parameters
     */
    public VsmDescriptor() {
        // Null address: VsmDevice.connect refuses to connect until a descriptor with a real
        // address is set.
        this(null, "", 0, null);
    }

    /**
     * Retrieve the device's discovery mode (LEDM / GEDM)
     *
     * @return the discovery mode
     */
    public AdvertisingMode advertisingMode() {
        return mAdvMode;
    }

    /**
     * Set the mode of advertising
     *
     * @param mode The advertising mode
     */
    public void setAdvertisingMode(AdvertisingMode mode) {
        mAdvMode = mode;
    }

    @Override
    public String toString() {
        // The advertising mode must not be null here. A null mode from the constructor or the
        // setter makes this throw NullPointerException.
        return String.format("VSM '%s' [%s] - %s", name(), address(), mAdvMode.name());
    }

    /**
     * Enumeration defining all the discovery mode available
     */
    public enum AdvertisingMode {
        GeneralDiscoveryMode,
        LimitedDiscoveryMode
    }
}
