package com.ellelor.sdk.controller;

/**
 * Receives what a device reports: its MAC, the action and the JSON message.
 */
public interface DeviceCallback {

    void onReceive(String mac, String action, String message);
}
