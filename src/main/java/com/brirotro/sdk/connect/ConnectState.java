package com.brirotro.sdk.connect;

import com.brirotro.sdk.device.BleDevice2;

/**
 * In BaseConnectState the connect methods do nothing unless a subclass overrides them.
 */
public interface ConnectState {
    boolean isConnected();

    void disconnect();

    String getAddress();

    void connect(BleDevice2 device);

    void connectWithTimeout(BleDevice2 device, long timeoutMs);

    void write(byte[] data);

    void connectByAddress(String address, boolean isSolidScan);
}
