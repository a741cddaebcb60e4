/*
 * Drives a keepalive loop over the writer channel: an alarm broadcast reaches KeepAliveReceiver,
 * which calls repeatAlarm. repeatAlarm either sends KeepAlive_RQ or, after an unanswered round,
 * ticks the Tickable observers, and then schedules the next alarm 10 seconds later. Responses
 * arrive through onSuccess, which clears the missed counter and derives a clock offset from the
 * round trip. start must run before any alarm or disconnect, because it registers the receiver and
 * creates alarmIntent. start does not set the first alarm itself.
 */
package com.dorsaza.app.digistatgateway.manager.keepalive

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import androidx.legacy.content.WakefulBroadcastReceiver
import com.dorsaza.app.digistatgateway.R
import com.dorsaza.app.digistatgateway.common.ObserverSet
import com.dorsaza.app.digistatgateway.communication.model.KeepAlive_RQ
import com.dorsaza.app.digistatgateway.communication.model.KeepAlive_RS
import com.dorsaza.app.digistatgateway.communication.model.WearableMessage
import com.dorsaza.app.digistatgateway.network.channel.IWriter
import com.brirotro.sdk.battery.ManagerLifecycle
import com.brirotro.sdk.channel.Tickable
import com.brirotro.sdk.channel.WriterListener
import com.brirotro.sdk.event2.ChannelListener
import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.message2.MessageBus
import com.brirotro.sdk.message5.TimedMessage
import com.brirotro.sdk.util5.TimeUtils2
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicInteger

class KeepAliveManager(ctx: Context)
    : ObserverSet<Tickable>(), ManagerLifecycle, WriterListener, ChannelListener
{
    companion object {
        val TAG: String = KeepAliveManager::class.java.simpleName
        const val ALARM_ACTION = "KeepAlive.alarm"
    }

    val contextRef = WeakReference(ctx)
    private val alarmManager = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    // Counts alarm rounds since the last KeepAlive_RS; it is shared between response handling and
    // alarm handling.
    private val missedCount = AtomicInteger(0)

    var writer: IWriter? = null
    private var receiver: KeepAliveReceiver? = null
    // Assigned only in start; reading it before that throws UninitializedPropertyAccessException.
    lateinit var alarmIntent: PendingIntent

    override fun onConnected(chan: IWriter) {
        writer = chan
        missedCount.set(0)
    }

    override fun onDisconnected(chan: IWriter) {
        writer = null
        missedCount.set(0)
        // Cancels the pending alarm, so the 10-second loop halts while disconnected.
        alarmManager.cancel(alarmIntent)
    }

    override fun release() {
        // The catches also cover release before start, when alarmIntent is still uninitialized,
        // and unregistering a receiver that is already gone.
        try{alarmIntent.cancel()}catch (ex:Exception){}
        receiver?.let { r -> try { contextRef.get()?.unregisterReceiver(r) } catch (ex: Exception) {} }
        receiver = null
        resetState()
    }

    private fun resetState() {
        writer = null
        missedCount.set(0)
    }

    override fun start() {
        val r = KeepAliveReceiver()
        receiver = r
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The overload that takes an export flag exists only from API 33; on those versions
            // the receiver stays private to the app.
            contextRef.get()?.registerReceiver(r, IntentFilter(ALARM_ACTION), Context.RECEIVER_NOT_EXPORTED)
        } else {
            contextRef.get()?.registerReceiver(r, IntentFilter(ALARM_ACTION))
        }

        val intent = Intent(ALARM_ACTION)
        alarmIntent = PendingIntent.getBroadcast(contextRef.get(), 0, intent, PendingIntent.FLAG_IMMUTABLE)
    }

    override fun onSuccess(command: String, msg: WearableMessage) {
        when
        {
            msg.success && msg.body is KeepAlive_RS ->
            {
                val rs = msg.body as KeepAlive_RS
                missedCount.set(0)

                // update current time
                // estimate the correct time from roundtrip
                val latency = System.currentTimeMillis() - rs.timestamp
                // Half the round trip is added, taking the one-way delay as symmetric. Example:
                // now 10,000 and rs.timestamp 9,000 give latency 1,000. With msg.timestamp 50,000
                // the gateway time is 50,500, and the offset passed to setNow is 10,000 − 50,500 =
                // −40,500, apart from the few ms between the two clock reads.
                val gatewayTime = msg.timestamp.toLong() + (latency / 2)
                val offset = System.currentTimeMillis() - gatewayTime
                TimeUtils2.setNow(offset)

                // warn about a slow network
                if (latency > 2000) {
                    // Above 2 s the slow-network message is pushed only while the context is still
                    // alive; a faster response removes any such message by its type id.
                    val ctx = contextRef.get()
                    ctx?.apply {
                        MessageBus.push(TimedMessage(latency, getString(R.string.slow_network)))
                    }
                } else {
                    MessageBus.removeById(TimedMessage.typeId)
                }
            }
        }
    }

    override fun onFailure(command: String, msg: WearableMessage) {

    }

    internal fun repeatAlarm() {
        try {
            // Copied to a local so the null check and the send use one reference, even if
            // onDisconnected clears the field meanwhile.
            val writer = this.writer
            if (writer != null) {
                // Example: the first alarm raises the count from 0 to 1 and sends a request. If no
                // response resets it, the next alarm raises it to 2, ticks the observers and
                // returns it to 0, so the third alarm sends again. With no writer nothing is
                // counted or sent, but the next alarm is still scheduled.
                if (missedCount.incrementAndGet() > 1) {
                    missedCount.set(0)
                    observers().forEach {
                        try {
                            // Each observer's failure is logged without stopping the others.
                            it.tick()
                        } catch (ex: Exception) {
                            Logs.error(TAG, ex, "error while dispatching event")
                        }
                    }

                    Logs.warn(TAG, "missing keepalive response: check network status")
                }
                else {
                    Logs.debug(TAG, "alarm: KeepAlive_RQ")
                    val msg = WearableMessage(KeepAlive_RQ())
                    writer.send(msg.toXML(), KeepAliveWriteListener())
                }
            }
        }
        catch (ex:Exception)
        {
            // Errors are swallowed so the rescheduling below still runs and the loop survives.
            Logs.error(TAG, ex, "repeatAlarm: err")
        }

        // schedule next timer
        var schedule = Build.VERSION.SDK_INT < Build.VERSION_CODES.S
        // From Android S on, exact alarms need permission. Without it an inexact alarm keeps the
        // keepalive chain going.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            schedule = alarmManager.canScheduleExactAlarms()
        }
        if (schedule)
            // Passing the same PendingIntent each time makes AlarmManager replace any pending
            // alarm instead of stacking a second one. Both branches fire 10 s from now and may run
            // while the device is idle.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 10*1000, alarmIntent)
        else
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 10*1000, alarmIntent)
    }

    // Behaves the same as an alarm broadcast, including scheduling the next alarm.
    fun onAlarm() {
        repeatAlarm()
    }

    // Inner, so onReceive reaches this manager's state; it is registered at runtime in start and
    // unregistered in release.
    inner class KeepAliveReceiver:WakefulBroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            repeatAlarm()
        }
    }
}
