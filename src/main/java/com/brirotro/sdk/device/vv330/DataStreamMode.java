package com.brirotro.sdk.device.vv330;

/**
 * 数据模式
 */
public enum DataStreamMode {

    None(0),
    DualMode(1),
    LiveMode(2),
    FullDualMode(3),
    RTSMode(4),
    UNRECOGNIZED(-1);

    @Deprecated
    public static DataStreamMode valueOf(int value) {
        return forNumber(value);
    }

    private final int value;

    DataStreamMode(int value) {
        this.value = value;
    }

    /**
     * @param value The numeric wire value of the corresponding enum entry.
     * @return The enum associated with the given numeric wire value.
     */
    public static DataStreamMode forNumber(int value) {
        for (DataStreamMode type : values()) {
            if (type.value == value) return type;
        }
        // Unknown wire values map to UNRECOGNIZED rather than null, so callers always get an entry
        // back.
        return UNRECOGNIZED;
    }

    /*** Returns the value corresponding to this enum*/
    public final int getNumber() {
        // UNRECOGNIZED's -1 is only a marker and has no wire value, so asking for its number
        // throws.
        if (this == UNRECOGNIZED) {
            throw new IllegalArgumentException("Can't get the number of an unknown enum value.");
        }
        return value;
    }
}
