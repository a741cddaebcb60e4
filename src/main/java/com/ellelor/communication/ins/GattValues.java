package com.ellelor.communication.ins;

/**
 * Values of the Bluetooth SIG health profiles, read little-endian.
 */
final class GattValues {

    static final String BATTERY_LEVEL = "00002a19-0000-1000-8000-00805f9b34fb";
    static final String RECORD_ACCESS_CONTROL_POINT = "00002a52-0000-1000-8000-00805f9b34fb";
    /** Record access control point: report all stored records. */
    static final byte[] REPORT_ALL_RECORDS = {0x01, 0x01};

    private GattValues() {
    }

    static int uint16(byte[] data, int offset) {
        return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8;
    }

    /** IEEE 11073 16-bit float: a 4-bit exponent over a 12-bit mantissa, both signed. */
    static float sfloat(byte[] data, int offset) {
        int raw = uint16(data, offset);
        int mantissa = raw & 0x0FFF;
        int exponent = raw >> 12;
        if (mantissa >= 0x0800) {
            mantissa -= 0x1000;
        }
        if (exponent >= 0x8) {
            exponent -= 0x10;
        }
        return (float) (mantissa * Math.pow(10, exponent));
    }

    /** A date time field: year (2 bytes), month, day, hours, minutes, seconds. */
    static String dateTime(byte[] data, int offset) {
        return String.format(java.util.Locale.US, "%04d-%02d-%02d %02d:%02d:%02d", uint16(data, offset),
                data[offset + 2], data[offset + 3], data[offset + 4], data[offset + 5], data[offset + 6]);
    }
}
