/*
 * Gives each log level an int: VERBOSE to ASSERT reuse the android.util.Log values 2 to 7, with
 * INTERNAL 0, NOTHING 1 and ALL 8 around them.
 */
package com.brirotro.sdk.common.utils.log;

import androidx.annotation.Keep;

/**
 * Keeps the enum from being removed or renamed by code shrinking.
 */
@Keep
public enum LogLevel {

    INTERNAL(0),
    NOTHING(1),
    VERBOSE(android.util.Log.VERBOSE),
    DEBUG(android.util.Log.DEBUG),
    INFO(android.util.Log.INFO),
    WARN(android.util.Log.WARN),
    ERROR(android.util.Log.ERROR),
    ASSERT(android.util.Log.ASSERT),
    ALL(8);
    int level;

    LogLevel(int level) {
        this.level = level;
    }


    @Override
    public String toString() {
        return super.toString();
    }

    /**
     * An instance method, so it is called on an existing constant; it maps each of 0 to 8 back to
     * its constant and throws RuntimeException for any other int.
     */
    public LogLevel valueOf(int level) {
        if (NOTHING.value() == level) {
            return NOTHING;
        } else if (VERBOSE.value() == level) {
            return VERBOSE;
        } else if (DEBUG.value() == level) {
            return DEBUG;
        }else if (INFO.value() == level) {
            return INFO;
        } else if (WARN.value() == level) {
            return WARN;
        } else if (ERROR.value() == level) {
            return ERROR;
        }else if (ASSERT.value() == level) {
            return ASSERT;
        } else if (INTERNAL.value() == level) {
            return INTERNAL;
        }  else if (ALL.value() == level) {
            return ALL;
        } else {
            throw new RuntimeException("not the value of LogLevel");
        }
    }

    public int value() {
        return level;
    }

}
