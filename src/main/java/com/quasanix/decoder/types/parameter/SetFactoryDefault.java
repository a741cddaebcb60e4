/*
 * Maps a single boolean for parameter ID 44 to and from a one-byte payload, reading byte 0 in
 * fromPayload and writing 1 or 0 in toPayload.
 */
package com.quasanix.decoder.types.parameter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SetFactoryDefault extends Parameter {
    public static final int ID=44;

    private boolean setFactoryDefault;// true: reset to factory default, false: no meaning

    public static SetFactoryDefault fromPayload(byte[] b)
    {
        SetFactoryDefault setFactoryDefault=new SetFactoryDefault();
        ByteBuffer byteBuffer= ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);

        // Zero, and any byte with its top bit set, decode as false, because Parameter compares a
        // signed byte with 0.
        setFactoryDefault.setFactoryDefault=Parameter.booleanFromPayload(byteBuffer, 0);

        return setFactoryDefault;
    }

    public final boolean getSetFactoryDefault() {
        return setFactoryDefault;
    }

    public final void setSetFactoryDefault(boolean setFactoryDefault) {
        this.setFactoryDefault = setFactoryDefault;
    }

    @Override public byte[] toPayload()
    {
        ByteBuffer byteBuffer=ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN);

        Parameter.booleanToPayload(byteBuffer, 0, setFactoryDefault);
        return byteBuffer.array();
    }
}
