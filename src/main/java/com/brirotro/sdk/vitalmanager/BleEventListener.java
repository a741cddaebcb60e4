package com.brirotro.sdk.vitalmanager;

import com.brirotro.sdk.common.ble.connect.event.CharacteristicChangedEvent;

import java.util.Map;

/**
 * this interface is to be implemented to receive the
 * data from devices according to various events
 */
public interface BleEventListener {

    /**
     * All callbacks default to no-ops, so implementers override only the events they need.
     */
    default void onCharacteristicChanged(CharacteristicChangedEvent event) {
    }

    default void onParams(Map<String, Object> params) {
    }

    default void destroy() {
    }
}
