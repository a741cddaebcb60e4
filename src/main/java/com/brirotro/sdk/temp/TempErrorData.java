/*
 * Parses a thermometer error report: a record index first, then an error code, each one unsigned
 * byte.
 */
package com.brirotro.sdk.temp;

import com.brirotro.sdk.bluetooth3.BaseRecord;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TempErrorData extends BaseRecord {
    public int code;
    public int num;

    public TempErrorData(byte[] value) {
        this.data = value;
        // Null or empty input leaves code and num at 0. Any non-empty input must carry both bytes,
        // or the second get call throws.
        if (value == null || value.length <= 0) {
            return;
        }
        ByteBuffer bb = ByteBuffer.wrap(value).order(ByteOrder.BIG_ENDIAN);
        this.num = unsignedByte(bb.get());
        this.code = unsignedByte(bb.get());
    }

    @Override
    public String toString() {
        return "AHTempErrorData{" +
                ", code=" + code +
                ", num=" + num +
                '}';
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }
}
