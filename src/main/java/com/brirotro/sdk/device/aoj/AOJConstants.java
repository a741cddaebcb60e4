package com.brirotro.sdk.device.aoj;

import com.brirotro.sdk.model.common.DataType;


/**
 * Data keys of the AOJ blood-pressure, SpO2 and thermometer readings.
 */
public class AOJConstants {

    public static class DataKeys extends DataType.DataKey {
        public static String measureIndex = "measureIndex";
        public static String measureMode = "measureMode";
        public static String CurOxiThr = "CurOxiThr";
        public static String HRLowThr = "HRLowThr";
        public static String HRHighThr = "HRHighThr";

    }
}
