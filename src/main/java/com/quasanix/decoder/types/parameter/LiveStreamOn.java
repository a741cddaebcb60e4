/*
 * Packs eight on/off switches into a single payload byte and unpacks them again. fromPayload reads
 * byte 0 and gives each flag one bit position, and toPayload builds a byte from the flags using
 * the same position for each one, then returns it as a one-byte array. The eight fields are the
 * only state, and each maps to exactly one bit.
 */
package com.quasanix.decoder.types.parameter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class LiveStreamOn extends Parameter {
    public static final int ID = 56;

    /**
     * Field order matches bit position: signals 0, features 1, sensors 2, aggregates 3, daily 4,
     * analytic 5, Everion events 6, battery 7.
     */
    private boolean isSignalsOn;
    private boolean isFeaturesOn;
    private boolean isSensorsOn;
    private boolean isAggregatesOn;
    private boolean isDailyOn;
    private boolean isAnalyticOn;
    private boolean isEverionEventsOn;
    private boolean isBatteryOn;

    public static LiveStreamOn fromPayload(byte[] payload) {
        LiveStreamOn liveStreamOn = new LiveStreamOn();
        ByteBuffer payloadBB = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        // All eight flags come from this one byte; for example a byte whose bits 0 and 2 are set
        // gives isSignalsOn and isSensorsOn true and every other flag false.
        byte liveStreamBit = byteFromPayload(payloadBB, 0);
        liveStreamOn.isSignalsOn = fromBit(liveStreamBit, 0);
        liveStreamOn.isFeaturesOn = fromBit(liveStreamBit, 1);
        liveStreamOn.isSensorsOn = fromBit(liveStreamBit, 2);
        liveStreamOn.isAggregatesOn = fromBit(liveStreamBit, 3);
        liveStreamOn.isDailyOn = fromBit(liveStreamBit, 4);
        liveStreamOn.isAnalyticOn = fromBit(liveStreamBit, 5);
        liveStreamOn.isEverionEventsOn = fromBit(liveStreamBit, 6);
        liveStreamOn.isBatteryOn = fromBit(liveStreamBit, 7);
        return liveStreamOn;
    }

    public final boolean getIsAggregatesOn() { return isAggregatesOn; }

    public final boolean getIsAnalyticOn() { return isAnalyticOn; }

    public final boolean getIsBatteryOn() { return isBatteryOn; }

    public final boolean getIsDailyOn() { return isDailyOn; }

    public final boolean getIsEverionEventsOn() { return isEverionEventsOn; }

    public final boolean getIsFeaturesOn() { return isFeaturesOn; }

    public final boolean getIsSensorsOn() { return isSensorsOn; }

    public final boolean getIsSignalsOn() { return isSignalsOn; }

    public final void setIsAggregatesOn(boolean isAggregatesOn) { this.isAggregatesOn = isAggregatesOn; }

    public final void setIsAnalyticOn(boolean isAnalyticOn) { this.isAnalyticOn = isAnalyticOn; }

    public final void setIsBatteryOn(boolean isBatteryOn) { this.isBatteryOn = isBatteryOn; }

    public final void setIsDailyOn(boolean isDailyOn) { this.isDailyOn = isDailyOn; }

    public final void setIsEverionEventsOn(boolean isEverionEventsOn) { this.isEverionEventsOn = isEverionEventsOn; }

    public final void setIsFeaturesOn(boolean isFeaturesOn) { this.isFeaturesOn = isFeaturesOn; }

    public final void setIsSensorsOn(boolean isSensorsOn) { this.isSensorsOn = isSensorsOn; }

    public final void setIsSignalsOn(boolean isSignalsOn) { this.isSignalsOn = isSignalsOn; }

    @Override
    public byte[] toPayload() {
        ByteBuffer payloadBB = ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN);
        // Starting from zero means the result depends only on the eight flags, not on any earlier
        // state.
        byte liveStreamBits = 0;
        liveStreamBits = changeByte(liveStreamBits, 0, isSignalsOn);
        liveStreamBits = changeByte(liveStreamBits, 1, isFeaturesOn);
        liveStreamBits = changeByte(liveStreamBits, 2, isSensorsOn);
        liveStreamBits = changeByte(liveStreamBits, 3, isAggregatesOn);
        liveStreamBits = changeByte(liveStreamBits, 4, isDailyOn);
        liveStreamBits = changeByte(liveStreamBits, 5, isAnalyticOn);
        liveStreamBits = changeByte(liveStreamBits, 6, isEverionEventsOn);
        liveStreamBits = changeByte(liveStreamBits, 7, isBatteryOn);
        // Every bit position 0 through 7 is assigned exactly once above before the byte is
        // written, so no flag is left out of the encoded value.
        byteToPayload(payloadBB, 0, liveStreamBits);
        return payloadBB.array();
    }
}
