package com.ellelor.communication.control;

/**
 * One connected device, driven through its instruction set.
 */
public interface DeviceControl {

    /** Starts the device's identification once it is connected. */
    void init();

    /** Releases the instruction set. */
    void destroy();

    void disconnect();
}
