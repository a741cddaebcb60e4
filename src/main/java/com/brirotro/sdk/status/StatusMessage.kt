package com.brirotro.sdk.status

import com.dorsaza.app.digistatgateway.message.Message

/**
 * A status line for the patient, such as the dialer not being set; one type, so pushing it again
 * replaces it and removeById(dialerNotSetId) takes it away.
 */
class StatusMessage(text: String) : Message(text, dialerNotSetId) {

    companion object {
        @JvmField
        val dialerNotSetId = Message.nextTypeId()
    }
}
