/*
 * Decodes a thermometer temperature record in one of three layouts. A 4-byte payload is a live
 * sample stamped with the local clock. A payload of 8 or more bytes is a history record with month
 * and mode packed into one byte. The second constructor handles only the NewSyncDataResp layout,
 * which includes seconds. Each decoding path rounds temp to one decimal and stores epoch seconds
 * in the inherited timestamp. It also sets name through formatDateTime.
 */
package com.brirotro.sdk.temp;

import com.brirotro.sdk.bluetooth3.BaseRecord;
import com.brirotro.sdk.bluetooth3.CurrentTime;
import com.brirotro.sdk.codec.ByteConversions;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TempData extends BaseRecord {
    public float temp;
    public TempMode mode;
    public boolean historyMarker;
    public int num;

    public TempData(byte[] value) {
        this.data = value;
        long utc = 0;
        // A null payload, or one whose length is neither 4 nor at least 8, returns early. Only
        // data is set then: temp stays 0, mode stays null, and timestamp and name are not
        // assigned.
        if (value == null || value.length != 4) {
            if (value == null || value.length < 8) {
                return;
            } else {
                historyMarker = true;
                //值！=4，历史数据,8字节
                System.err.println("his data=" + ByteConversions.bytesToHexDashed(value));
                ByteBuffer bb = ByteBuffer.wrap(value).order(ByteOrder.BIG_ENDIAN);
                // The history layout is: index, year offset from 2000, packed month/mode byte,
                // day, hour, minute, then a 16-bit big-endian temperature in hundredths of a
                // degree. Any bytes after the eighth are ignored.
                this.num = unsignedByte(bb.get());
                int year = unsignedByte(bb.get()) + 2000;
                int tempMonth = unsignedByte(bb.get());
                // The month is the low nibble, so 0x13 gives month 3 with mode 1 (Adult). A month
                // of 0 is raised to 1 so the date stays valid.
                int month = tempMonth & 0x0f;
                if (month <= 0) {
                    month = 1;
                }
                // the high nibble carries the mode
                mode = TempMode.fromCode((tempMonth & 0xf0) >> 4);

                int day = unsignedByte(bb.get());
                // A day of 0 is raised to 1 for the date conversion. Hour and minute pass through
                // unchecked.
                if (day <= 0) {
                    day = 1;
                }
                int hour = unsignedByte(bb.get());
                int minute = unsignedByte(bb.get());

                int temp16Bit = unsignedShort(bb.getShort());
                System.err.println("his data=" + ByteConversions.bytesToHexDashed(value) + "; year=" + year + "; month=" + month + "; day=" + day + "; minute=" + minute);
                // Example: raw 3661 becomes 36.61, then 366.1, which rounds to 366, giving 36.6.
                // The result is a float, so small binary error can remain.
                temp = (float) (temp16Bit * 0.01);
                temp = (float) (Math.round(temp * 10F) * 0.1);
                utc = CurrentTime.toEpochSeconds(year, month, day, hour, minute);
            }
        } else {// the current real-time data
            historyMarker = false;
            ByteBuffer bb = ByteBuffer.wrap(value).order(ByteOrder.BIG_ENDIAN);
            // The live layout is: index, 16-bit temperature in hundredths, mode byte. The packet
            // carries no time, so the receive time in seconds is used.
            this.num = unsignedByte(bb.get());
            temp = (float) (unsignedShort(bb.getShort()) * 0.01);
            temp = (float) (Math.round(temp * 10F) * 0.1);
            mode = TempMode.fromCode(unsignedByte(bb.get()));
            utc = System.currentTimeMillis() / 1000;
        }
        this.timestamp = utc;
        this.name = formatDateTime(this.timestamp);
    }

    /**
     * Only NewSyncDataResp is decoded here; any other command leaves every field but data at its
     * default. The layout is: mode, index, year offset from 2000, month, day, hour, minute,
     * second, then the 16-bit temperature. That needs at least 10 bytes. The month is used as
     * read, and a day of 0 becomes 1.
     */
    public TempData(TempCommand cmd, byte[] value) {
        this.data = value;
        if (cmd == TempCommand.NewSyncDataResp) {
            this.historyMarker = true;
            ByteBuffer bb = ByteBuffer.wrap(value).order(ByteOrder.BIG_ENDIAN);
            mode = TempMode.fromCode(unsignedByte(bb.get()));
            this.num = unsignedByte(bb.get());
            int year = unsignedByte(bb.get()) + 2000;
            int month = unsignedByte(bb.get());
            int day = unsignedByte(bb.get());
            if (day <= 0) {
                day = 1;
            }
            int hour = unsignedByte(bb.get());
            int minute = unsignedByte(bb.get());
            int second = unsignedByte(bb.get());

            int temp16Bit = unsignedShort(bb.getShort());
            System.err.println("his data=" + ByteConversions.bytesToHexDashed(value) + "; year=" + year + "; month=" + month + "; day=" + day + "; minute=" + minute);
            temp = (float) (temp16Bit * 0.01);
            temp = (float) (Math.round(temp * 10F) * 0.1);
            this.timestamp = CurrentTime.toEpochSecondsFull(year, month, day, hour, minute, second);
            this.name = formatDateTime(this.timestamp);
        }
    }

    public void setHistoryMarker(boolean historyMarker) {
        this.historyMarker = historyMarker;
    }

    @Override
    public String toString() {
        return "AHTempData{" +
                ", temp=" + temp +
                ", mode=" + mode +
                ", measureTime='" + name + '\'' +
                ", utc=" + timestamp + // in seconds
                ", num=" + num +
                ", historyMarker=" + historyMarker +
                '}';
    }

    public TempMode getMode() {
        return mode;
    }

    public void setMode(TempMode mode) {
        this.mode = mode;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public float getTemp() {
        return temp;
    }

    public void setTemp(float temp) {
        this.temp = temp;
    }

    public boolean getHistoryMarker() {
        return historyMarker;
    }
}
