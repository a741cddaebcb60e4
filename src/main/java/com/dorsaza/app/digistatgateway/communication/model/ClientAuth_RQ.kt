/*
 * Builds the client authentication request body from the application's release version and
 * protocol details in AppInfo.
 */
package com.dorsaza.app.digistatgateway.communication.model

import com.dorsaza.app.digistatgateway.communication.MessageSent
import com.brirotro.sdk.config.AppInfo

class ClientAuth_RQ: MessageSent() {

    override fun toXML(): String {
        return authData
    }

    companion object{

        private val version = AppInfo.instance.run {
            "<Version code=\"${release.version.code}\" name=\"${release.version.name}\" />"
        }

        private val protocol = AppInfo.instance.run {
            "<Protocol code=\"${release.protocol.code}\" revision=\"${release.protocol.revision}\"/>"
        }

        /**
         * This is computed once when the companion is first used, so every instance returns the
         * same text: two sibling elements with no wrapping root.
         */
        private val authData = version + protocol
    }
}
