/*
 * Decodes a fixed-layout, big-endian device status message once, in the constructor, into public
 * fields: a type byte, four skipped bytes, two one-byte history counts, a two-byte software
 * version, a one-byte hardware version and a two-byte status word. Both versions become dotted
 * strings built from their three low bits, and the status word is split into user, voice flag and
 * battery level; the setters and getters only touch the fields afterwards.
 */
package com.brirotro.sdk.protocol4;

import com.brirotro.sdk.bluetooth3.BaseRecord;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Count of Measurement Data History
 * Count of Measurement Data History.
 * Software Version Code
 * Hardware Version Code
 * Current User Number
 * Voice Control
 * Power Level
 */
public class BpmDeviceInfo extends BaseRecord {

    public int historyData2;
    public int historyData1;
    public String softwareVersion;
    public String hardwareVersion;
    public int currentUser;
    public boolean voiceControl;
    public int battery;

    /**
     * Reads 12 bytes in a fixed order, so shorter content makes ByteBuffer throw
     * BufferUnderflowException partway through; extra trailing bytes are ignored.
     */
    public BpmDeviceInfo(byte[] content) {
        data = content;

        ByteBuffer byteBuffer = ByteBuffer.wrap(data)
                .order(ByteOrder.BIG_ENDIAN);

        type = unsignedByte(byteBuffer.get());

        // uint32, skipped
        byteBuffer.getInt();

        // historyData2 comes first on the wire, so swapping these two reads would swap the values.
        historyData2 = unsignedByte(byteBuffer.get());
        historyData1 = unsignedByte(byteBuffer.get());

        int ver = unsignedShort(byteBuffer.getShort());
        // Only bits 2, 1 and 0 are used, one bit per part: ver = 5 (binary 101) gives "1.0.1", and
        // ver = 8 gives "0.0.0".
        int major = (ver & 0x4) >> 2;
        int minor = (ver & 0x2) >> 1;
        int patch = (ver & 0x1);
        softwareVersion = String.format("%d.%d.%d", major, minor, patch);

        int hwVer = unsignedByte(byteBuffer.get());
        System.err.println("ver =" + ver + "; ver=" + hwVer);
        // Same three-bit split as the software version, applied to the hardware byte; major, minor
        // and patch are reused.
        major = (hwVer & 0x4) >> 2;
        minor = (hwVer & 0x2) >> 1;
        patch = (hwVer & 0x1);
        hardwareVersion = String.format("%d.%d.%d", major, minor, patch);

        int status = unsignedShort(byteBuffer.getShort());
        // Bits 0-4 give the user (0-31), bit 5 the voice flag and bits 6-7 the battery level
        // (0-3); higher bits are ignored. Status 0x6A (binary 0110 1010) gives currentUser 10,
        // voiceControl true, battery 1.
        currentUser = status & 31;
        voiceControl = (status & 32) == 32;
        battery = (status & 192) >> 6;
    }

    @Override
    public String toString() {
        return "AHBpmInfo{" +
                ", historyData2=" + historyData2 +
                ", historyData1=" + historyData1 +
                ", softwareVersion='" + softwareVersion + '\'' +
                ", hardwareVersion='" + hardwareVersion + '\'' +
                ", currentUser=" + currentUser +
                ", voiceControl=" + voiceControl +
                ", battery=" + battery +
                '}';
    }

    public void setCurrentUser(int currentUser) {
        this.currentUser = currentUser;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public void setHistoryData1(int historyData1) {
        this.historyData1 = historyData1;
    }

    public void setHistoryData2(int historyData2) {
        this.historyData2 = historyData2;
    }

    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    public void setVoiceControl(boolean voiceControl) {
        this.voiceControl = voiceControl;
    }

    public int getBattery() {
        return battery;
    }

    public int getCurrentUser() {
        return currentUser;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public int getHistoryData1() {
        return historyData1;
    }

    public int getHistoryData2() {
        return historyData2;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public boolean isVoiceControl() {
        return voiceControl;
    }
}
