/*
 * Groups the enums shared by the reader and its listener. checkBle returns a CHECKBLE_STATUS_TYPE
 * value, and onTemperatureAbnormalStatusUpdate receives an ABNORMAL_TEMPERATURE_STATUS value.
 */
package com.brirotro.vdireader;

/**
 * The states reported by the VV200 thermometer reader.
 */
public class VDIType {

    public enum CHECKBLE_STATUS_TYPE {
        RESULT_OK,
        SYSTEM_NOT_SUPPORT_BLE,
        SYSTEM_BLE_NOT_ENABLED,
        SYSTEM_LOCATION_NOT_ENABLED,
        SYSTEM_BLUETOOTH_SCAN_NOT_ENABLE,
        SYSTEM_BLUETOOTH_CONNECT_NOT_ENABLED
    }

    public enum DEVICE_TYPE {
        NORMAL,
        ENCRYPTED,
        CACHED
    }

    public enum TEMPERATURE_STATUS {
        NORMAL,
        WARMUP
    }

    public enum FRAME_STATUS {
        REALTIME,
        HISTORY
    }

    public enum CHARGER_BATTERY_STATUS {
        NORMAL,
        LOW
    }

    public enum ABNORMAL_TEMPERATURE_STATUS {
        LOW_TEMPERATURE,
        LOW_TEMPERATURE_WARMUP
    }
}
