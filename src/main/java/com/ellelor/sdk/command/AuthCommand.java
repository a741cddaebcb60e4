/*
 * Runs a challenge–response handshake using XXTEA: buildChallenge makes and keeps a fresh 16-byte
 * R1, and deciphering checks the peer's reply against it and, on a match, answers with the peer's
 * R2 encrypted under a derived key. R1 lives in a field, so buildChallenge must come before
 * deciphering, and a new challenge replaces the value the reply is checked against.
 */
package com.ellelor.sdk.command;

import org.xxtea.XXTEA;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.Log;

import java.security.SecureRandom;
import java.util.Arrays;

public class AuthCommand extends BaseCommand {

    private final String tag = AuthCommand.class.getSimpleName();

    private byte[] rlRand = new byte[16];// R1
    private byte[] rlRandStroke = new byte[20];// R1 stroke
    private byte[] rl_back = new byte[16];// R1 back
    private byte[] rl2 = new byte[16];// R2
    private byte[] rl2Stroke = new byte[16];// R2 stroke
    private byte[] k = new byte[16];

    /**
     * The frame is cmd, 0xFA, then R1, 18 bytes in all.
     */
    public byte[] buildChallenge(byte cmd) {
        byte[] data = sendNext();
        int size = 2 + data.length;
        byte[] retData = new byte[size];
        retData[0] = cmd;
        retData[1] = (byte) 0xFA;
        for (int i = 2; i < size; i++) {
            retData[i] = data[i - 2];
        }
        return retData;
    }

    private byte[] sendNext() {
        SecureRandom rand = new SecureRandom();
        rand.nextBytes(rlRand);
        for (int i = 0; i < 16; i++) {
            // Negative bytes are negated, so 0xF0 (-16) becomes 16; -128 negates to itself once
            // cast back to byte.
            if (rlRand[i] < 0) {
                rlRand[i] = (byte) (0 - rlRand[i]);
            }
        }
        Log.v(tag, "R1: " + ByteBufferUtil.Bytes2HexString(rlRand));
        return rlRand;
    }

    private byte[] buildResponse(byte[] data, byte cmd) {
        int size = 2 + data.length;
        byte[] retData = new byte[size];
        retData[0] = cmd;
        retData[1] = (byte) 0xFC;
        for (int i = 2; i < size; i++) {
            retData[i] = data[i - 2];
        }
        return retData;
    }

    public byte[] deciphering(byte[] data, byte cmd, byte[] seed) {
        // Offsets 0–15 are R2, 16–35 the 20-byte encrypted R1, and 36–51 the key material k. A
        // reply of any other length is not split, and the values from the previous call are used.
        if (data.length == 52) {
            for (int i = 0; i < data.length; i++) {
                if (i < 16) {
                    rl2[i] = data[i];
                } else if (i < 36) {
                    rlRandStroke[i - 16] = data[i];
                } else if (i < 52) {
                    k[i - 36] = data[i];
                }
            }
        }
        // The working key is k encrypted under the caller's seed; it both decrypts R1 and encrypts
        // R2.
        byte[] kk = XXTEA.encrypt(k, seed);
        Log.v(tag, "R1_stroke:" + ByteBufferUtil.Bytes2HexString(rlRandStroke));

        rl_back = XXTEA.decrypt(rlRandStroke, kk);
        Log.v(tag, "R1:" + ByteBufferUtil.Bytes2HexString(rlRand));
        Log.v(tag, "R1_back:" + ByteBufferUtil.Bytes2HexString(rl_back));
        if (Arrays.equals(rl_back, rlRand)) {
            rl2Stroke = XXTEA.encrypt(rl2, kk);
            Log.v(tag, "R2_stroke:" + ByteBufferUtil.Bytes2HexString(rl2Stroke));
            return buildResponse(rl2Stroke, cmd);
        } else {
            return null;
        }
    }
}
