/*
 * Maps a one-byte mode code in a parameter payload to a DeviceModes constant and back. fromPayload
 * reads byte 0 and looks it up with findByValue. toPayload writes the constant's numeric value as
 * a one-byte payload, so decoding and encoding round-trip for every listed code.
 */
package com.quasanix.decoder.types.parameter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AlgoMode extends Parameter {

    public static final int ID = 4;

    private DeviceModes deviceModes;

    public static AlgoMode fromPayload(byte[] payload) {

        AlgoMode parameter = new AlgoMode();

        ByteBuffer buffer = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        // A code with no constant, such as 3, makes findByValue return null. A byte above 127
        // arrives as a negative int and matches nothing either.
        parameter.deviceModes = DeviceModes.findByValue(byteFromPayload(buffer, 0));

        return parameter;
    }

    public final DeviceModes getDeviceModes() {
        return deviceModes;
    }

    public final void setDeviceModes(DeviceModes deviceModes) {
        this.deviceModes = deviceModes;
    }

    @Override
    public byte[] toPayload() {

        ByteBuffer buffer = ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN);
        // Needs deviceModes to be set. A null mode, for example one left by decoding an unknown
        // code, throws NullPointerException at getValue.
        byteToPayload(buffer, 0, (byte) deviceModes.getValue());

        return buffer.array();
    }

    public enum DeviceModes {
        VITAL_MODE(0),
        VITAL_CAPPED_MODE(1),
        HR_ONLY_MODE(2),
        RAW_DATA_VITAL_MODE(4),
        RAW_DATA_HR_ONLY_MODE(5),
        SELF_TEST_MODE(6),
        RAW_DATA_OFF_MODE(7),
        RAW_DATA_FAST(8),
        MIXED_VITAL_RAW(9),
        VITAL_MODE_AUTO_DATA(10),
        GREEN_ONLY_MODE(11),
        RAW_DATA_FIX_CURRENT(12),
        SHORT_SELF_TEST_MODE(13),
        MIXED_VITAL_RAW_SILENT(14);

        private final int value;

        DeviceModes(final int value) {
            this.value = value;
        }

        public final int getValue() {
            return this.value;
        }

        public static final DeviceModes findByValue(final int value) {
            for (DeviceModes modes : DeviceModes.values()) {
                if (modes.getValue() == value) {
                    return modes;
                }
            }

            return null;
        }
    }
}
