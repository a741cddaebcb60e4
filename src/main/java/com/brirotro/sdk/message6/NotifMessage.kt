/*
 * Builds an active, high-severity gateway Message from a scheduled notification's text, with a
 * timestamp from formatting the given time. The message id depends only on the type string. Ids
 * come from one shared counter that starts after a reserved block above the first message id, and
 * each is cached per type.
 */
package com.brirotro.sdk.message6

import com.dorsaza.app.digistatgateway.message.Message
import com.brirotro.sdk.schedule.ScheduledNotification
import com.brirotro.sdk.util5.TimeUtils2
import java.util.concurrent.ConcurrentHashMap

internal class NotifMessage(time: Long, notif: ScheduledNotification, type: String) :
    Message(notif.getText(), lookupId(type))
{

    companion object
    {
        private val baseId = Message.firstMessageId()

        private var nextId = baseId + Message.reservedIdCount()

        private val idCache = ConcurrentHashMap<String, Long>()

        // An empty type shares the base id; every other type gets its own id after the reserved block
        private fun lookupId(notifName: String) = if (notifName.isEmpty())
        {
            baseId
        }
        else
        {
            // The lock makes lookup and increment one step. With base B and R reserved ids, type
            // "a" gets B+R, "b" gets B+R+1, and "a" again gets B+R.
            synchronized(idCache) { idCache.getOrPut(notifName) {nextId++} }
        }
    }

    init
    {
        severity = Message.Severity.MESSAGE_SEVERITY_HIGH
        active = true
        timestamp = TimeUtils2.formatDateTime(time)
    }
}
