/*
 * Contract for turning raw battery bytes into a BatteryInfo, with optional reset and teardown
 * hooks.
 */
package com.brirotro.sdk.battery;

import com.brirotro.sdk.model.BatteryInfo;

public interface BatteryParser {
    BatteryInfo parseBattery(byte chargeStatus, byte level, byte[] voltageTemp);

    void onData(byte[] response);

    default void reset() {
    }

    default void destroy() {

    }
}
