/*
 * Turns a scheduled notification into a sticky, high-severity message with the notification's
 * text, the formatted time as detail and a class-wide type id.
 */
package com.brirotro.sdk.messages

import com.dorsaza.app.digistatgateway.message.Message
import com.brirotro.sdk.schedule.ScheduledNotification
import com.brirotro.sdk.util5.TimeUtils2

class WeightNotificationMessage(time: Long, notif: ScheduledNotification) :
    Message(notif.text, typeId) {

    init {
        severity = Message.Severity.MESSAGE_SEVERITY_HIGH
        sticky = true
        detail = TimeUtils2.formatDateTime(time)
    }

    companion object {
        val typeId = Message.nextTypeId()
    }
}
