package com.brirotro.sdk.command.checkmeo2.utils;

import com.brirotro.sdk.loader.NativeLoader;

public class CRC8 {
    static {
        // Loads the native library once, when this class is first used and before crc8 can run.
        NativeLoader.loadLibrary();
    }

    /**
     * 校验crc8
     *
     * @param bytes 需要校验的字节数组
     * @return crc8 校验的值 int
     */
    public static int crc8(byte[] bytes) {
        return CRC8Java.crc8(bytes);
    }
}
