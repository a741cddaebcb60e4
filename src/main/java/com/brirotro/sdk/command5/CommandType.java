package com.brirotro.sdk.command5;

import java.lang.reflect.Field;

/**
 * Defines integer command type codes offset from 5000 and turns a code back into its constant name
 * by reflection.
 */
public class CommandType {
    public static final int CMD_BASE = 5000;
    public static final int CMD_DEFAULT = CMD_BASE;
    public static final int CMD_START = CMD_BASE + 1;
    public static final int CMD_MEASURE = CMD_BASE + 2;
    public static final int CMD_SYNC = CMD_BASE + 3;
    public static final int CMD_SET_MODE = CMD_BASE + 4;
    public static final int CMD_INFO = CMD_BASE + 5;
    public static final int CMD_STOP = CMD_BASE + 6;
    public static final int CMD_RESERVED_7 = CMD_BASE + 7;
    public static final int CMD_RESERVED_8 = CMD_BASE + 8;
    public static final int CMD_RESERVED_9 = CMD_BASE + 9;
    public static final int CMD_RESERVED_10 = CMD_BASE + 10;


    /**
     * Scans the public int fields and returns the first name whose value equals the type. CMD_BASE
     * and CMD_DEFAULT share 5000, so which name is returned depends on the field order reflection
     * gives. It returns null if nothing matches or reflection fails.
     */
    public static String nameOfType(int type) {
        try {
            Field[] allField = CommandType.class.getFields();
            for (Field field : allField) {
                Class<?> fieldType = field.getType();
                if (fieldType == int.class) {
                    int cmd = field.getInt(CommandType.class);
                    if (type == cmd) return field.getName();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
