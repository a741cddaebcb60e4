/*
 * Turns a scheduled notification's text into a high-severity message with a formatted timestamp.
 */
package com.brirotro.sdk.message

import com.dorsaza.app.digistatgateway.message.Message
import com.brirotro.sdk.schedule.ScheduledNotification
import com.brirotro.sdk.util5.TimeUtils2

class NotificationMessage(timestamp: Long, notif: ScheduledNotification) : Message(
        notif.text, messageType) {

    init {
        severity = Message.Severity.MESSAGE_SEVERITY_HIGH
        this.timestamp = TimeUtils2.formatDateTime(timestamp)
    }

    companion object {
        /**
         * Assigned once when the companion loads, so every instance shares one type id.
         */
        val messageType = Message.nextTypeId()
    }
}
