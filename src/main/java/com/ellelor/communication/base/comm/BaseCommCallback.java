package com.ellelor.communication.base.comm;

import java.util.Map;

/**
 * Receives a device's connection state changes: 0 connecting, 1 connected, 2 disconnected,
 * 3 failed, 4 reconnecting.
 */
public interface BaseCommCallback {

    void onConnectionStateChange(String mac, String deviceType, int status, int errorId, Map manufactorData);
}
