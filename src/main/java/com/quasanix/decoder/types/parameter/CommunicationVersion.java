/*
 * Decodes and encodes four version numbers packed into an 8-byte little-endian payload: parameter
 * version at offset 0, stream at 2, command at 4 and fota at 6. Both methods follow this order,
 * which differs from the field declaration order. A version's place in the payload is therefore
 * set by its offset, not by where its field is declared.
 */
package com.quasanix.decoder.types.parameter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CommunicationVersion extends Parameter {

    public static final int ID = 0;

    private int commandVersion;
    private int fotaVersion;
    private int parameterVersion;
    private int streamVersion;

    public static CommunicationVersion fromPayload(byte[] payload) {

        CommunicationVersion parameter = new CommunicationVersion();

        ByteBuffer buffer = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        // Offsets step by two, giving each version a two-byte slot within the 8-byte payload. The
        // command version, for example, sits in bytes 4 and 5.
        parameter.parameterVersion = intFromPayload(buffer, 0);
        parameter.streamVersion = intFromPayload(buffer, 2);
        parameter.commandVersion = intFromPayload(buffer, 4);
        parameter.fotaVersion = intFromPayload(buffer, 6);

        return parameter;
    }

    public final int getCommandVersion() {
        return commandVersion;
    }

    public final int getFotaVersion() {
        return fotaVersion;
    }

    public final int getParameterVersion() {
        return parameterVersion;
    }

    public final int getStreamVersion() {
        return streamVersion;
    }

    public final void setCommandVersion(int commandVersion) {
        this.commandVersion = commandVersion;
    }

    public final void setFotaVersion(int fotaVersion) {
        this.fotaVersion = fotaVersion;
    }

    public final void setParameterVersion(int parameterVersion) {
        this.parameterVersion = parameterVersion;
    }

    public final void setStreamVersion(int streamVersion) {
        this.streamVersion = streamVersion;
    }

    @Override
    public byte[] toPayload() {

        // Eight bytes hold exactly four two-byte slots, at offsets 0, 2, 4 and 6.
        ByteBuffer buffer = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        intToPayload(buffer, 0, parameterVersion);
        intToPayload(buffer, 2, streamVersion);
        intToPayload(buffer, 4, commandVersion);
        intToPayload(buffer, 6, fotaVersion);

        return buffer.array();
    }
}
