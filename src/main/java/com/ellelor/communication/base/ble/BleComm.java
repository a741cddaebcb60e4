package com.ellelor.communication.base.ble;

/**
 * The BLE radio as discovery drives it.
 */
public interface BleComm {

    /** Starts (or stops) a scan that ends by itself after timeoutMs. */
    void scan(boolean start, long timeoutMs);
}
