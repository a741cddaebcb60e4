package com.brirotro.sdk.command.checkmeo2.base;

import java.lang.reflect.Field;

/**
 * The Checkme O2 command type ids (BasicCommandFactory's cases), named as the commands name
 * themselves.
 */
public class CommandType {
    public static final int getFileStart = 3;
    public static final int getFileData = 4;
    public static final int getFileEnd = 5;
    public static final int getDeviceInfo = 20;
    public static final int ping = 21;
    public static final int setParameters = 22;
    public static final int getRealTimeData = 23;
    public static final int factoryReset = 24;
    public static final int getRealTimeWaveform = 27;

    /** The constant's name for an id, or null. */
    public static String getTypeName(int type) {
        for (Field field : CommandType.class.getFields()) {
            try {
                if (field.getType() == int.class && field.getInt(null) == type) {
                    return field.getName();
                }
            } catch (IllegalAccessException ignore) {
            }
        }
        return null;
    }
}
