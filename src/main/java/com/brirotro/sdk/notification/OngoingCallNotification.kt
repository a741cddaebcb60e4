package com.brirotro.sdk.notification

import com.dorsaza.app.digistatgateway.message.Message

/** The message of the call in progress (or ringing): its title and a hint to go back to it. */
class OngoingCallNotification(title: String, text: String) : Message(title, id) {
    init {
        extra = text
        severity = Severity.MESSAGE_SEVERITY_HIGH
        dismissible = false
    }

    companion object {
        val id: Long = Message.nextTypeId()
    }
}
