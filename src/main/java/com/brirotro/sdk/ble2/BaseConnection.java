package com.brirotro.sdk.ble2;

import java.io.IOException;

/**
 * The service side of one serial-over-BLE link, driven by TIOService's requests.
 */
public abstract class BaseConnection {

    public abstract void disconnect() throws IOException;

    public abstract void requestMtu(int mtu) throws IOException;

    public abstract void send(byte[] data) throws IOException;

    public abstract void cancel() throws IOException;
}
