/*
 * Reassembles one frame from MTU-sized packets, each starting with a 2-byte header whose second
 * byte is the packet index. init sizes the frame and the packet count. append collects each
 * packet: payload keeps the bytes after each header and buffer keeps whole packets. isLast spots
 * the final packet, and write hands both arrays to a FrameDataStore. Subclasses decode payload in
 * parse and expose it through toMap, so init must run before any other call.
 */
package com.brirotro.sdk.frame2;

import com.brirotro.sdk.parser.FrameField;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.protocol.AbsProtocol;
import com.brirotro.sdk.protocol.FrameDataStore;

import java.io.Serializable;
import java.util.Map;

abstract public class BasePacket implements Serializable {

    public AbsProtocol protocol;

    public Device device;

    /**
     * Index of the final packet, compared with the second header byte in isLast.
     */
    public int lastIndex;

    public int wireLength;

    public int frameLength;

    public byte[] payload;

    public byte[] buffer;

    public int mtu;

    public BasePacket(Device device, AbsProtocol protocol) {
        this.device = device;
        this.protocol = protocol;
    }

    /**
     * Base size is capacity plus a 2-byte trailer plus reservedBytes; subclasses adjust it.
     */
    public int computeLength(int capacity, int mtu, int reservedBytes) {
        return capacity + 2 + reservedBytes;
    }


    public void init(int capacity, int mtu, int reservedBytes) {
        this.frameLength = computeLength(capacity, mtu, reservedBytes);
        this.mtu = mtu;
        // Each packet carries mtu - 2 frame bytes, so the count rounds up: frameLength 102 with
        // mtu 20 gives 5 full packets plus one of 12 bytes, 6 in all, so lastIndex is 5 and
        // wireLength is 114.
        int packetCount = frameLength / (mtu - 2);
        if (frameLength % (mtu - 2) != 0) {
            packetCount += 1;
        }
        lastIndex = packetCount - 1;
        payload = new byte[0];
        wireLength = frameLength + packetCount * 2;// each packet carries a 2-byte header
        buffer = new byte[0];
    }

    public void append(byte[] bytes) {
        payload = FrameDataStore.mergeSlice(payload, bytes, 2, bytes.length - 2);
        buffer = FrameDataStore.mergeSlice(buffer, bytes, 0, bytes.length);
    }

    public boolean hasRemainder() {
        // True when the frame leaves exactly one byte for the last packet.
        return frameLength % (mtu - 2) == 1;
    }

    public void write(FrameDataStore frameDataStore) {
        if (hasRemainder()) {// last packet carries a single byte
            byte[] frameBytes = new byte[wireLength - 2];
            System.arraycopy(buffer, 0, frameBytes, 0, frameBytes.length);
            frameBytes[frameBytes.length - 2] = 0;
            frameDataStore.appendBytes(FrameField.FRAME_BYTES, frameBytes, 0, frameBytes.length);
        } else {
            frameDataStore.appendBytes(FrameField.FRAME_BYTES, buffer, 0, wireLength - 2);
        }
        // The last two frame bytes in payload are passed as the CRC field.
        frameDataStore.appendBytes(FrameField.CRC, this.payload, frameLength - 2, 2);
    }

    public boolean isLast(byte[] bytes) {
        return (bytes[1] & 0xFF) == lastIndex;
    }

    abstract public Map<String, Object> toMap(boolean verified);

    abstract public void parse(AbsProtocol protocol);
}
