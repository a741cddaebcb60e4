/*
 * Adapter power states, each holding its own integer code, counting up from 240 for Unknown to 248
 * for StateOn.
 */
package com.brirotro.sdk.gatt2;

public enum BleState {
    Unknown(240),
    TurningOffWithCode(241),
    StateOffWithCode(242),
    TurningOff(243),
    StateOff(244),
    TurningOnWithCode(245),
    StateOnWithCode(246),
    TurningOn(247),
    StateOn(248
            );

    public int code;

    private BleState(int code) {
        this.code = code;
    }
}
