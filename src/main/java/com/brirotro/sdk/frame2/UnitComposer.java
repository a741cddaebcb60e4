package com.brirotro.sdk.frame2;

import com.brirotro.sdk.arrays.ArrayUtils2;
import com.brirotro.sdk.common.utils.ByteUtils;
import com.brirotro.sdk.fields.ProtocolValue;
import com.brirotro.sdk.model.Motion;
import com.brirotro.sdk.parser.FrameField;
import com.brirotro.sdk.model.common.DataType;
import com.brirotro.sdk.protocol.AbsProtocol;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Joins the units of one second into one sample: each unit is two length bytes (big-endian) and
 * that many bytes starting with its type. 0x6B and 0x6C give the time and ECG (EcgUnit), the
 * accelerometer types the motions (AccUnit), a 0x47 unit of sequence 6 the motions' offsets.
 */
public class UnitComposer implements Serializable {

    public transient AbsProtocol protocol;
    public ProtocolValue unitInfo;
    private final Map<String, Object> dataMap = new HashMap<>();

    public UnitComposer(AbsProtocol protocol) {
        this.protocol = protocol;
    }

    public void parse(byte[] units) {
        int[] ecg = new int[0];
        Motion[] acc = new Motion[0];
        int offset = 0;
        while (units != null && offset + 2 < units.length) {
            int length = ByteUtils.byte2UnsignedInt(units[offset], units[offset + 1]);
            byte[] unit = Arrays.copyOfRange(units, offset + 2, Math.min(units.length, offset + 2 + length));
            offset += 2 + length;
            if (unit.length == 0) {
                continue;
            }
            int type = unit[0] & 0xFF;
            if (type == 0x6B || type == 0x6C) {
                EcgUnit ecgUnit = new EcgUnit(protocol);
                ecgUnit.parse(unit.length, unit);
                if (ecgUnit.timestampSeconds >= 0 && !dataMap.containsKey(DataType.DataKey.time)) {
                    dataMap.put(DataType.DataKey.time, ecgUnit.timestampSeconds * 1000);
                }
                ecg = ArrayUtils2.concat(ecg, ecgUnit.ecg);
            } else if (type == 0x47 && unit.length > 5 && (unit[5] & 0xFF) == 0x06) {
                AccOffsetUnit offsets = new AccOffsetUnit();
                offsets.parse(unit.length, unit);
                dataMap.put(DataType.DataKey.accOffset, offsets.offsets);
            } else if (type == 0x0A || type == 0x19 || type == 0x32 || type == 0x7D || type == 0x47) {
                AccUnit accUnit = new AccUnit(unit[0]);
                accUnit.parse(unit.length, unit);
                Motion[] all = Arrays.copyOf(acc, acc.length + accUnit.motions.length);
                System.arraycopy(accUnit.motions, 0, all, acc.length, accUnit.motions.length);
                acc = all;
            }
        }
        dataMap.put(DataType.DataKey.ecg, ecg);
        dataMap.put(DataType.DataKey.acc, acc);
    }

    /** The sample's values; the packets add their own (crc) before building the sample. */
    public Map<String, Object> toDataMap() {
        if (unitInfo != null) {
            dataMap.put(FrameField.UNIT_INFO, unitInfo.value);
        }
        return dataMap;
    }
}
