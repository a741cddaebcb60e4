package com.brirotro.sdk.keys;

/**
 * Keys of the free extra values that a stored sample may carry.
 */
public class SampleKeys {

    public static class ExtraDataKeys {
        public static final String firstTextKey = "firstTextKey";
        public static final String secondTextKey = "secondTextKey";
        public static final String thirdTextKey = "thirdTextKey";
        public static final String intKey = "intKey";
    }
}
