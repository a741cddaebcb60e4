/*
 * Defines the operations of a connection state, which ConnectStateHelper calls on whichever state
 * it currently holds.
 */
package com.brirotro.sdk.connect;

import com.brirotro.sdk.device.BleBand;

public interface ConnectState {
    boolean isConnected();

    void disconnect();

    String getAddress();

    void connect(BleBand device);

    void connectWithTimeout(BleBand device, long timeoutMs);

    void write(byte[] data);

    void connectByAddress(String address, boolean isSolidScan);
}
