/*
 * Decodes and encodes a small record of three values: a count byte at offset 0, a type byte at
 * offset 1 and a numeric value starting at offset 2. All three are read and written little-endian
 * at the same offsets in both directions.
 */
package com.quasanix.decoder.types.parameter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Attribute extends Parameter {

    public static final int ID = 78;

    private byte NrOfAttributes;
    private byte attributeType;
    private int attributeValue;

    public static Attribute fromPayload(byte[] payload) {

        Attribute parameter = new Attribute();

        ByteBuffer buffer = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        parameter.NrOfAttributes = byteFromPayload(buffer, 0);
        parameter.attributeType = byteFromPayload(buffer, 1);
        // Because the buffer is little-endian, the lowest-order byte of the value comes first, at
        // offset 2.
        parameter.attributeValue = intFromPayload(buffer, 2);

        return parameter;
    }

    public final byte getAttributeType() {
        return attributeType;
    }

    public final int getAttributeValue() {
        return attributeValue;
    }

    public final byte getNrOfAttributes() {
        return NrOfAttributes;
    }

    public final void setAttributeType(byte attributeType) {
        this.attributeType = attributeType;
    }

    public final void setAttributeValue(int attributeValue) {
        this.attributeValue = attributeValue;
    }

    public final void setNrOfAttributes(byte nrOfAttributes) {
        NrOfAttributes = nrOfAttributes;
    }

    @Override
    public byte[] toPayload() {

        // A 4-byte payload leaves two bytes, at offsets 2 and 3, for the value after the two
        // single-byte fields.
        ByteBuffer buffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
        byteToPayload(buffer, 0, NrOfAttributes);
        byteToPayload(buffer, 1, attributeType);
        intToPayload(buffer, 2, attributeValue);

        return buffer.array();
    }
}
