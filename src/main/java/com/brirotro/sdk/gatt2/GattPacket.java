/*
 * Mutable holder describing one packet of GATT traffic: payload bytes, target service and
 * characteristic UUIDs, command, write mode, and its place among a message's frames. Callers fill
 * it through setters or public fields. The toString method renders the payload as hex and the
 * UUIDs in short form through codec helpers.
 */
package com.brirotro.sdk.gatt2;

import com.brirotro.sdk.codec.ByteConversions;
import com.brirotro.sdk.codec.DeviceLookup;

import java.util.UUID;

public class GattPacket {
    public String msgKey;
    public byte[] data;
    public UUID service;
    public UUID characteristic;
    public int cmd;
    /**
     * No accessor covers length here, so it is set only through the public field and is read only
     * in toString.
     */
    public int length;
    public int writeMode;
    /**
     * Zero-based or one-based indexing is not enforced here, and frameIndex is not checked against
     * frameCount.
     */
    public int frameIndex;
    public int frameCount;

    public String getMsgKey() {
        return msgKey;
    }

    public void setWriteMode(int writeMode) {
        this.writeMode = writeMode;
    }

    public UUID getCharacteristic() {
        return characteristic;
    }

    public int getWriteMode() {
        return writeMode;
    }

    public void setCmd(int cmd) {
        this.cmd = cmd;
    }

    public void setCharacteristic(UUID characteristic) {
        this.characteristic = characteristic;
    }

    public void setFrameIndex(int frameIndex) {
        this.frameIndex = frameIndex;
    }

    public void setFrameCount(int frameCount) {
        this.frameCount = frameCount;
    }

    public void setMsgKey(String msgKey) {
        this.msgKey = msgKey;
    }

    public byte[] getData() {
        return data;
    }

    public void setService(UUID service) {
        this.service = service;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    @Override
    public String toString() {
        // The label printed is IBGattPacket rather than the class name, so log searches must use
        // that prefix.
        return "IBGattPacket{" +
            "msgKey='" + msgKey + '\'' +
            ", data=" + ByteConversions.bytesToHex(data) +
            ", service=" + DeviceLookup.shortUuid(service) +
            ", characteristic=" + DeviceLookup.shortUuid(characteristic) +
            ", cmd=" + cmd +
            ", length=" + length +
            ", writeMode=" + writeMode +
            ", frameIndex=" + frameIndex +
            ", frameCount=" + frameCount +
            '}';
    }

    public int getFrameIndex() {
        return frameIndex;
    }

    public int getFrameCount() {
        return frameCount;
    }

    public boolean hasMsgKey() {
        // Null and the empty string both count as no key, so "" yields false and "a" yields true.
        return !(msgKey == null || msgKey.length() <= 0);
    }
}
