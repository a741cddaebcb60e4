/*
 * Names the keys under which the values of a BP5S reading are stored, and lists those names on
 * request.
 */
package com.brirotro.sdk.device.bp5s;

import com.brirotro.sdk.model.common.DataType;
import com.brirotro.sdk.utils.ObjectUtils;

import java.util.List;

/**
 * Data keys of the BP5S blood-pressure readings.
 */
public class BP5SConstant {

    public static class DataKeys extends DataType.DataKey {
        public static String sys = "sys";
        public static String dia = "dia";
        public static String heartRate = "heartRate";
        public static String hsdValue = "hsdValue";
        public static String arrhythmia = "arrhythmia";
        public static String unit = "unit";

        private static List<String> dataKeyFields;

        /**
         * Fills the cached list on the first call; being synchronized, concurrent first calls
         * cannot both fill it, and once it holds a list every later call returns that same object.
         */
        public static synchronized List<String> getKeyNameList() {
            if (dataKeyFields == null) {
                dataKeyFields = ObjectUtils.getFieldsNameList(DataKeys.class);
            }
            return dataKeyFields;
        }
    }
}
