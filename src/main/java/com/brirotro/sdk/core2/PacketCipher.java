/*
 * Runs AES in CCM mode over hex-encoded messages, with a key hashed from a key string and a device
 * id, and offers helpers that convert between bytes, hex and text. encryptMessage calls deriveKey,
 * turns the nonce, header and data into bytes with hexToBytes, and returns the processed bytes
 * through bytesToHex. It returns "-1" when processing or the tag check fails.
 */
package com.brirotro.sdk.core2;

import com.brirotro.vdiutility.viLog;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.spongycastle.crypto.DataLengthException;
import org.spongycastle.crypto.InvalidCipherTextException;
import org.spongycastle.crypto.engines.AESEngine;
import org.spongycastle.crypto.modes.CCMBlockCipher;
import org.spongycastle.crypto.params.AEADParameters;
import org.spongycastle.crypto.params.KeyParameter;

public class PacketCipher {

    public static final String logTag = "@@@VDISecurity";

    public static String encryptMessage(String key, String deviceId, String sRandom, String headerHex, String sData, int micByteCount) {
        byte[] derivedKey = deriveKey(key, deviceId, micByteCount);

        byte[] byteKey;
        // With 4 MIC bytes the 16-byte digest prefix is the key itself; otherwise the 8-byte
        // prefix becomes 16 uppercase hex characters, whose bytes form a 16-byte key.
        if (micByteCount != 4) {
            byteKey = bytesToHex(derivedKey).toUpperCase().getBytes();
        } else {
            byteKey = derivedKey;
        }
        byte[] bytesRandom = hexToBytes(sRandom);
        byte[] bytesHeader = hexToBytes(headerHex);
        byte[] bytesMessage = hexToBytes(sData);

        int macBitSize = 32;
        // Only 8 selects a 64-bit tag; every other count uses 32 bits.
        if (micByteCount == 8) {
            macBitSize = 64;
        }

        AEADParameters cipherParam = new AEADParameters(new KeyParameter(byteKey), macBitSize, bytesRandom, bytesHeader);
        CCMBlockCipher cipher = new CCMBlockCipher(new AESEngine());
        // init with false sets CCM to its decrypting direction. sData is read as data followed by
        // a tag of macBitSize bits, headerHex is authenticated as associated data, and doFinal
        // checks the tag.
        cipher.init(false, cipherParam);

        // message
        byte[] output = new byte[cipher.getOutputSize(bytesMessage.length)];
        // output holds getOutputSize bytes, which in this direction is the data length minus the
        // tag bytes.
        try {
            cipher.processBytes(bytesMessage, 0, bytesMessage.length, output, 0);
        } catch (DataLengthException exception) {
            viLog.d(logTag, exception.getMessage());
            return "-1";
        } catch (IllegalStateException exception) {
            viLog.d(logTag, exception.getMessage());
            return "-1";
        }
        try {
            // InvalidCipherTextException here means the tag did not match the data, nonce, header
            // and key.
            cipher.doFinal(output, 0);
        } catch (IllegalStateException exception) {
            viLog.d(logTag, exception.getMessage());
            return "-1";
        } catch (InvalidCipherTextException exception) {
            viLog.d(logTag, exception.getMessage());
            return "-1";
        }

        // MIC
        String sMIC =  bytesToHex(cipher.getMac());

        String aSData = bytesToHex(output);
        return new String(aSData);
    }

    public static String bytesToHex(byte[] hashInBytes) {
        StringBuilder sb = new StringBuilder("");
        // Each byte becomes two lowercase hex digits: 10 gives "0a", and -1 masked with 0xFF gives
        // "ff". Null or empty input returns null, not an empty string.
        if (hashInBytes != null && hashInBytes.length > 0) {
            for (int count = 0; count < hashInBytes.length; count++) {
                String str = Integer.toHexString(hashInBytes[count] & 0xFF);
                if (str.length() < 2) {
                    sb.append(0);
                }
                sb.append(str);
            }
            return sb.toString();
        } else {
            return null;
        }
    }

    public static String hexToText(String hex){
        String result = "";
        for (int i = 0; i < hex.length()/2; i++) {
            String temp = hex.substring(i*2,i*2+2);
            int decimal = Integer.valueOf(temp, 16);
            // The cast through byte sign-extends values of 0x80 and above, so "80" yields char
            // 0xFF80; an odd trailing digit is ignored.
            result = result + (char) (byte) decimal;
        }
        return result;
    }

    // SHA-256 over the first 8 key bytes followed by the first 4 sensor id bytes
    public static byte[] deriveKey(String session_key, String sSensorId, int nMicByteCount) {
        // getBytes uses the platform charset. The key needs at least 8 bytes and sSensorId at
        // least 8 hex digits, or the copies throw ArrayIndexOutOfBoundsException.
        byte[] aKey = session_key.getBytes();
        byte[] aSensorId = hexToBytes(sSensorId);
        byte[] aInput = new byte[12];
        int n;
        for (n = 0; n < 8; n++) {
            aInput[n] = aKey[n];
        }
        for (n = 8; n < 12; n++) {
            aInput[n] = aSensorId[n - 8];
        }
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        md.update(aInput);
        byte[] data = md.digest();
        byte[] newData;
        // 16 digest bytes serve directly as the AES key; 8 bytes are widened to 16 through hex
        // text in encryptMessage.
        if (nMicByteCount == 4) {
            newData = new byte[16];
            for (n = 0; n < 16; n++) {
                newData[n] = data[n];
            }
        } else {
            newData = new byte[8];
            for (n = 0; n < 8; n++) {
                newData[n] = data[n];
            }
        }
        return newData;
    }

    public static byte[] hexToBytes(String hex) {
        int length = hex.length();
        byte[] result = new byte[length / 2];
        for (int i = 0; i < length; i += 2) {
            // Each pair of hex digits forms one byte, so "1f" gives 31; an odd length makes
            // charAt(i + 1) throw.
            result[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i+1), 16));
        }
        return result;
    }

    public static String textToHex(String str){
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < str.length(); i++){
            // Digits are not zero-padded, so a char below 0x10 adds only one digit ("\n" gives
            // "a") and the result may not split back into pairs for hexToText.
            String s = Integer.toHexString(str.charAt(i));
            sb.append(s);
        }
        return sb.toString();
    }

}
