/*
 * Asks the device to turn SpO2 notifications on or off. The enable flag chooses the
 * GattOperationType that supplies both the command code and the single payload byte.
 */
package com.brirotro.sdk.spo2;

import com.brirotro.sdk.bluetooth3.DeviceSyncSetting;
import com.brirotro.sdk.gatt2.GattOperationType;

public class SpO2SyncSetting extends DeviceSyncSetting {
    public boolean enable;

    public boolean getEnable() {
        return enable;
    }

    @Override
    public int getCmd() {
        // The command and the payload use the same code. When enable is true, both take
        // EnableCharacteristic's code, and the payload byte keeps only its low 8 bits.
        return (enable ? GattOperationType.EnableCharacteristic : GattOperationType.DisableCharacteristic).getCode();
    }

    @Override
    public byte[] getBytes() {
        if (enable) {
            return new byte[]{(byte) GattOperationType.EnableCharacteristic.getCode()};
        }
        return new byte[]{(byte) GattOperationType.DisableCharacteristic.getCode()};
    }

    @Override
    public String toString() {
        return "AHSpO2SyncSetting{" +
                ",enable=" + enable +
                '}';
    }

    public SpO2SyncSetting(boolean enable) {
        this.enable = enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
