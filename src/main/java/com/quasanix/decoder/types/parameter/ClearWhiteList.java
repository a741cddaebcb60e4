/*
 * Converts a single boolean request to clear the white list between a parameter payload and a
 * field. Decoding reads only the byte at offset 0 and ignores any bytes after it.
 */
package com.quasanix.decoder.types.parameter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ClearWhiteList extends Parameter {

    public static final int ID = 48;

    private boolean clearWhiteList;

    public static ClearWhiteList fromPayload(byte[] payload) {

        ClearWhiteList parameter = new ClearWhiteList();

        ByteBuffer buffer = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        parameter.clearWhiteList = booleanFromPayload(buffer, 0);

        return parameter;
    }

    public final boolean getClearWhiteList() {
        return clearWhiteList;
    }

    public final void setClearWhiteList(boolean clearWhiteList) {
        this.clearWhiteList = clearWhiteList;
    }

    @Override
    public byte[] toPayload() {

        // Encoding always produces a one-byte payload that carries just this flag.
        ByteBuffer buffer = ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN);
        booleanToPayload(buffer, 0, clearWhiteList);

        return buffer.array();
    }
}
