/*
 * Builds byte payloads for an opcode-based command set. Each payload starts with a one-byte
 * opcode. An optional operand follows: none, a UINT8 or UINT16 integer, or a 16-bit SFLOAT,
 * written little-endian. When crc is true, a 2-byte CRC-16/MCRF4XX over all preceding bytes comes
 * last. The per-opcode builders only choose the opcode and operand and hand them to
 * buildByteCommand, buildIntCommand or buildFloatCommand, while buildSetupCommand lays out a
 * longer fixed record. Each of these sizes its buffer with two spare bytes when crc is set, and
 * appendChecksum, the shared last step, fills exactly those two bytes.
 */
package com.brirotro.sdk.command3;

import android.bluetooth.BluetoothGattCharacteristic;

import androidx.annotation.FloatRange;
import androidx.annotation.IntRange;

import no.nordicsemi.android.ble.common.profile.cgm.CGMTypes;
import no.nordicsemi.android.ble.common.util.CRC16;
import no.nordicsemi.android.ble.data.Data;
import no.nordicsemi.android.ble.data.MutableData;

public final class CgmOpsCommands implements CGMTypes {

    /**
     * Opcode values written as byte 0 of every payload built below.
     */
    public static final byte OPCODE_1 = 1;
    public static final byte OPCODE_2 = 2;
    public static final byte OPCODE_4 = 4;
    public static final byte OPCODE_5 = (byte) 5;
    public static final byte OPCODE_7 = (byte) 7;
    public static final byte OPCODE_8 = (byte) 8;

    public static final byte OPCODE_10 = (byte) 10;
    public static final byte OPCODE_11 = (byte) 11;
    public static final byte OPCODE_13 = (byte) 13;
    public static final byte OPCODE_14 = (byte) 14;
    public static final byte OPCODE_16 = (byte) 16;
    public static final byte OPCODE_17 = (byte) 17;
    public static final byte OPCODE_19 = (byte) 19;
    public static final byte OPCODE_20 = (byte) 20;
    public static final byte OPCODE_22 = (byte) 22;
    public static final byte OPCODE_23 = (byte) 23;

    public static final byte OPCODE_25 = (byte) 25;
    public static final byte OPCODE_26 = (byte) 26;
    public static final byte OPCODE_27 = (byte) 27;

    /**
     * Writes 0xFF as a single UINT8 operand, giving 2 bytes, or 4 with the CRC; the output is
     * byte-for-byte the same as buildOpcode1Command.
     */
    public static Data buildOpcode1AltCommand(final boolean crc) {
        return buildIntCommand(OPCODE_1, 0xFF, BluetoothGattCharacteristic.FORMAT_UINT8, crc);
    }

    public static Data buildOpcode1Command(final boolean crc) {
        return buildIntCommand(OPCODE_1, 0xFF, BluetoothGattCharacteristic.FORMAT_UINT8, crc);
    }

    /**
     * No operand: the payload is the opcode alone, 1 byte, or 3 with the CRC at bytes 1–2.
     */
    public static Data buildOpcode2Command(final boolean crc) {
        return buildByteCommand(OPCODE_2, crc);
    }

    /**
     * Two-byte little-endian operand: 300 s is written as 0x2C 0x01 after the opcode, 3 bytes in
     * all, or 5 with the CRC.
     */
    public static Data buildOpcode5Command(@IntRange(from = 0) final int secs, final boolean crc) {
        return buildIntCommand(OPCODE_5, secs, BluetoothGattCharacteristic.FORMAT_UINT16, crc);
    }

    /**
     * 0xFFFF fills both operand bytes, the largest value a UINT16 can hold.
     */
    public static Data buildOpcode5MaxCommand(final boolean crc) {
        return buildIntCommand(OPCODE_5, 0xFFFF, BluetoothGattCharacteristic.FORMAT_UINT16, crc);
    }

    public static Data buildOpcode8Command(final boolean crc) {
        return buildByteCommand(OPCODE_8, crc);
    }

    public static Data buildOpcode11Command(final boolean crc) {
        return buildByteCommand(OPCODE_11, crc);
    }

    public static Data buildOpcode14Command(final boolean crc) {
        return buildByteCommand(OPCODE_14, crc);
    }

    public static Data buildOpcode17Command(final boolean crc) {
        return buildByteCommand(OPCODE_17, crc);
    }

    public static Data buildOpcode20Command(final boolean crc) {
        return buildByteCommand(OPCODE_20, crc);
    }

    public static Data buildOpcode25Command(final boolean crc) {
        return buildByteCommand(OPCODE_25, crc);
    }

    public static Data buildOpcode26Command(final boolean crc) {
        return buildByteCommand(OPCODE_26, crc);
    }

    public static Data buildOpcode23Command(final boolean crc) {
        return buildByteCommand(OPCODE_23, crc);
    }

    public static Data buildOpcode27Command(final boolean crc) {
        return buildByteCommand(OPCODE_27, crc);
    }

