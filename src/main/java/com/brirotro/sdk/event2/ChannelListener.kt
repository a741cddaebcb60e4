package com.brirotro.sdk.event2

import com.dorsaza.app.digistatgateway.communication.model.WearableMessage

/**
 * Receives the server's messages of the commands it is subscribed to: [onSuccess] when the message
 * reports success, [onFailure] otherwise.
 */
interface ChannelListener {
    fun onSuccess(command: String, msg: WearableMessage)

    fun onFailure(command: String, msg: WearableMessage)
}
