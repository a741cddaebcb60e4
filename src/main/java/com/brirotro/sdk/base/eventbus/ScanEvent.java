package com.brirotro.sdk.base.eventbus;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

/**
 * A scan result ("ON_SCAN_RESULT"), posted on the event bus for the connection code.
 */
public class ScanEvent {
    public static final String ON_SCAN_RESULT = "ON_SCAN_RESULT";

    public String event;
    public ScanResult device;

    public ScanEvent(String event, ScanResult device) {
        this.event = event;
        this.device = device;
    }
}
