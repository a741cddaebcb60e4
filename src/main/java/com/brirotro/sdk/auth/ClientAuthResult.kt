package com.brirotro.sdk.auth

/** The server's Version element: its numeric code and its name. */
data class VersionInfo(val code: Int, val name: String)

/** The server's Protocol element: protocol code and revision. */
data class DeviceSettings(val protocolCode: Int, val revision: Int)

/**
 * What a ClientAuth_RS told about the server. [publish] keeps the latest one in [current].
 */
data class ClientAuthResult(val version: VersionInfo, val settings: DeviceSettings) {

    companion object {
        @Volatile
        var current: ClientAuthResult? = null
            private set

        fun publish(result: ClientAuthResult) {
            current = result
        }
    }
}
