/*
 * Integer constants for command types, plus nameOf, which maps a value back to a constant name by
 * reflection for logging.
 */
package com.brirotro.sdk.command4;

import java.lang.reflect.Field;

public class CommandType {

    public static final int TYPE_5000 = 5000;
    /**
     * Same value as TYPE_5000, so nameOf(5000) may return either name.
     */
    public static final int TYPE_5000_ALT = 5000;
    public static final int TYPE_5001 = 5001;
    public static final int TYPE_5002 = 5002;
    public static final int TYPE_5003 = 5003;
    public static final int TYPE_5004 = 5004;
    public static final int TYPE_5005 = 5005;
    public static final int TYPE_5006 = 5006;
    public static final int TYPE_5007 = 5007;
    public static final int TYPE_5008 = 5008;
    public static final int TYPE_5009 = 5009;
    public static final int TYPE_5010 = 5010;
    public static final int TYPE_5011 = 5011;
    public static final int TYPE_5012 = 5012;
    public static final int TYPE_5013 = 5013;
    public static final int TYPE_5014 = 5014;
    public static final int TYPE_5015 = 5015;
    public static final int TYPE_5016 = 5016;

    // 通过反射返回与类型值相同的常量名
    public static String nameOf(int type) {
        String ret = null;
        try {
            // getFields returns the public fields in no guaranteed order, and that order decides
            // which name wins for a shared value. The argument to getInt is ignored for these
            // static fields.
            Field[] declaredFields = CommandType.class.getFields();
            for (Field field : declaredFields) {
                if (field.getType() == Integer.TYPE) {
                    if (type == field.getInt(CommandType.class)) {
                        ret = field.getName();
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null when no constant matches, for example nameOf(4999), or when reflection throws.
        return ret;
    }
}