    /**
     * The value is stored as a 16-bit SFLOAT with a 4-bit exponent and a 12-bit mantissa, so only
     * limited precision reaches the payload; the same holds for the other float builders below.
     */
    public static Data buildOpcode7Command(@FloatRange(from = 0.0F) final float high, final boolean crc) {
        return buildFloatCommand(OPCODE_7,high, crc);
    }

    public static Data buildOpcode22Command(@FloatRange(from = 0.0F) final float val, final boolean crc) {
        return buildFloatCommand(OPCODE_22,val, crc);
    }

    public static Data buildOpcode16Command(@FloatRange(from = 0.0F) final float val, final boolean crc) {
        return buildFloatCommand(OPCODE_16,val, crc);
    }

    public static Data buildOpcode19Command(@FloatRange(from = 0.0F) final float low, final boolean crc) {
        return buildFloatCommand(OPCODE_19,low, crc);
    }

    public static Data buildOpcode13Command(@FloatRange(from = 0.0F) final float fall, final boolean crc) {
        return buildFloatCommand(OPCODE_13,fall, crc);
    }

    public static Data buildOpcode10Command(@FloatRange(from = 0.0F) final float rise, final boolean crc) {
        return buildFloatCommand(OPCODE_10,rise, crc);
    }

    /**
     * The operand is written as UINT8, so one operand byte is reserved: 2 bytes, or 4 with the
     * CRC.
     */
    public static Data buildOpcode1IntervalCommand(@IntRange(from = 0, to = 0xFFFF) final int secs, final boolean crc) {
        return buildIntCommand(OPCODE_1, secs, BluetoothGattCharacteristic.FORMAT_UINT8, crc);
    }

    /**
     * Fixed 11-byte record: opcode at 0, SFLOAT at 1–2, interval UINT16 at 3–4, a packed byte at
     * 5, averaging UINT16 at 6–7 and zeros at 8–10, with the CRC at 11–12 when requested. In the
     * packed byte only the low 4 bits of each input survive, so deviation 5 and cal 9 give 0x59,
     * and cal 18 is written as 2.
     */
    public static Data buildSetupCommand(@FloatRange(from = 0.0F) final float unreliable, final int cal, final int deviation, @IntRange(from = 0, to = 0xFFFF) final int interval, @IntRange(from = 0, to = 0xFFFF) final int averaging, final boolean crc) {
        final MutableData data = new MutableData(new byte[11 + (crc ? 2 : 0)]);
        data.setByte(CgmOpsCommands.OPCODE_4, 0);

        data.setValue(unreliable, BluetoothGattCharacteristic.FORMAT_SFLOAT, 1);
        data.setValue(interval, BluetoothGattCharacteristic.FORMAT_UINT16, 3);
        // high nibble: deviation, low nibble: cal
        data.setValue(((deviation & 0x0F) << 4) | (cal & 0x0F), BluetoothGattCharacteristic.FORMAT_UINT8, 5);
        data.setValue(averaging, BluetoothGattCharacteristic.FORMAT_UINT16, 6);

        // Bytes 8–10 stay zero and are still covered by the CRC.
        data.setValue(0, BluetoothGattCharacteristic.FORMAT_UINT16, 8);
        data.setValue(0, BluetoothGattCharacteristic.FORMAT_UINT8, 10);

        return appendChecksum(data, crc);
    }

    /**
     * Computes the CRC over bytes 0 to size−3 and writes it little-endian into the last two bytes,
     * so callers must have sized the buffer with those two extra bytes; otherwise the CRC would
     * overwrite the operand. With crc false the buffer is returned unchanged.
     */
    public static Data appendChecksum(final MutableData data, final boolean crc) {
        if (crc) {
            final int offset = data.size() - 2;
            final int checksum = CRC16.MCRF4XX(data.getValue(), 0, offset);
            data.setValue(checksum, BluetoothGattCharacteristic.FORMAT_UINT16, offset);
            return data;
        }
        return data;
    }

    /**
     * Opcode plus a 2-byte SFLOAT operand: 3 bytes, or 5 with the CRC.
     */
    public static Data buildFloatCommand(final byte opCode, final float value, final boolean crc) {
        final MutableData data = new MutableData(new byte[3 + (crc ? 2 : 0)]);
        data.setByte(opCode, 0);
        data.setValue(value, BluetoothGattCharacteristic.FORMAT_SFLOAT, 1);
        return appendChecksum(data, crc);
    }

    /**
     * The low nibble of an Android format constant is its byte width, so FORMAT_UINT8 reserves 1
     * operand byte and FORMAT_UINT16 reserves 2. A UINT16 command with CRC is 1+2+2 = 5 bytes.
     */
    public static Data buildIntCommand(final byte opCode, final int value, final int format, final boolean crc) {
        final MutableData data = new MutableData(new byte[1 + (format & 0x0F) + (crc ? 2 : 0)]);
        data.setByte(opCode, 0);
        data.setValue(value, format, 1);
        return appendChecksum(data, crc);
    }

    public static Data buildByteCommand(final byte opCode, final boolean crc) {
        final MutableData data = new MutableData(new byte[1 + (crc ? 2 : 0)]);
        data.setByte(opCode, 0);
        return appendChecksum(data, crc);
    }
}
