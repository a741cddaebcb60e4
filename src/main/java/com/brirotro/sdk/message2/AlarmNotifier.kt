/*
 * Subscribes to MessageBus between start and stop, and plays the default notification tone for
 * each added high-severity message. Removals and updates are ignored. The stored context also
 * serves as the on/off flag.
 */
package com.brirotro.sdk.message2

import android.content.Context
import android.media.RingtoneManager
import com.brirotro.sdk.log.Logs
import com.dorsaza.app.digistatgateway.message.Message

/**
 * The gateway's alarm notifier: from start to stop, every high-severity message that reaches the
 * message bus sounds the notification tone once.
 */
class AlarmNotifier : MessageListener {
    private var context: Context? = null

    fun start(ctx: Context) {
        // The application context is kept so the registered listener does not hold on to an
        // activity.
        context = ctx.applicationContext
        MessageBus.addListener(this)
    }

    fun stop() {
        MessageBus.removeListener(this)
        // A message that arrives after this finds no context and returns without sounding.
        context = null
    }

    override fun onMessageAdded(message: Message) {
        val ctx = context ?: return
        if (message.severity != Message.Severity.MESSAGE_SEVERITY_HIGH) return
        try {
            // If getRingtone returns null, no tone plays. Any failure is logged and does not
            // propagate to the caller.
            RingtoneManager.getRingtone(ctx, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))?.play()
        } catch (e: Exception) {
            Logs.error("AlarmNotifier", e, "cannot play the alarm tone")
        }
    }

    override fun onMessageRemoved(message: Message) {}

    override fun onMessageUpdated(oldMessage: Message, newMessage: Message) {}
}
