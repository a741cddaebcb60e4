/*
 * Names the keys under which the values of a Bluetooth SIG glucose reading are stored, from the
 * glucose value and unit to sequence number and status, and gives the list of those names.
 */
package com.brirotro.sdk.device.sig.glucose;

import com.brirotro.sdk.model.common.DataType;
import com.brirotro.sdk.utils.ObjectUtils;

import java.util.List;

/**
 * Data keys of the Bluetooth SIG glucose readings.
 */
public class BleSigGlucoseConstants {

    public static class DataKeys extends DataType.DataKey {
        public static String unit = "unit";
        public static String glucose = "glucose";
        public static String bgmLocation = "bgmLocation";
        public static String bgmType = "bgmType";
        public static String sequenceNumber = "sequenceNumber";
        public static String context = "context";
        public static String status = "status";
        public static String productType = "productType";
        public static String manufacturer = "manufacturer";

        private static List<String> dataKeyFields;

        /**
         * Computes the name list lazily on the first call and keeps it in dataKeyFields;
         * synchronized, so concurrent callers see one list, and once set, each later call returns
         * that same object.
         */
        public static synchronized List<String> getKeyNameList() {
            if (dataKeyFields == null) {
                dataKeyFields = ObjectUtils.getFieldsNameList(DataKeys.class);
            }
            return dataKeyFields;
        }
    }
}
