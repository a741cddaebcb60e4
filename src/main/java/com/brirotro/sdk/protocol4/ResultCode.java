/*
 * Maps the two-byte result code of a device reply, as read by ConfigResponse, to a named outcome.
 */
package com.brirotro.sdk.protocol4;

public enum ResultCode {
    /**
     * TaskBusy needs both bytes set, 0xFF 0xFF; a single 0xFF in the low byte maps to Invalid.
     */
    Success(0x000), Undefined(0xEE), Invalid(0xFF), TaskBusy(0xFFFF);

    public int code;

    public int getCode() {
        return code;
    }

    /**
     * Unlisted codes fall back to Undefined, so 0x0001 reads as Undefined.
     */
    public static ResultCode fromCode(int code) {
        ResultCode[] states = values();
        for (ResultCode state : states) {
            if (state.getCode() == code) {
                return state;
            }
        }
        return Undefined;
    }

    ResultCode(int code) {
        this.code = code;
    }
}
