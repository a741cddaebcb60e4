package com.ellelor.sdk.controller;

/**
 * A connected device that framed commands are written to.
 */
public interface CommonDevice {

    void write(byte[] data);
}
