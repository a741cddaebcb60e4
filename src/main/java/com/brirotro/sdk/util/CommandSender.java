package com.brirotro.sdk.util;

/**
 * Writes a protocol frame, already unescaped, to the connected device.
 */
public interface CommandSender {

    void sendCommand(byte[] frame);
}
