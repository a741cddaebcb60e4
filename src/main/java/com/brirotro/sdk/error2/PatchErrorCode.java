/*
 * Error codes for patch failures, each pairing a numeric code with a message; every constant uses
 * the two-argument constructor, so solution stays null.
 */
package com.brirotro.sdk.error2;

public enum PatchErrorCode {

    /**
     * unknown error
     */
    UNKNOWN_ERROR(1000, "unknown error"),

    /**
     * patch data error
     */
    PATCH_DATA_ERROR(4001, "patch data error"),

    /**
     * patch data parse error
     */
    PATCH_DATA_PARSE_ERROR(4002, "patch data parse error"),


    /**
     * patch in charging
     */
    PATCH_IN_CHARGING(4003, "patch in charging"),

    /**
     * patch low battery
     */
    PATCH_LOW_BATTERY(4004, "patch low battery");


    public int code;
    public String message;
    public String solution;

    PatchErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    PatchErrorCode(int code, String message, String solution) {
        this.code = code;
        this.message = message;
        this.solution = solution;
    }

    /**
     * Scans the constants in order. For example, 4004 gives PATCH_LOW_BATTERY, while an unlisted
     * code such as 9999 falls back to UNKNOWN_ERROR.
     */
    public PatchErrorCode fromCode(int code) {
        for (PatchErrorCode item : values()) {
            if (item.code == code) {
                return item;
            }
        }
        return UNKNOWN_ERROR;
    }
}
