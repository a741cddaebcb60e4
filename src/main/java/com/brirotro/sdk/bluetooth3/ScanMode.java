package com.brirotro.sdk.bluetooth3;

/**
 * What a search through DeviceManager looks for: every device, or devices of no known type.
 */
public enum ScanMode {
    ALL, UNKNOWN
}
