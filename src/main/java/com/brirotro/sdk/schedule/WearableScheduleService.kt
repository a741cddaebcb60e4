/*
 * Rebuilds the schedule from scratch on each successful GetSettings_RS, replacing whatever alarm
 * was pending. Elapsed items come back through onElapsed and routeSettings, where each item's type
 * picks its route. Observers live in the ObserverSet base and are dropped by release(). Failure
 * callbacks and start() do nothing.
 */
package com.brirotro.sdk.schedule

import android.content.Context
import com.dorsaza.app.digistatgateway.common.ObserverSet
import com.dorsaza.app.digistatgateway.communication.model.GetSettings_RS
import com.dorsaza.app.digistatgateway.communication.model.WearableMessage
import com.dorsaza.app.digistatgateway.wearable.core.driver.DriverInfo
import com.brirotro.sdk.battery.ManagerLifecycle
import com.brirotro.sdk.event2.ChannelListener
import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.message2.MessageBus
import com.brirotro.sdk.message6.NotifMessage

/**
 * Builds a daily schedule from each GetSettings_RS. When items are due, it passes them to
 * registered NotificationScheduler observers or pushes them on MessageBus.
 */
class WearableScheduleService(
    val context: Context
) : ObserverSet<NotificationScheduler>(),
    ManagerLifecycle,
    ChannelListener {

    private val alarmScheduler = AlarmScheduler(context)

    override fun release() {
        clear()
    }

    @Suppress("NewApi")
    override fun start() {
        // nop
    }

    override fun onFailure(
        command: String,
        msg: WearableMessage
    ) {
        // nop
    }

    override fun onSuccess(
        command: String,
        msg: WearableMessage
    ) {
        // A response without a body is ignored and leaves the current schedule in place.
        val body = msg.body ?: return
        when (command) {
            "GetSettings_RS" -> {
                // The cast throws ClassCastException out of onSuccess if the body is not a
                // GetSettings_RS.
                val settingsRs = body as GetSettings_RS
                // The old alarm is cancelled first so the previous schedule stops firing before
                // the new one is attached.
                alarmScheduler.cancel()
                val scheduler = Scheduler()
                // Notifications sharing a time are merged into one TimedBatch and so into one
                // ScheduleItem. For example, two notifications at the same time with 2 and 3 items
                // become one batch of 5.
                settingsRs.notifications.groupBy { it.time }.forEach {
                    val actionTime = it.key
                    val actionItems = TimedBatch(actionTime)
                    it.value.forEach {
                        actionItems.items.addAll(it.items)
                    }
                    scheduler.schedule(
                        ScheduleItem(
                            actionItems,
                            ::onElapsed
                        )
                    )
                }
                alarmScheduler.attachScheduler(scheduler)
            }
        }
    }

    private fun onElapsed(
        item: ScheduleItem
    ): Unit {
        routeSettings(item)
    }

    private fun routeSettings(
        action: ScheduleItem
    ): Unit {
        action.data.items.forEach {
            // The listed types, given both as DriverInfo names and as plain strings, go to every
            // registered NotificationScheduler. With no observer registered, these items are not
            // delivered anywhere. Every other type becomes a NotifMessage pushed on MessageBus.
            when (it.type) {

                "PRESSURE",
                "SPO2",
                "SPIROMETRY",
                "MANUAL",
                "WEIGHT",
                "GLYCEMIA",
                "ECG",
                "TEMPERATURE",
                DriverInfo.PO3.name,
                DriverInfo.GENERIC_DEVICE.name,
                DriverInfo.GEMINI.name,
                DriverInfo.BP550BT.name,
                "BP550BT",
                DriverInfo.M4000.name,
                DriverInfo.R813.name,
                DriverInfo.SURESYNC.name,
                DriverInfo.HC03.name,
                "HC03",
                DriverInfo.BG5S.name,
                DriverInfo.BP5S.name -> {
                    observers().forEach { scheduler ->
                        try {
                            // A throwing observer is logged, and the remaining observers still
                            // receive the item.
                            scheduler.schedule(action.data.time, it)
                        } catch (e: Exception) {
                            Logs.error(ObserverSet.TAG, e, "error while dispatching event")
                        }
                    }
                }
                else -> {
                    MessageBus.push(
                        NotifMessage(
                            action.data.time,
                            it,
                            it.type
                        )
                    )
                }
            }
        }

    }

    companion object {

        val TAG = WearableScheduleService::class.java.simpleName

    }

}
