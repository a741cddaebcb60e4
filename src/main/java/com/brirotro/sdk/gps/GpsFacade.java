/*
 * Static entry points for GPS work, each forwarding to the matching GpsProtocol method, which
 * passes encoded payloads or control codes on to Tracker. The send, reset, start and stop methods
 * drop the int that GpsProtocol returns, so callers get no result from them. Only two methods add
 * logic of their own: sendDefaultGpsConfig chooses the stored or a built config, and
 * startGpsDataSync wraps a sync-state check in Dispatcher task notifications.
 */
package com.brirotro.sdk.gps;

import com.brirotro.sdk.database.DeviceManager;
import com.brirotro.sdk.event.Dispatcher;
import com.brirotro.sdk.log3.LogTool;
import com.brirotro.sdk.model.GpsCommand;
import com.brirotro.sdk.model.GpsConfig;
import com.brirotro.sdk.model.GpsMessage;
import com.brirotro.sdk.model.GpsRequest;

public class GpsFacade {

    public static int getGpsStatus() {
        return GpsProtocol.queryGpsStatus();
    }

    public static int convertGpsValue(int value) {
        return GpsProtocol.convertGpsValue(value);
    }

    public static int readGpsInt(byte[] data, int offset) {
        return GpsProtocol.readGpsInt(data, offset);
    }

    public static void sendGpsConfig(GpsConfig gpsConfig) {
        GpsProtocol.encodeGpsConfig(gpsConfig);
    }

    public static void sendGpsRequest(GpsRequest request) {
        GpsProtocol.encodeGpsRequest(request);
    }

    public static void sendGpsCommand(GpsCommand command) {
        GpsProtocol.encodeGpsCommand(command);
    }

    public static void sendGpsMessage(GpsMessage message) {
        GpsProtocol.encodeGpsMessage(message);
    }

    public static void resetGps() {
        GpsProtocol.resetGps();
    }

    public static void startGps() {
        GpsProtocol.startGps();
    }

    public static void stopGps() {
        GpsProtocol.stopGps();
    }

    public static boolean isGpsEnabled() {
        return GpsProtocol.isGpsEnabled();
    }

    // Uses the stored configuration, or a default one when none is stored.
    public static void sendDefaultGpsConfig() {
        // A stored config is sent unchanged; only a null from DeviceManager leads to the
        // hard-coded values below, and that built config is not stored back by this method.
        GpsConfig config = DeviceManager.getInstance().getGpsConfig();
        if (config == null) {
            config = new GpsConfig();
            config.mode = 2;
            config.channel = 1;
            config.interval = 1000;
            config.enabled = 1;
        }
        GpsFacade.sendGpsConfig(config);
    }

    public static void startGpsDataSync() {
        LogTool.logPrint("IDO_GPS", "start sync gps data...");
        Dispatcher.notifyTaskStarted();
        int syncState = GpsProtocol.getGpsSyncState();
        // Any nonzero sync state is reported as a failure, after the start notice; a zero state
        // sends no further notice from this method.
        if (syncState != 0) {
            Dispatcher.notifyTaskFailed();
        }
    }

    public static int getGpsRecordCount() {
        return GpsProtocol.getGpsRecordCount();
    }

    public static int getGpsFrameCount() {
        return GpsProtocol.getGpsFrameCount();
    }

    public static int getGpsBufferSize() {
        return GpsProtocol.getGpsDataLength();
    }


}
