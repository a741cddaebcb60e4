package com.brirotro.sdk.common.ble.connect.event;

/**
 * A step of a firmware update of one device ("OTA_START", "OTA_COMPLETE", "OTA_ERROR",
 * "OTA_CANCEL"), posted on the event bus by the OTA task.
 */
public class OTAEvent {
    public final String mac;
    public final String event;

    public OTAEvent(String mac, String event) {
        this.mac = mac;
        this.event = event;
    }
}
