package com.ellelor.sdk.command;

/**
 * Receives each result a device command reports: the device's MAC, the action and its JSON result.
 */
public interface CommandCallback {

    void onReceive(String mac, String action, String result);
}
