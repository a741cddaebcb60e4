package com.brirotro.sdk.cipher;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES on whole 16-byte blocks (ECB, no padding): the cipher of the patch data frames. The caller
 * leaves any shorter tail in plain text.
 */
public class BlockCipher {
    public static byte[] encrypt(byte[] data, byte[] key) {
        return run(Cipher.ENCRYPT_MODE, data, key);
    }

    public static byte[] decrypt(byte[] data, byte[] key) {
        return run(Cipher.DECRYPT_MODE, data, key);
    }

    public static byte[] encryptWithKey(byte[] data, String key) throws UnsupportedEncodingException {
        return encrypt(data, key.getBytes("UTF-8"));
    }

    public static byte[] decryptWithKey(byte[] data, String key) throws UnsupportedEncodingException {
        return decrypt(data, key.getBytes("UTF-8"));
    }

    private static byte[] run(int mode, byte[] data, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
