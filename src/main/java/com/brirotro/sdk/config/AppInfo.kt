package com.brirotro.sdk.config

import com.brirotro.sdk.auth.ClientAuthResult

/**
 * The gateway's version and the protocol it speaks ([release], sent in ClientAuth_RQ), and the
 * protocol in use on the current connection ([runtime]): the one the server answered in its
 * ClientAuth_RS, or the release protocol until it has answered.
 */
class AppInfo private constructor() {

    class Version(val code: Int, val name: String)

    class Protocol(val code: Int, val revision: Int)

    class Release(val version: Version, val protocol: Protocol)

    class Runtime(private val fallback: Protocol) {
        val protocol: Protocol
            get() = ClientAuthResult.current?.settings?.let { Protocol(it.protocolCode, it.revision) } ?: fallback
    }

    /** The version of the manifest; protocol 1 carries event and message texts in Base64. */
    val release = Release(Version(1, "1.0"), Protocol(1, 0))

    val runtime = Runtime(release.protocol)

    companion object {
        val instance = AppInfo()
    }
}
