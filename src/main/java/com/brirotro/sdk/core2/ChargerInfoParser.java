/*
 * Decodes fixed character positions of a hex scan record into a ChargerInfo. One 8-digit slice
 * goes through decodeVersionField to give the serial number, two single digits give the firmware
 * version, and one byte gives the battery status. padLeft and padNumber supply the zero padding.
 */
package com.brirotro.sdk.core2;

import com.brirotro.model.ChargerInfo;
import com.brirotro.vdireader.VDIType;

public class ChargerInfoParser {
    /**
     * scanResult must hold at least 62 hex characters, or substring throws
     * StringIndexOutOfBoundsException.
     */
    public static ChargerInfo parseChargerInfo(String scanResult) {
        String serviceData = scanResult.substring(48, 56);
        String deviceSerialNumber = decodeVersionField(serviceData, true);
        // Each version digit has its four bits flipped: "d" is 13, and 13 ^ 15 gives 2.
        int versionMajor = Integer.parseInt(scanResult.substring(46, 47), 16) ^ 0x0f;
        int versionMinor = Integer.parseInt(scanResult.substring(47, 48), 16) ^ 0x0f;
        String deviceFirmwareVersion = "V" + versionMajor + "." + versionMinor;

        // Status is NORMAL only when the byte at characters 60-61 is "ff", since only 0xFF ^ 0xFF
        // is 0; any other byte gives LOW.
        VDIType.CHARGER_BATTERY_STATUS deviceBatteryStatus = (Integer.parseInt(scanResult.substring(60, 62), 16) ^ 0xFF) == 0 ? VDIType.CHARGER_BATTERY_STATUS.NORMAL : VDIType.CHARGER_BATTERY_STATUS.LOW;
        return new ChargerInfo(deviceSerialNumber, deviceFirmwareVersion, deviceBatteryStatus, 0.28f);
    }

    public static String decodeVersionField(String encodedVersionString, boolean isVersionEncrypted) {
        String versionBinaryString;
        if (isVersionEncrypted) {
            long longVal = Long.parseLong(encodedVersionString, 16);
            // Eight hex digits fill only the low 32 bits, so after ~ the top 32 bits are ones and
            // toBinaryString gives exactly 64 digits; the last 32 are the inverted input.
            longVal = ~longVal;
            versionBinaryString = Long.toBinaryString(longVal);
            versionBinaryString = versionBinaryString.substring(32, 64);
        } else {
            long longVal = Long.parseLong(encodedVersionString, 16);
            // toBinaryString drops leading zeros, so padLeft restores the 32-digit width the
            // substrings below rely on.
            versionBinaryString = Long.toBinaryString(longVal);
            versionBinaryString = padLeft(versionBinaryString, 32);
        }
        // Digit 0 is skipped; digits 1-5 give area (0-31), 6-11 the product type (0-63) and 12-31
        // the product number (0-1048575). For example, unencrypted "00000001" yields area 0, type
        // "00" and number "00000001".
        int area = Integer.valueOf(versionBinaryString.substring(1, 6), 2);
        int productType = Integer.valueOf(versionBinaryString.substring(6, 12), 2);
        String productTypeStr = String.valueOf(productType);
        if (productTypeStr.length() < 2) {
            productTypeStr = '0' + productTypeStr;
        }
        int productNumber = Integer.valueOf(versionBinaryString.substring(12, 32), 2);
        String productNumberStr = padNumber(productNumber, 8);
        return (char) (area + 0x42) + productTypeStr + '.' + productNumberStr;
    }

    public static String padNumber(int i, int n) {
        return String.format("%0" + n + "d", i);
    }

    public static String padLeft(String str, int n) {
        if (str.length() >= n) {
            return str;
        }
        int fillerCount = n - str.length();
        for (int i = 0; i < fillerCount; i++) {
            str = '0' + str;
        }
        return str;
    }
}
