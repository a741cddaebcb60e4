package com.brirotro.sdk.schedule

import android.content.Context
import com.dorsaza.app.digistatgateway.common.ObserverSet
import com.dorsaza.app.digistatgateway.communication.model.GetSettings_RS
import com.dorsaza.app.digistatgateway.communication.model.WearableMessage
import com.dorsaza.app.digistatgateway.wearable.core.driver.DriverInfo
import com.brirotro.sdk.battery.BatteryDataListener
import com.brirotro.sdk.event2.ChannelListener
import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.message2.MessageBus
import com.brirotro.sdk.message6.NotifMessage

/**
 * Builds a daily schedule from each GetSettings_RS. When items are due, it passes them to
 * registered Scheduler2 observers or pushes them on MessageBus.
 */
class WearableScheduleService(
    val context: Context
) : ObserverSet<Scheduler2>(),
    BatteryDataListener,
    ChannelListener {

    private val alarmScheduler = AlarmScheduler(context)

    override fun onStop() {
        clear()
    }

    @Suppress("NewApi")
    override fun onStart() {
        // nop
    }

    override fun onMessageSent(
        command: String,
        msg: WearableMessage
    ) {
        // nop
    }

    override fun onMessageReceived(
        command: String,
        msg: WearableMessage
    ) {
        // Messages without a body are ignored.
        val body = msg.body ?: return
        when (command) {
            "GetSettings_RS" -> {
                val settingsRs = body as GetSettings_RS
                // The old timer is cancelled and a new Scheduler is built, so each settings
                // response replaces the whole schedule instead of adding to it.
                alarmScheduler.cancel3()
                val scheduler = Scheduler()
                // Grouping gives one ScheduleItem per distinct time, holding the items of every
                // notification that shares that time.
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
                // Arms the timer for the earliest upcoming item. An empty notification list leaves
                // nothing armed.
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
            // Measurement types, given by name or driver code, go to every registered observer.
            // Any other type becomes a notification message on MessageBus.
            when (it.type) {

                "PRESSURE",
                "SPO2",
                "SPIROMETRY",
                "MANUAL",
                "WEIGHT",
                "GLYCEMIA",
                "ECG",
                "TEMPERATURE",
                DriverInfo.PO3.code,
                DriverInfo.GENERIC_DEVICE.code,
                DriverInfo.GEMINI.code,
                DriverInfo.BP550BT.code,
                "BP550BT",
                DriverInfo.M4000.code,
                DriverInfo.R813.code,
                DriverInfo.SURESYNC.code,
                DriverInfo.HC03.code,
                "HC03",
                DriverInfo.BG5S.code,
                DriverInfo.BP5S.code -> {
                    observers.forEach { scheduler ->
                        try {
                            // A failing observer is logged, and the remaining observers still
                            // receive the item.
                            scheduler.schedule(action.data.time, it)
                        } catch (e: Exception) {
                            Logs.log.error(ObserverSet.TAG, e, "error while dispatching event")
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
