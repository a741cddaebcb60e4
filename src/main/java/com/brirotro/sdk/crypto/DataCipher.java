package com.brirotro.sdk.crypto;

import com.brirotro.sdk.frame2.FrameCrypto;

/**
 * Decrypts a patch's encrypted data packets.
 */
public class DataCipher {

    /**
     * Decrypts the packet in place, with the key that the patch derives from the given serial and
     * hardware version, so that the caller reads the plain bytes from the same array.
     */
    public static void decrypt(byte[] data, String sn, String hwVersion) {
        byte[] plain = FrameCrypto.decryptWithSn(data, sn, hwVersion);
        System.arraycopy(plain, 0, data, 0, Math.min(plain.length, data.length));
    }
}
