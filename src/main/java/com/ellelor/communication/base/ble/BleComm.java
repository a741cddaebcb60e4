package com.ellelor.communication.base.ble;

/**
 * The BLE radio as discovery drives it.
 */
public interface BleComm {

    /** Starts (or stops) a scan; with a timeoutMs above 0 the scan ends by itself then. */
    void scan(boolean start, long timeoutMs);
}
