/*
 * Defines one link to a BLE device: its state codes, ending it by cancel or disconnect, MTU and
 * packet size queries, sending bytes and requesting an MTU. Events go to the ConnectionCallback
 * given to setListener.
 */
package com.brirotro.sdk.ble2;

import java.io.IOException;

public interface Connection {
    // Supported interface states
    static public final int STATE_DISCONNECTED = 0;
    static public final int STATE_CONNECTING    = 1;
    static public final int STATE_CONNECTED = 2;
    static public final int STATE_DISCONNECTING = 3;
    static public final int DEFAULT_PACKET_SIZE = 20;

    void cancel() throws IOException;
    void disconnect() throws IOException;
    void setListener(ConnectionCallback val);

    // Attributes
    int getMtu();
    int getPacketSize();
    int getState();
    BleDevice2 getDevice();

    // Send data
    void send(byte [] data) throws IOException;
    void requestMtu(int mtu) throws IOException;
}
