/*
 * Maps a one-byte attachment mode in a parameter payload to a Mode constant (detached 0, attached
 * 1, on charger 2). It writes the constant's value back as a one-byte payload.
 */
package com.quasanix.decoder.types.parameter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DeviceMode extends Parameter {

    public static final int ID = 5;

    private Mode mode;

    public static DeviceMode fromPayload(byte[] payload) {

        DeviceMode parameter = new DeviceMode();

        ByteBuffer buffer = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        // Any code other than 0, 1 or 2 makes findByValue return null, which leaves mode null.
        parameter.mode = Mode.findByValue(byteFromPayload(buffer, 0));

        return parameter;
    }

    public final Mode getMode() {
        return mode;
    }

    public final void setMode(Mode mode) {
        this.mode = mode;
    }

    @Override
    public byte[] toPayload() {

        ByteBuffer buffer = ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN);
        // Requires a non-null mode. A mode left null throws NullPointerException when getValue is
        // called.
        byteToPayload(buffer, 0, (byte) mode.getValue());

        return buffer.array();
    }

    public enum Mode {
        DETACHED(0),
        ATTACHED(1),
        ON_CHARGER(2);

        private final int value;

        Mode(final int value) {
            this.value = value;
        }

        public final int getValue() {
            return this.value;
        }

        public static final Mode findByValue(final int value) {
            for (Mode mode : Mode.values()) {
                if (mode.getValue() == value) {
                    return mode;
                }
            }

            return null;
        }
    }
}
