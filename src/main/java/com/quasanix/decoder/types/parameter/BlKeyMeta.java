/*
 * Decodes and encodes a record made of a metadata version byte at offset 0, a device
 * classification byte at offset 1 and a key number string starting at offset 2. Encoding writes
 * the same layout into a fixed 14-byte buffer.
 */
package com.quasanix.decoder.types.parameter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BlKeyMeta extends Parameter {

    public static final int ID = 50;

    private byte MetaDataVersion;
    private byte DeviceClassification;
    private String KeyNumber;

    public static BlKeyMeta fromPayload(byte[] payload) {

        BlKeyMeta parameter = new BlKeyMeta();

        ByteBuffer buffer = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        parameter.MetaDataVersion = byteFromPayload(buffer, 0);
        parameter.DeviceClassification = byteFromPayload(buffer, 1);
        // The string read starts at offset 2, right after the two single-byte fields, and receives
        // the full payload length as its third argument.
        parameter.KeyNumber = stringFromPayload(buffer, 2, payload.length);

        return parameter;
    }

    public final byte getDeviceClassification() {
        return DeviceClassification;
    }

    public final String getKeyNumber() {
        return KeyNumber;
    }

    public final byte getMetaDataVersion() {
        return MetaDataVersion;
    }

    public final void setDeviceClassification(byte deviceClassification) {
        DeviceClassification = deviceClassification;
    }

    public final void setKeyNumber(String keyNumber) {
        KeyNumber = keyNumber;
    }

    public final void setMetaDataVersion(byte metaDataVersion) {
        MetaDataVersion = metaDataVersion;
    }

    @Override
    public byte[] toPayload() {

        // After the two header bytes, the 14-byte buffer leaves 12 bytes, at offsets 2 to 13, for
        // the key number.
        ByteBuffer buffer = ByteBuffer.allocate(14).order(ByteOrder.LITTLE_ENDIAN);
        byteToPayload(buffer, 0, MetaDataVersion);
        byteToPayload(buffer, 1, DeviceClassification);
        stringToPayload(buffer, 2, KeyNumber);

        return buffer.array();
    }
}
