/*
 * Send callback for the event derived from a manual measure dataset; it logs a warning only on
 * failure.
 */
package com.dorsaza.app.digistatgateway.manager.userinput

import com.brirotro.sdk.channel.MessageCallback
import com.brirotro.sdk.log.Logs

class ManualMeasureWriteListener: MessageCallback {
    override fun onMessageSent() {

    }

    override fun onMessageFailed() {
        Logs.warn(UserInputManager.TAG, "send:: ManualMeasure:: error sending event")
    }
}
