/*
 * Pairs a one-byte data point type with an unsigned 16-bit value in a 3-byte little-endian
 * payload: byte 0 holds the type and bytes 1 and 2 hold the value.
 */
package com.quasanix.decoder.types.parameter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SetAnalyticData extends Parameter {
    public static final int ID=79;

    private byte dataPointType;// Data point type 1: daily step count, 2: daily oxygen saturation value, 3: daily energy expenditure value
    private int dataPointValue;// Updated value

    public static SetAnalyticData fromPayload(byte[] b)
    {
        SetAnalyticData setAnalyticData=new SetAnalyticData();
        ByteBuffer byteBuffer= ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);

        // The type is kept as a signed byte, so a wire value of 200 reads back as -56.
        setAnalyticData.dataPointType=Parameter.byteFromPayload(byteBuffer, 0);
        // Needs at least three bytes, and the value is unsigned, so bytes FF FF give 65535.
        setAnalyticData.dataPointValue=Parameter.intFromPayload(byteBuffer, 1);

        return setAnalyticData;
    }

    public final byte getDataPointType() {
        return dataPointType;
    }

    public final int getDataPointValue() {
        return dataPointValue;
    }

    public final void setDataPointType(byte dataPointType) {
        this.dataPointType = dataPointType;
    }

    public final void setDataPointValue(int dataPointValue) {
        this.dataPointValue = dataPointValue;
    }

    @Override public byte[] toPayload()
    {
        ByteBuffer byteBuffer=ByteBuffer.allocate(3).order(ByteOrder.LITTLE_ENDIAN);

        Parameter.byteToPayload(byteBuffer, 0, dataPointType);
        // Values above 65535 or below 0 are cut to their low 16 bits, so 65536 is sent as 0.
        Parameter.intToPayload(byteBuffer, 1, dataPointValue);
        return byteBuffer.array();
    }
}
