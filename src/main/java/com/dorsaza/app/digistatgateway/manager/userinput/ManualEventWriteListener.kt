/*
 * Send callback for event messages such as activity-change events; it logs a warning on failure
 * and ignores success.
 */
package com.dorsaza.app.digistatgateway.manager.userinput

import com.brirotro.sdk.channel.MessageCallback
import com.brirotro.sdk.log.Logs

class ManualEventWriteListener : MessageCallback {
    override fun onMessageSent() {

    }

    override fun onMessageFailed() {
        Logs.warn(UserInputManager.TAG, "send:: ManualMeasure:: error sending event")
    }
}
