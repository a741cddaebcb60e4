package com.brirotro.sdk.notification

import com.dorsaza.app.digistatgateway.message.Message

/** The message of the calls missed since the last answered one: the count and the time. */
class MissedCallNotification(title: String, text: String) : Message(title, id) {
    init {
        extra = text
        severity = Severity.MESSAGE_SEVERITY_HIGH
    }

    companion object {
        val id: Long = Message.nextTypeId()
    }
}
