/*
 * Decodes a short pressure update: a type byte, a big-endian two-byte pressure and a one-byte
 * pulse state, four bytes in total; fewer bytes make ByteBuffer throw BufferUnderflowException.
 */
package com.brirotro.sdk.protocol4;

import com.brirotro.sdk.bluetooth3.BaseRecord;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PressureData extends BaseRecord {

    public int pressure;
    public int pulseState;

    public PressureData(byte[] content) {
        data = content;
        ByteBuffer byteBuffer = ByteBuffer.wrap(data)
                .order(ByteOrder.BIG_ENDIAN);

        type = unsignedByte(byteBuffer.get());
        // Big-endian: bytes 0x00 0x96 give 150, and 0x01 0x00 give 256.
        pressure = unsignedShort(byteBuffer.getShort());
        pulseState = unsignedByte(byteBuffer.get());
    }

    @Override
    public String toString() {
        return "AHBpmPressureData{" +
                ", pressure=" + pressure +
                ", pulseState=" + pulseState +
                '}';
    }

    public void setPressure(int pressure) {
        this.pressure = pressure;
    }

    public void setPulseState(int pulseState) {
        this.pulseState = pulseState;
    }

    public int getPressure() {
        return pressure;
    }

    public int getPulseState() {
        return pulseState;
    }
}
