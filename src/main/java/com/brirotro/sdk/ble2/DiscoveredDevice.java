/*
 * Holds a scanned device's name and RSSI, plus the bonding type and connection-request flag read
 * from a fixed-header advertisement payload. parse builds an instance and returns null when
 * parseAdvertisement does not recognize the payload. isSameAs compares name, bonding code and
 * request flag, but not RSSI.
 */
package com.brirotro.sdk.ble2;

public class DiscoveredDevice {
    public String name;
    public int rssi;
    public BondingType   bondingType;
    public boolean      connectionRequested;

    public DiscoveredDevice(String name_, int rssi_) {
        name = "";
        bondingType = BondingType.BondableFunctional;
        name = name_;
        rssi = rssi_;
    }

    // Process a subset of advertisement data fields
    public static final DiscoveredDevice parse(String name, int rssi, byte[] fields) {
        DiscoveredDevice device = new DiscoveredDevice(name, rssi);

        if (!device.parseAdvertisement(fields)) {
            return null;
        }
        return device;
    }

    @Override
    public String toString() {
        String desc = name + " [" + bondingType.toString();

        if (connectionRequested) {
            desc += " connection requested";
        }

        desc += "]";
        return desc;
    }

    public boolean isSameAs(DiscoveredDevice rhs) {
        // Can't be same if different names
        if (!name.equals(rhs.name)) {
            return false;
        }

        // Same if matching bond type and request state
        if (bondingType.matches(rhs.bondingType)) {
            // Negating both sides still compares them as plain booleans, so this is true exactly
            // when the two flags differ.
            if (!connectionRequested != !rhs.connectionRequested) {
                return false;
            }

            return true;
        }
        return false;
    }

    // Returns true if recognized
    public final boolean parseAdvertisement(byte[] raw) {
        // Bytes 0 to 6 are needed: four header bytes, byte 4 (not read), the bonding code at 5 and
        // the request flag at 6. Example: 8F 00 09 B0 00 01 01 gives Functional with a connection
        // requested. A flag byte of 2 counts as not requested.
        if (raw.length < 7) {
            return false;
        }

        // Recognize hard-coded header bytes
        if ((raw[0] & 0xff) != 0x8f || (raw[1] & 0xff) != 0x00 || (raw[2] & 0xff) != 0x09 || (raw[3] & 0xff) != 0xb0) {
            return false;
        }
        connectionRequested = raw[6] == 1;
        bondingType = BondingType.fromCode(raw[5]);
        return true;
    }

    public enum BondingType {
        BondingOnly(0),
        Functional(1),
        BondableFunctional(16);

        public int code;

        BondingType(int code) {
            this.code = code;
        }

        /**
         * Any code other than 0 or 1 maps to BondableFunctional, including a byte 0xFF, which is
         * sign-extended to -1.
         */
        public static BondingType fromCode(int code) {
            if (code == BondingOnly.code) {
                return BondingOnly;
            }
            if (code == Functional.code) {
                return Functional;
            }
            return BondableFunctional;
        }

        public boolean matches(BondingType rhs) {
            return this.code == rhs.code;
        }

        public int getCode() {
            return code;
        }

    }

    public String getName(){
        return name;
    }

    public BondingType getBondingType(){
        return bondingType;
    }

    public int getRssi(){
        return rssi;
    }

    public boolean isConnectionRequested() {
        return connectionRequested;
    }
}
