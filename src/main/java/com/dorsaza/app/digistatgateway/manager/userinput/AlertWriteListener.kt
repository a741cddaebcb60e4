/*
 * Send callback for user alerts; it logs a warning when the send fails and ignores success.
 */
package com.dorsaza.app.digistatgateway.manager.userinput

import com.brirotro.sdk.channel.MessageCallback
import com.brirotro.sdk.log.Logs

class AlertWriteListener : MessageCallback {
    override fun onMessageSent() {

    }

    override fun onMessageFailed() {
        Logs.warn(UserInputManager.TAG, "Cannot send alert!")
    }
}
