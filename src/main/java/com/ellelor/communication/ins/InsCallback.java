package com.ellelor.communication.ins;

/**
 * Receives what an instruction set reports: the device, its type, the action and its JSON
 * message (null when the action carries none).
 */
public interface InsCallback {

    void onNotify(String mac, String deviceType, String action, String message);
}
