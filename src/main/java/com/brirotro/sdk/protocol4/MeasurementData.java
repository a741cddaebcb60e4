/*
 * Decodes one measurement record: a type byte, systolic, diastolic and pulse bytes, a status byte,
 * then a big-endian year and five one-byte date and time parts. The date parts become an
 * epoch-seconds timestamp through CurrentTime.toEpochSecondsFull, and that timestamp is formatted
 * into the inherited name field. isInvalid lets callers drop records whose diastolic and pulse are
 * both zero.
 */
package com.brirotro.sdk.protocol4;

import com.brirotro.sdk.bluetooth3.BaseRecord;
import com.brirotro.sdk.bluetooth3.CurrentTime;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MeasurementData extends BaseRecord {
    public int systolic;
    public int diastolic;
    public int pulse;
    public boolean irregularPulse;
    public int userNumber;

    /**
     * Expects at least 12 bytes; a shorter array makes ByteBuffer throw BufferUnderflowException.
     */
    public MeasurementData(byte[] content) {
        data = content;
        ByteBuffer byteBuffer = ByteBuffer.wrap(data)
                .order(ByteOrder.BIG_ENDIAN);

        type = unsignedByte(byteBuffer.get());
        systolic = unsignedByte(byteBuffer.get());
        diastolic = unsignedByte(byteBuffer.get());
        pulse = unsignedByte(byteBuffer.get());
        int status = unsignedByte(byteBuffer.get());
        // Bit 0 flags an irregular pulse and the high nibble holds the user number (0-15); bits
        // 1-3 are ignored. Status 0x31 gives irregularPulse true and userNumber 3.
        irregularPulse = (status & 0x01) == 0x01;
        userNumber = (status & 0xF0) >> 4;

        // Two bytes, big-endian: 0x07 0xE8 reads as 2024.
        int year = unsignedShort(byteBuffer.getShort());
        int month = unsignedByte(byteBuffer.get());
        int day = unsignedByte(byteBuffer.get());
        int hour = unsignedByte(byteBuffer.get());
        int minute = unsignedByte(byteBuffer.get());
        int second = unsignedByte(byteBuffer.get());

        long timestamp = CurrentTime.toEpochSecondsFull(year, month, day, hour, minute, second);
        this.timestamp = timestamp;
        // name is derived from timestamp, so timestamp must be computed first.
        this.name = formatDateTime(timestamp);


    }

    public void setIrregularPulse(boolean irregularPulse) {
        this.irregularPulse = irregularPulse;
    }

    public void setDiastolic(int diastolic) {
        this.diastolic = diastolic;
    }

    public void setPulse(int pulse) {
        this.pulse = pulse;
    }

    public void setSystolic(int systolic) {
        this.systolic = systolic;
    }

    public void setUserNumber(int userNumber) {
        this.userNumber = userNumber;
    }

    @Override
    public String toString() {
        return "AHBpmData{" +
                ", systolic=" + systolic +
                ", diastolic=" + diastolic +
                ", pulse=" + pulse +
                ", userNumber=" + userNumber +
                ", irregularPulse=" + irregularPulse +
                ", measureTime='" + name + '\'' +
                ", utc=" + timestamp +
                '}';
    }

    public int getDiastolic() {
        return diastolic;
    }

    public int getPulse() {
        return pulse;
    }

    public int getSystolic() {
        return systolic;
    }

    public int getUserNumber() {
        return userNumber;
    }

    public boolean isInvalid() {
        // Systolic is not checked: 120/0 with pulse 0 counts as invalid, while 0/80 with pulse 70
        // does not.
        return diastolic == 0 && pulse == 0;
    }

    public boolean isIrregularPulse() {
        return irregularPulse;
    }
}
