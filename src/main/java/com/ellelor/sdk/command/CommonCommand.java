package com.ellelor.sdk.command;

/**
 * A device's command set: the byte that leads its frames and its authentication key.
 */
public interface CommonCommand {

    byte getDeviceId();

    byte[] getDeviceKey();
}
