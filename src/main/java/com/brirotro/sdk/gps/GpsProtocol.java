package com.brirotro.sdk.gps;

import com.brirotro.sdk.dispatch.Tracker;
import com.brirotro.sdk.model.GpsCommand;
import com.brirotro.sdk.model.GpsConfig;
import com.brirotro.sdk.model.GpsMessage;
import com.brirotro.sdk.model.GpsRequest;
import com.brirotro.sdk.timeout.PayloadEncoder;
import com.brirotro.sdk.timeout.StructConverter;

public class GpsProtocol {

    /**
     * query gps status
     *
     * @return int
     */
    public static int queryGpsStatus() {
        return Tracker.getGpsStatus();
    }

    /**
     * convert gps value
     *
     * @param value int
     * @return int
     */
    public static int convertGpsValue(int value) {
        return Tracker.convertValue(value);
    }

    /**
     * encode gps config
     *
     * @param config GpsConfig
     * @return int
     */
    public static int encodeGpsConfig(GpsConfig config) {
        // Converts to a struct, encodes the payload and sends it as command 155; ids run config
        // 155, command 156, request 157, message 158, so each type keeps its own id.
        return Tracker.sendCommand(PayloadEncoder.encode(StructConverter.convert(config)), 155);
    }

    /**
     * encode gps request
     *
     * @param request GpsRequest
     * @return int
     */
    public static int encodeGpsRequest(GpsRequest request) {
        return Tracker.sendCommand(PayloadEncoder.encode(StructConverter.convert(request)), 157);
    }

    /**
     * encode gps command
     *
     * @param command GpsCommand
     * @return int
     */
    public static int encodeGpsCommand(GpsCommand command) {
        return Tracker.sendCommand(PayloadEncoder.encode(StructConverter.convert(command)), 156);
    }

    /**
     * encode gps message
     *
     * @param message GpsMessage
     * @return int
     */
    public static int encodeGpsMessage(GpsMessage message) {
        return Tracker.sendCommand(PayloadEncoder.encode(StructConverter.convert(message)), 158);
    }

    /**
     * read gps int
     *
     * @param b      byte[]
     * @param offset int
     * @return int
     */
    public static int readGpsInt(byte[] b, int offset) {
        return Tracker.readInt(b, offset);
    }

    /**
     * reset gps
     *
     * @return int
     */
    public static int resetGps() {
        // All control calls pass 9472 first and differ only in the second argument: start 312,
        // reset 313, stop 314.
        return Tracker.sendControl(9472, 313);
    }

    /**
     * start gps
     *
     * @return int
     */
    public static int startGps() {
        return Tracker.sendControl(9472, 312);
    }

    /**
     * stop gps
     *
     * @return int
     */
    public static int stopGps() {
        return Tracker.sendControl(9472, 314);
    }

    /**
     * is gps enabled
     *
     * @return boolean
     */
    public static boolean isGpsEnabled() {
        return Tracker.isGpsEnabled();
    }

    /**
     * get gps sync state
     *
     * @return int
     */
    public static int getGpsSyncState() {
        // GpsFacade treats any nonzero value as a failed sync.
        return Tracker.getGpsSyncState();
    }

    /**
     * get gps data length
     *
     * @return int
     */
    public static int getGpsDataLength() {
        return Tracker.getGpsDataLength();
    }

    /**
     * get gps record count
     *
     * @return int
     */
    public static int getGpsRecordCount() {
        return Tracker.getGpsRecordCount();
    }

    /**
     * get gps frame count
     *
     * @return int
     */
    public static int getGpsFrameCount() {
        return Tracker.getGpsFrameCount();
    }
}
