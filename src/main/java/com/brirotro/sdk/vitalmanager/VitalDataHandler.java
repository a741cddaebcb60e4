/*
 * Defines the common contract for per-device data handlers. onReceive is the only method an
 * implementation must supply, and every other hook defaults to doing nothing.
 */
package com.brirotro.sdk.vitalmanager;

import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.model.BatteryInfo;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.Profile;
import com.brirotro.sdk.device7.DeviceMaster;

/**
 * Handles the data received from a device.
 */
public interface VitalDataHandler {
    void onReceive(DeviceMaster deviceMaster, RealCommand realCommand, byte[] btValues);

    default void reset() {
    }

    default void release() {
    }

    default void setAutoAck(boolean autoAck) {
    }

    default void setMultiple(int multiple) {
    }

    default void setRetryPolicy(long errorCount, long gapTime, long delay) {
    }

    default void setBaseline(Device device, boolean open) {
    }

    default void setProfile(Profile profile) {
    }

    default void setDeviceInfo(String sn, String hw) {
    }

    default void setUseAlgorithm(boolean useAlgorithm) {
    }

    default void parseBytes(byte[] btValues) {
    }

    default void stop() {
    }

    /**
     * Handlers without battery parsing return null, so callers must handle a missing result.
     */
    default BatteryInfo getBatteryInfo(byte chargeState, byte voltageLevel, byte[] voltageByteArray) {
        return null;
    }

    /**
     * Handlers that do not override this always count as ready.
     */
    default boolean isReady() {
        return true;
    }
}
