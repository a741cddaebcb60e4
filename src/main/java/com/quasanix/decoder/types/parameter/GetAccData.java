/*
 * Holds three axis readings packed as consecutive two-byte little-endian values, x at offset 0, y
 * at 2 and z at 4, making a 6-byte payload in both directions.
 */
package com.quasanix.decoder.types.parameter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class GetAccData extends Parameter {
    public static final int ID = 73;

    private int ax;
    private int ay;
    private int az;

    public static GetAccData fromPayload(byte[] payload) {
        GetAccData getAccData = new GetAccData();
        ByteBuffer payloadBB = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        // Offsets step by two, so each value spans two bytes; for example bytes 10 00 at offset 0
        // give an x of 16 in little-endian order.
        getAccData.ax = intFromPayload(payloadBB, 0);
        getAccData.ay = intFromPayload(payloadBB, 2);
        getAccData.az = intFromPayload(payloadBB, 4);
        return getAccData;
    }

    public final int getAx() { return ax; }

    public final int getAy() { return ay; }

    public final int getAz() { return az; }

    public final void setAx(int ax) { this.ax = ax; }

    public final void setAy(int ay) { this.ay = ay; }

    public final void setAz(int az) { this.az = az; }

    @Override
    public byte[] toPayload() {
        ByteBuffer payloadBB = ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN);
        intToPayload(payloadBB, 0, ax);
        intToPayload(payloadBB, 2, ay);
        intToPayload(payloadBB, 4, az);
        return payloadBB.array();
    }
}
