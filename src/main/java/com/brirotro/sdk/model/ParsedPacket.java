/*
 * An immutable holder: the constructor sets all eight text fields once, and they are then read
 * directly. EventListener.onPacket hands one to listeners.
 */
package com.brirotro.sdk.model;

/**
 * One 59-byte reply of the device, split by DeviceTask into its fields (each as text).
 */
public class ParsedPacket {

    public final String header;
    public final String commandId;
    public final String date;
    public final String deviceId;
    public final String data;
    public final String status;
    public final String battery;
    public final String other;

    /**
     * The arguments follow the field order, so two swapped text arguments still compile.
     */
    public ParsedPacket(String header, String commandId, String date, String deviceId, String data,
                        String status, String battery, String other) {
        this.header = header;
        this.commandId = commandId;
        this.date = date;
        this.deviceId = deviceId;
        this.data = data;
        this.status = status;
        this.battery = battery;
        this.other = other;
    }
}
