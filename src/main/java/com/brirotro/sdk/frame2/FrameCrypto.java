/*
 * Encrypts and decrypts byte arrays with BlockCipher in 16-byte blocks and leaves any trailing
 * partial block unchanged. Keys come either from a string or from buildKey, which packs a serial
 * number and a 2-character hardware version into 16 bytes.
 */
package com.brirotro.sdk.frame2;

import com.brirotro.sdk.cipher.BlockCipher;
import com.brirotro.sdk.common.utils.StringUtils;
import com.brirotro.sdk.utils.ArrayUtils;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class FrameCrypto {
    /**
     * 加密密钥是 SN(14bytes) + HW_Version(2bytes)
     *
     * @param sn sn
     * @param hw hw 必须为2位, "0" 视为 "00"
     * @return 密钥, SN 不足14字节时以0补齐
     */
    public static byte[] buildKey(String sn, String hw) {
        if (hw.equals("0")) {
            hw = "00";
        }
        // Rejects an empty sn, and any hw that is not 2 characters once the "0" case has been
        // widened.
        if (StringUtils.isEmpty(sn) || StringUtils.isEmpty(sn) || hw.length() != 2) {
            throw new RuntimeException("error input: sn = " + sn + ", hw = " + hw);
        }

        byte[] bytes = new byte[16];
        // getBytes uses the platform default charset, so the byte length can differ from the
        // character count for non-ASCII input.
        byte[] snBytes = sn.getBytes();
        int length = snBytes.length;
        // A short sn fills bytes 0 to length - 1, zeros run up to byte 13, and hw goes to bytes 14
        // and 15; sn "ABC" gives 3 sn bytes, 11 zeros and 2 hw bytes.
        if (length < 14) {
            System.arraycopy(snBytes, 0, bytes, 0, length);
            for (int i = length; i < 14; i++) {
                bytes[i] = 0;
            }
            System.arraycopy(hw.getBytes(), 0, bytes, 14, 2);
        } else if (sn.length() == 14) {
            bytes = (sn + hw).getBytes();
        } else {
            // Longer serials are cut to their first 14 characters.
            bytes = (sn.substring(0, 14) + hw).getBytes();
        }
        return bytes;
    }

    public static byte[] encryptWithSn(byte[] bytes, String sn, String hw) {
        byte[] leftover = new byte[0];
        byte[] blocks = bytes;
        // Only whole blocks go to the cipher: 37 bytes give mod 32, so 32 bytes are encrypted and
        // the last 5 are appended unchanged.
        if (bytes.length % 16 != 0) {
            int mod = bytes.length / 16 * 16;
            blocks = Arrays.copyOfRange(bytes, 0, mod);
            leftover = Arrays.copyOfRange(bytes, mod, bytes.length);
        }

        byte[] encrypted = BlockCipher.encrypt(blocks, buildKey(sn, hw));
        return ArrayUtils.contact(encrypted, leftover);
    }

    public static byte[] encrypt(byte[] bytes, String key) throws UnsupportedEncodingException {
        byte[] leftover = new byte[0];
        byte[] blocks = bytes;
        if (bytes.length % 16 != 0) {
            int mod = bytes.length / 16 * 16;
            blocks = Arrays.copyOfRange(bytes, 0, mod);
            leftover = Arrays.copyOfRange(bytes, mod, bytes.length);
        }
        byte[] encrypted = BlockCipher.encryptWithKey(blocks, key);
        return ArrayUtils.contact(encrypted, leftover);
    }

    public static byte[] decryptWithSn(byte[] bytes, String sn, String hw) {
        byte[] key = buildKey(sn, hw);
        // Uses the same key derivation as encryptWithSn.
        return decrypt(bytes, key);
    }


    public static byte[] decrypt(byte[] bytes, byte[] key) {
        byte[] leftover = new byte[0];
        byte[] blocks = bytes;
        // As in encryption, a partial last block is passed through as it is.
        if (bytes.length % 16 != 0) {
            int mod = bytes.length / 16 * 16;
            blocks = Arrays.copyOfRange(bytes, 0, mod);
            leftover = Arrays.copyOfRange(bytes, mod, bytes.length);
        }

        byte[] decrypted = BlockCipher.decrypt(blocks, key);
        return ArrayUtils.contact(decrypted, leftover);
    }

    public static byte[] decryptWithKey(byte[] bytes, String key) throws UnsupportedEncodingException {
        byte[] leftover = new byte[0];
        byte[] blocks = bytes;
        if (bytes.length % 16 != 0) {
            int mod = bytes.length / 16 * 16;
            blocks = Arrays.copyOfRange(bytes, 0, mod);
            leftover = Arrays.copyOfRange(bytes, mod, bytes.length);
        }
        byte[] decrypted = BlockCipher.decryptWithKey(blocks, key);
        return ArrayUtils.contact(decrypted, leftover);
    }
}
