/*
 * Logs a warning under KeepAliveManager's tag when a KeepAlive_RQ send fails; successful sends
 * need no action.
 */
package com.dorsaza.app.digistatgateway.manager.keepalive

import com.brirotro.sdk.channel.MessageCallback
import com.brirotro.sdk.log.Logs

class KeepAliveWriteListener : MessageCallback {
    override fun onMessageSent() {

    }

    override fun onMessageFailed() {
        Logs.warn(KeepAliveManager.TAG, "KeepAlive_RQ failed")
    }
}
