package com.brirotro.sdk.common.utils;

public class CharUtils {

    /** True when every char is 7-bit ASCII. */
    public static boolean isASCIIString(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) > 0x7f) {
                return false;
            }
        }
        return true;
    }
}
