/*
 * Builds the DataProcess command frame that removes stored records for one user number or for all
 * users. Both constructors set type to the DataProcess code, which getCmd returns; getBytes then
 * writes the command, the user byte and a trailing 0x00 before framing.
 */
package com.brirotro.sdk.protocol4;

import com.brirotro.sdk.ble.command.BpmPacket;
import com.brirotro.sdk.bluetooth3.DeviceSyncSetting;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * params: [user_num], remove data by user number,
 * when user_num = 0xff, remove all data
 */
public class RemoveSetting extends DeviceSyncSetting {

    public int userNum;
    public boolean removeAll;

    public RemoveSetting(int userNum) {
        this.userNum = userNum;
        this.type = CmdCode.DataProcess.getCode();
    }

    public void setRemoveAll(boolean removeAll) {
        this.removeAll = removeAll;
    }

    @Override
    public int getCmd() {
        return type;
    }

    public RemoveSetting(boolean removeAll) {
        this.removeAll = removeAll;
        this.type = CmdCode.DataProcess.getCode();
    }

    @Override
    public byte[] getBytes() {
        // removeAll overrides userNum: new RemoveSetting(true) yields body 0xD7 0xFF 0x00, while
        // new RemoveSetting(2) yields 0xD7 0x02 0x00.
        int num = userNum;
        if (removeAll) {
            num = 0xff;
        }
        // Only three bytes are written; Arrays.copyOf up to position() drops the rest of the
        // 20-byte buffer.
        ByteBuffer byteBuffer = ByteBuffer.allocate(2 + 18)
                .order(ByteOrder.BIG_ENDIAN);

        byteBuffer.put((byte) getCmd());
        // Only the low 8 bits of userNum are sent, so userNum 0xff has the same effect as
        // removeAll.
        byteBuffer.put((byte) num);
        // This trailing 0x00 is what separates the request from SyncSetting, which sends 0x01
        // after the same command.
        byteBuffer.put((byte) 0);

        return BpmPacket.buildFrame(Arrays.copyOf(byteBuffer.array(), byteBuffer.position()));
    }

    public void setUserNum(int userNum) {
        this.userNum = userNum;
    }

    @Override
    public String toString() {
        return "AHBpmRemoveSetting{" +
                ", userNum=" + userNum +
                ", removeAll=" + removeAll +
                '}';
    }

    public int getUserNum() {
        return userNum;
    }

    public boolean isRemoveAll() {
        return removeAll;
    }
}
