/*
 * Decodes and encodes a 4-byte battery status record. Capacity, charging rate and voltage take one
 * byte each at offsets 0 to 2. They are followed by a flag byte whose positions 0 and 1 carry the
 * charging and on-charger booleans. Both directions use this same layout, which differs from the
 * declaration order of the fields, where the two flags come first.
 */
package com.quasanix.decoder.types.parameter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BatteryInformation extends Parameter {

    public static final int ID = 65;

    private boolean isCharging;
    private boolean isOnCharger;
    private byte capacity;
    private byte chargingRate;
    private byte voltage;

    public static BatteryInformation fromPayload(byte[] payload) {

        BatteryInformation parameter = new BatteryInformation();

        ByteBuffer buffer = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        parameter.capacity = byteFromPayload(buffer, 0);
        parameter.chargingRate = byteFromPayload(buffer, 1);
        parameter.voltage = byteFromPayload(buffer, 2);

        // The two flags share one byte, so it is read once and then split into two booleans by bit
        // position.
        byte value = byteFromPayload(buffer, 3);
        parameter.isCharging = fromBit(value, 0);
        parameter.isOnCharger = fromBit(value, 1);

        return parameter;
    }

    public final byte getCapacity() {
        return capacity;
    }

    public final byte getChargingRate() {
        return chargingRate;
    }

    public final boolean getIsCharging() {
        return isCharging;
    }

    public final boolean getIsOnCharger() {
        return isOnCharger;
    }

    public final byte getVoltage() {
        return voltage;
    }

    public final void setCapacity(byte capacity) {
        this.capacity = capacity;
    }

    public final void setChargingRate(byte chargingRate) {
        this.chargingRate = chargingRate;
    }

    public final void setIsCharging(boolean isCharging) {
        this.isCharging = isCharging;
    }

    public final void setIsOnCharger(boolean isOnCharger) {
        this.isOnCharger = isOnCharger;
    }

    public final void setVoltage(byte voltage) {
        this.voltage = voltage;
    }

    @Override
    public byte[] toPayload() {

        ByteBuffer buffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
        byteToPayload(buffer, 0, capacity);
        byteToPayload(buffer, 1, chargingRate);
        byteToPayload(buffer, 2, voltage);

        // The flag byte is rebuilt from zero rather than from the decoded byte, so the encoded
        // flags depend only on the two boolean fields.
        byte value = 0;
        value = changeByte(value, 0, isCharging);
        value = changeByte(value, 1, isOnCharger);
        byteToPayload(buffer, 3, value);

        return buffer.array();
    }
}
