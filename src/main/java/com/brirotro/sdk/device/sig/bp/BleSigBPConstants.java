/*
 * Names the keys under which the values of a Bluetooth SIG blood-pressure reading are stored, and
 * gives the list of those names.
 */
package com.brirotro.sdk.device.sig.bp;

import com.brirotro.sdk.model.common.DataType;
import com.brirotro.sdk.utils.ObjectUtils;

import java.util.List;

/**
 * Data keys of the Bluetooth SIG blood-pressure readings.
 */
public class BleSigBPConstants {

    public static class DataKeys extends DataType.DataKey {
        public static String sys = "sys";
        public static String dia = "dia";
        public static String heartRate = "heartRate";
        public static String hsdValue = "hsdValue";
        public static String arrhythmia = "arrhythmia";
        public static String productType = "productType";
        public static String unit = "unit";
        public static String userId = "userId";

        private static List<String> dataKeyFields;

        /**
         * Builds the name list with ObjectUtils.getFieldsNameList on the first call and caches it;
         * synchronized so two threads racing on that first call do not both build it, while later
         * calls return the cached list.
         */
        public static synchronized List<String> getKeyNameList() {
            if (dataKeyFields == null) {
                dataKeyFields = ObjectUtils.getFieldsNameList(DataKeys.class);
            }
            return dataKeyFields;
        }
    }
}
