/*
 * Decodes a sync reply into a type byte and a user number; any failure while reading is printed
 * and swallowed, leaving the fields at their defaults.
 */
package com.brirotro.sdk.protocol4;

import com.brirotro.sdk.bluetooth3.BaseRecord;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SyncResponse extends BaseRecord {

    /**
     * Not read from the bytes; it holds a value only after setCountOfData.
     */
    public int countOfData;
    public int userNumber;

    public SyncResponse(byte[] content) {
        data = content;

        // Errors do not reach the caller: with one byte, type is set and userNumber stays 0; with
        // null, ByteBuffer.wrap throws and both stay 0.
        try {
            ByteBuffer byteBuffer = ByteBuffer.wrap(data)
                    .order(ByteOrder.BIG_ENDIAN);

            type = unsignedByte(byteBuffer.get());
            userNumber = unsignedByte(byteBuffer.get());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        return "AHBpmSyncResp{" +
                ", userNumber=" + userNumber +
                ", countOfData=" + countOfData +
                '}';
    }

    public void setCountOfData(int countOfData) {
        this.countOfData = countOfData;
    }

    public void setUserNumber(int userNumber) {
        this.userNumber = userNumber;
    }

    public int getCountOfData() {
        return countOfData;
    }

    public int getUserNumber() {
        return userNumber;
    }
}
