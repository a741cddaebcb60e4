/*
 * Receives a Connection's events: connect success or failure, disconnection with an error text,
 * byte counts while sending or receiving, received data, and new packet size or MTU values.
 */
package com.brirotro.sdk.ble2;

public interface ConnectionCallback {
    void onConnected(final Connection connection);
    void onDisconnected(Connection connection, final String error);
    void onConnectFailed(Connection connection, final String error);
    void onSendProgress(final Connection connection, final int bytesSent, final int bytesTotal);
    void onReceiveProgress(final Connection connection, final int bytesReceived, final int bytesTotal);
    void onDataReceived(Connection connection, final byte[] data);
    void onPacketSizeChanged(Connection connection, final int packetSize);
    void onMtuChanged(Connection connection, final int mtu);
}
