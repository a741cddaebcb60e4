package ch.sysatec.ble.lib.scanner;

import androidx.annotation.Nullable;

/**
 * Identity is the Bluetooth address; name, RSSI and scan record are mutable extras that do not
 * affect equality.
 */
public class BasicDiscoveredEntity implements DiscoveredEntity {
    @Nullable
    protected String mName;
    @Nullable
    protected String mAddress;
    protected int mRssi;
    @Nullable
    protected byte[] mScanRecord;

    public BasicDiscoveredEntity(@Nullable final String name, @Nullable final String address,
                                 final int rssi, @Nullable final byte[] scanRecord) {
        this.setInfo(name, address);
        this.setAdvertisementInfo(rssi, scanRecord);
    }

    @Override
    @Nullable
    public String address() {
        return mAddress;
    }

    /**
     * Two entities are equal if both are not null, the other one is a
     * BasicDiscoveredEntity and their MAC address is equal (and ignoring case).
     *
     * @param other Object to check equality with
     * @return True if objects are the same, false otherwise
     */
    @Override
    public boolean equals(final Object other) {
        // An entity with a null address is never equal to anything, not even to itself.
        if (other != null && other instanceof BasicDiscoveredEntity) {
            final BasicDiscoveredEntity that = (BasicDiscoveredEntity) other;

            // Addresses are compared ignoring case, so "aa:bb:..." and "AA:BB:..." count as the
            // same device.
            if (mAddress != null && that.address() != null)
                return mAddress.equalsIgnoreCase(that.address());
        }

        return false;
    }

    @Override
    public int hashCode() {
        if (mAddress == null)
            return 0;
        int hash = 0;
        for (int i = 0; i < mAddress.length(); i++)
            hash = 31 * hash + Character.toLowerCase(Character.toUpperCase(mAddress.charAt(i)));
        return hash;
    }

    @Override
    @Nullable
    public String name() {
        return mName;
    }

    @Override
    public int rssi() {
        return mRssi;
    }

    @Override
    @Nullable
    public byte[] scanRecord() {
        return mScanRecord;
    }

    /**
     * Replaces both values at once; a null record clears any earlier one.
     */
    @Override
    public void setAdvertisementInfo(final int rssi, @Nullable final byte[] record) {
        mRssi = rssi;
        mScanRecord = record;
    }

    @Override
    public void setInfo(@Nullable final String name, @Nullable final String address) {
        mName = name;
        mAddress = address;
    }

}
