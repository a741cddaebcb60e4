package com.brirotro.sdk.data;

import com.brirotro.sdk.model.Motion;
import com.brirotro.sdk.model.SampleData;
import com.brirotro.sdk.model.common.DataType;

import java.util.List;

/**
 * One record reassembled from a patch's frames: the samples (ECG, RRI and ACC appended under their
 * data keys), the frames' raw bytes and payload, the CRC the patch sent and whether it matched, and
 * the frame indexes that never arrived.
 */
public class DataRecord extends SampleData {

    public boolean crcOk;
    /** Whether every packet of the record arrived, in order. */
    public boolean complete;
    public boolean crcValid;
    public int crc;
    public int firmwareCrc;
    public byte[] rawBytes = new byte[0];
    public byte[] payload = new byte[0];
    public List<Integer> missingIndexes;

    public void addECG(int[] ecg) {
        int[] old = getData(DataType.DataKey.ecg);
        putData(DataType.DataKey.ecg, concat(old, ecg));
    }

    public void addRRI(int[] rri) {
        int[] old = getData(DataType.DataKey.rri);
        putData(DataType.DataKey.rri, concat(old, rri));
    }

    public void addACC(Motion[] acc) {
        Motion[] old = getData(DataType.DataKey.acc);
        if (old == null) {
            putData(DataType.DataKey.acc, acc.clone());
            return;
        }
        Motion[] all = new Motion[old.length + acc.length];
        System.arraycopy(old, 0, all, 0, old.length);
        System.arraycopy(acc, 0, all, old.length, acc.length);
        putData(DataType.DataKey.acc, all);
    }

    public void appendRaw(byte[] bytes) {
        rawBytes = concat(rawBytes, bytes);
    }

    public void appendPayload(byte[] bytes) {
        payload = concat(payload, bytes);
    }

    private static int[] concat(int[] a, int[] b) {
        if (a == null) {
            return b.clone();
        }
        int[] all = new int[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] all = new byte[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }
}
