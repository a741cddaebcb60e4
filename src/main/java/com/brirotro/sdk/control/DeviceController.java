package com.brirotro.sdk.control;

import com.brirotro.sdk.facade.DeviceSession;

/**
 * The band's protocol steps that the sync tasks run; they go to the band through DeviceSession.
 */
public class DeviceController {

    /** Starts the protocol's config exchange; its states reach the ProtocolListeners. */
    public static void startSyncConfig() {
        DeviceSession.syncConfig();
    }

    /** Asks the band's summary, whose function table reaches the DeviceEventListeners. */
    public static void requestDeviceSummary() {
        DeviceSession.queryFunctionInfo();
    }
}
