/*
 * Builds outgoing thermometer command frames for the TempCommand chosen at construction. getBytes
 * forms a body of 0x01, the command byte, a length byte and the value bytes. frame then adds 0xAA
 * in front and an XOR checksum of the body at the end. Only SyncTime, NewSyncTime and ConfigMode
 * carry a value; every other command sends a length of 0.
 */
package com.brirotro.sdk.temp;

import com.brirotro.sdk.bluetooth3.DeviceSyncSetting;
import com.brirotro.sdk.bluetooth3.CurrentTime;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class TempSetting extends DeviceSyncSetting {
    public TempMode mode;
    public int unit;

    public TempSetting(TempCommand cmd) {
        this.cmd = cmd.getCode();
    }

    @Override
    public int getCmd() {
        return this.cmd;
    }

    @Override
    public byte[] getBytes() {
        // Both time commands take the length byte from the actual time array. They differ only in
        // the flag passed to currentBytesCompact: false here and true for NewSyncTime. The 20-byte
        // buffer fits a value of up to 17 bytes.
        if (cmd == TempCommand.SyncTime.getCode()) {
            byte[] val = CurrentTime.currentBytesCompact(false);
            ByteBuffer bb = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
            bb.put((byte) 0x01);
            bb.put((byte) this.cmd); //cmd-0xD2
            bb.put((byte) val.length);
            bb.put(val); // val
            return frame(Arrays.copyOf(bb.array(), bb.position()));
        }

        if (cmd == TempCommand.NewSyncTime.getCode()) {
            byte[] val = CurrentTime.currentBytesCompact(true);
            ByteBuffer bb = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
            bb.put((byte) 0x01);
            bb.put((byte) this.cmd); //cmd-0xD8
            bb.put((byte) val.length);
            bb.put(val); // val
            return frame(Arrays.copyOf(bb.array(), bb.position()));
        }

        // ConfigMode sends a 2-byte value of mode code then unit. mode must be set first, or
        // getCode is called on null. The unit keeps its low 8 bits.
        if (cmd == TempCommand.ConfigMode.getCode()) {
            ByteBuffer bb = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
            bb.put((byte) 0x01);
            bb.put((byte) this.cmd); //cmd-0xD6
            bb.put((byte) 0x02);
            bb.put((byte) this.mode.getCode()); // val1
            bb.put((byte) this.unit);// val2
            return frame(Arrays.copyOf(bb.array(), bb.position()));
        }

        // Example for QueryStatus: the body is 01 D5 00, the checksum is 01^D5^00 = D4, and the
        // frame is AA 01 D5 00 D4.
        return frame(new byte[]{0x01, (byte) this.cmd, 0x00});
    }

    /**
     * XORs the signed bytes of the body only, so the 0xAA prefix is not included. An empty array
     * gives 0. The int may be negative, but frame keeps only its low 8 bits, so the byte comes out
     * the same.
     */
    public final int checksum(byte[] byteArray) {
        int chkSum = 0;
        for (byte item : byteArray) {
            chkSum = chkSum ^ item;
        }
        return chkSum;
    }

    // prefix 0xAA, payload, XOR checksum of the payload
    public final byte[] frame(byte[] middle) {
        int chk = checksum(middle);
        // The byte order has no effect here, since only single bytes are written. The buffer is
        // sized exactly to prefix, body and checksum.
        ByteBuffer bb = ByteBuffer.allocate(middle.length + 2).order(ByteOrder.LITTLE_ENDIAN);
        bb.put((byte) 0xAA);
        bb.put(middle);
        bb.put((byte) chk);
        return Arrays.copyOf(bb.array(), bb.position());
    }

    @Override
    public String toString() {
        return "AHTempSetting{" +
                "mode=" + mode +
                ", unit=" + unit +
                '}';
    }

    public TempMode getMode() {
        return mode;
    }

    public void setMode(TempMode mode) {
        this.mode = mode;
    }

    public int getUnit() {
        return unit;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }
}
