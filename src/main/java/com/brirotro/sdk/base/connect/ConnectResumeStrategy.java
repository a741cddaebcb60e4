package com.brirotro.sdk.base.connect;

import com.brirotro.sdk.common.ble.connect.BleConnectOptions;

/**
 * How the connect watchdog resumes lost devices: the options of a resumed connect (null: the
 * device's own), the silence after which a device counts as lost, the retries and their gap, the
 * scan that looks for missed devices and whether that scan filters on their addresses.
 */
public class ConnectResumeStrategy {
    private BleConnectOptions options;
    private final long dataReceiveTimeOut = 30_000L;
    private final int retryTotalCount = 3;
    private final long retryGapTime = 30_000L;
    private final long retryScanTimeout = 10_000L;
    private final boolean allowScanFilter = true;

    public BleConnectOptions getOptions() {
        return options;
    }

    public void setOptions(BleConnectOptions options) {
        this.options = options;
    }

    public long getDataReceiveTimeOut() {
        return dataReceiveTimeOut;
    }

    public int getRetryTotalCount() {
        return retryTotalCount;
    }

    public long getRetryGapTime() {
        return retryGapTime;
    }

    public long getRetryScanTimeout() {
        return retryScanTimeout;
    }

    public boolean isAllowScanFilter() {
        return allowScanFilter;
    }
}
