package com.ellelor.communication.ins;

import org.xxtea.XXTEA;

/**
 * XXTEA as the devices' challenge and response use it: the data's length travels in a last word,
 * so 16 bytes encrypt to 20, and a key shorter than 16 bytes is padded with zeros.
 */
public final class XXTEA2 {

    private XXTEA2() {
    }

    public static byte[] encrypt(byte[] data, byte[] key) {
        return XXTEA.encrypt(data, key);
    }

    public static byte[] decrypt(byte[] data, byte[] key) {
        return XXTEA.decrypt(data, key);
    }
}
