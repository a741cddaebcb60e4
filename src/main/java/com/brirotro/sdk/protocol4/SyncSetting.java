/*
 * Builds the DataProcess command frame that requests stored records for one user or, with syncAll,
 * for all users. It mirrors RemoveSetting except for the trailing byte, which is 0x01 here.
 */
package com.brirotro.sdk.protocol4;

import com.brirotro.sdk.ble.command.BpmPacket;
import com.brirotro.sdk.bluetooth3.DeviceSyncSetting;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * params: [user_num], 0xff means sync all data
 */
public class SyncSetting extends DeviceSyncSetting {

    public int userNum;
    public boolean syncAll;

    public SyncSetting(int userNum) {
        this.userNum = userNum;
        this.type = CmdCode.DataProcess.getCode();
    }

    public void setSyncAll(boolean syncAll) {
        this.syncAll = syncAll;
    }

    @Override
    public int getCmd() {
        return type;
    }

    public SyncSetting(boolean syncAll) {
        this.syncAll = syncAll;
        this.type = CmdCode.DataProcess.getCode();
    }

    @Override
    public byte[] getBytes() {
        // syncAll wins over userNum: new SyncSetting(true) yields body 0xD7 0xFF 0x01, and new
        // SyncSetting(3) yields 0xD7 0x03 0x01. The 20-byte buffer is trimmed to these three bytes
        // before framing.
        int num = userNum;
        if (syncAll) {
            num = 0xff;
        }
        ByteBuffer byteBuffer = ByteBuffer.allocate(2 + 18)
                .order(ByteOrder.BIG_ENDIAN);

        byteBuffer.put((byte) getCmd());
        // The cast keeps only the low 8 bits, so userNum 256 is sent as 0x00.
        byteBuffer.put((byte) num);
        byteBuffer.put((byte) 1);

        return BpmPacket.buildFrame(Arrays.copyOf(byteBuffer.array(), byteBuffer.position()));
    }

    public void setUserNum(int userNum) {
        this.userNum = userNum;
    }

    @Override
    public String toString() {
        return "AHBpmSyncSetting{" +
                ", userNum=" + userNum +
                ", syncAll=" + syncAll +
                '}';
    }

    public int getUserNum() {
        return userNum;
    }

    public boolean isSyncAll() {
        return syncAll;
    }
}
