/*
 * Converts between colon-separated Bluetooth addresses and bare MAC strings by stripping or
 * inserting colons. Both methods return an empty string for null or empty input.
 */
package com.ellelor.sdk.utils;

import android.text.TextUtils;

public class BluetoothUtils {
    /**
     * 将地址转换为MAC，过滤掉其中的冒号
     *
     * @param address 地址(带冒号)
     * @return String MAC
     */
    public static String addressToMac(String address) {
        // 为空时返回空字符串
        if (address == null || TextUtils.isEmpty(address)) {
            return "";
        }

        // Example: "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF".
        return address.replace(":", "");
    }

    /**
     * 将MAC转换为地址，在其中插入冒号
     *
     * @param mac MAC
     * @return String 地址(带冒号)
     */
    public static String macToAddress(String mac) {
        // 为空或长度不对时返回空字符串
        if (mac == null || TextUtils.isEmpty(mac) || mac.length() < 12) {
            // Inputs shorter than 12 characters cannot fill six pairs, so they return "".
            return "";
        }

        // 拆分MAC
        StringBuilder sbMac = new StringBuilder();
        // Only the first 12 characters are read, so any extra characters are ignored.
        String[] macArry = new String[6];
        for (int i = 0; i < macArry.length; i++) {
            // For "AABBCCDDEEFF", i = 2 takes characters 4 to 5, giving "CC".
            macArry[i] = mac.substring(i * 2, i * 2 + 2);
        }
        // 重新组合
        sbMac.append(macArry[0]);
        for (int i = 1; i < 6; i++) {
            sbMac.append(":").append(macArry[i]);
        }

        return sbMac.toString();
    }
}
