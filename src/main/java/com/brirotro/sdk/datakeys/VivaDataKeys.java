package com.brirotro.sdk.datakeys;

/**
 * Keys of the extra values that device drivers put into a sample besides the common data keys.
 */
public class VivaDataKeys {

    public static class ExtraDataKeys {
        public static final String temperature = "temperature";
        public static final String temperatureValue = "temperatureValue";
        public static final String firmwareVersion = "firmwareVersion";
        public static final String rawTemperature = "rawTemperature";
        public static final String displayTemperature = "displayTemperature";
        public static final String temperatureStatus = "temperatureStatus";
    }
}
