package com.brirotro.sdk.device8

/**
 * The error codes that drivers pass to onDeviceConnectionError: 0 for a generic failure, 408 for
 * a connection that timed out.
 */
enum class DeviceErrorCode(val code: Int, val description: String) {
    GENERIC(0, "generic error"),
    TIMEOUT(408, "connection timeout");

    companion object {
        /** The error of code, or GENERIC for a code that none has. */
        @JvmStatic
        fun fromCode(code: Int): DeviceErrorCode = entries.firstOrNull { it.code == code } ?: GENERIC
    }
}
