/*
 * Enumerates decoder streams, each with a fixed integer id; findStreamById scans values() in
 * declaration order to map an id back.
 */
package com.quasanix.decoder.types;

/**
 * stream types of decoder.
 */
public enum StreamType {
    ANALYTICS_EVENTS(7),
    FEATURES(4),
    SENSOR_DATA(16),
    EVERION_EVENTS(6),
    SIGNALS(2),
    ATTRIBUTES_DAILYS(8),
    BATTERY_STATE(9),
    AGGREGATES(5);

    private final int streamId;

    StreamType(int streamId) {
        this.streamId = streamId;
    }

    public final int getStreamId() {
        return streamId;
    }

    /**
     * Example: 9 gives BATTERY_STATE, while 3 matches no constant, so the loop ends and null
     * returns.
     */
    public static final StreamType findStreamById(int id) {
        for (StreamType streamType : StreamType.values()) {
            if (streamType.getStreamId() == id) {
                return streamType;
            }
        }
        return null;
    }
}
