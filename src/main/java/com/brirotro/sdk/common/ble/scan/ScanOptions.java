/*
 * Immutable options built through Builder. build copies the builder's fields, so changing the
 * builder afterwards does not touch options already built. The filter array itself is shared, not
 * copied.
 */
package com.brirotro.sdk.common.ble.scan;

/**
 * How long to scan (10 s unless set), whether to log, and the filters (null: every device).
 */
public class ScanOptions {
    private final long scanTimeout;
    private final boolean enableLog;
    private final Filter[] scanFilter;

    private ScanOptions(Builder builder) {
        scanTimeout = builder.timeout;
        enableLog = builder.enableLog;
        scanFilter = builder.scanFilter;
    }

    public long getScanTimeout() {
        return scanTimeout;
    }

    /**
     * The value is boxed from a primitive field, so it is never null.
     */
    public Boolean getEnableLog() {
        return enableLog;
    }

    public Filter[] getScanFilter() {
        return scanFilter;
    }

    /** One scan filter; empty fields do not constrain. */
    public static class Filter {
        public String deviceName;
        public String deviceAddress;
        public String serviceUuid;
        public String serviceUuidMask;
        public String serviceDataUuid;
        public byte[] serviceData;
        public byte[] serviceDataMask;
        /**
         * -1 lies outside the 0..65535 range of Bluetooth company identifiers, so it cannot clash
         * with a real ID.
         */
        public int manufacturerId = -1;
        public byte[] manufacturerData;
        /**
         * As in the platform scan filter, each mask byte applies to the data byte at the same
         * index.
         */
        public byte[] manufacturerDataMask;
    }

    public static class Builder {
        /**
         * The timeout is in milliseconds: 10_000L is ten seconds.
         */
        private long timeout = 10_000L;
        private boolean enableLog = true;
        private Filter[] scanFilter;

        /**
         * There is no range check, so zero or a negative value passes through as given.
         */
        public Builder setTimeout(long timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder setEnableLog(boolean enableLog) {
            this.enableLog = enableLog;
            return this;
        }

        public Builder setScanFilter(Filter[] scanFilter) {
            this.scanFilter = scanFilter;
            return this;
        }

        public ScanOptions build() {
            return new ScanOptions(this);
        }
    }
}
