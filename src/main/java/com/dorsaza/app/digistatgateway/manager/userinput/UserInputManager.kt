/*
 * Holds the settings received in GetSettings_RS and turns user and sensor input into outgoing
 * messages. onSuccess replaces the event list, the manual parameters and the two event templates,
 * then notifies the weakly held UpdateListeners. User alerts, manual measure datasets, the event
 * text built from those measures and activity changes from the activity sensor all go through the
 * writer set by onConnected. While that writer is null, these messages are silently dropped. Until
 * settings arrive both templates are empty, so no activity or measure events are produced.
 */
package com.dorsaza.app.digistatgateway.manager.userinput

import android.content.Context
import com.dorsaza.app.digistatgateway.R
import com.dorsaza.app.digistatgateway.communication.model.GetSettings_RS
import com.dorsaza.app.digistatgateway.communication.model.SendDataset_RQ
import com.dorsaza.app.digistatgateway.communication.model.SendEvent_RQ
import com.dorsaza.app.digistatgateway.communication.model.SendEvent_RS
import com.dorsaza.app.digistatgateway.communication.model.UserAlert_RQ
import com.dorsaza.app.digistatgateway.communication.model.WearableMessage
import com.dorsaza.app.digistatgateway.manager.userinput.model.BoolManualParameter
import com.dorsaza.app.digistatgateway.manager.userinput.model.ManualMeasure
import com.dorsaza.app.digistatgateway.manager.userinput.model.ManualParameter
import com.dorsaza.app.digistatgateway.network.channel.IWriter
import com.dorsaza.app.digistatgateway.preference.PreferenceStore
import com.dorsaza.app.digistatgateway.ui.fragment.MainUISettings
import com.dorsaza.app.digistatgateway.wearable.core.device.Device
import com.dorsaza.app.digistatgateway.wearable.core.device.IDeviceListener
import com.dorsaza.app.digistatgateway.wearable.core.driver.DriverInfo
import com.dorsaza.app.digistatgateway.wearable.core.parameter.ParamName
import com.dorsaza.app.digistatgateway.wearable.core.parameter.Parameter
import com.brirotro.sdk.battery.ManagerLifecycle
import com.brirotro.sdk.channel.MessageCallback
import com.brirotro.sdk.channel.WriterListener
import com.brirotro.sdk.core3.UpdateListener
import com.brirotro.sdk.core3.WeakObserverSet
import com.brirotro.sdk.error.ErrorInfo
import com.brirotro.sdk.event2.ChannelListener
import com.brirotro.sdk.events.AlertListener
import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.message.NotificationMessage
import com.brirotro.sdk.message2.MessageBus
import com.brirotro.sdk.schedule.ScheduledNotification
import com.brirotro.sdk.schedule.NotificationScheduler
import com.brirotro.sdk.util5.EqualityWeakReference

class UserInputManager(val context: Context)
    : WeakObserverSet<UpdateListener<UserInputManager>>(), ManagerLifecycle, WriterListener,
      ChannelListener, AlertListener, NotificationScheduler, IDeviceListener
{
    companion object {
        val TAG: String = UserInputManager::class.java.simpleName

        /**
         * For CHOICE-style booleans, "true" or "1" shows the positive label and any other value
         * shows the negative one; for example, label "Pain", value "1" and positive "Yes" give
         * "Pain:Yes". Every other parameter prints its raw value.
         */
        fun formatMeasure(measure:ManualMeasure):CharSequence {
            if (measure.param is BoolManualParameter &&
                (measure.param as BoolManualParameter).style == BoolManualParameter.Style.CHOICE) {
                val value = if (measure.value == "true" || measure.value == "1")
                    (measure.param as BoolManualParameter).positive
                else (measure.param as BoolManualParameter).negative
                return "${measure.param.label}:$value"
            }
            return "${measure.param.label}:${measure.value}"
        }
    }

    var writer: IWriter? = null
    // Activity code last reported as an event; it starts at 0.
    var lastActivity = 0
    val events = ArrayList<ErrorInfo>()
    val manualParams = mutableListOf<ManualParameter>()
    // Template in which "{0}" is replaced by the joined measures; when empty, no derived event is
    // sent.
    private var eventText: String = ""
    // Template for activity events, in which "{0}" becomes the localized activity name; when
    // empty, onDeviceMeasure does nothing.
    private var activityEventText: String = ""

    override fun onConnected(chan: IWriter) {
        writer = chan
    }

    override fun onDisconnected(chan: IWriter) {
        writer = null
    }

    override fun onDeviceConnected(device: Device) {

    }

    override fun onDeviceConnecting(device: Device) {

    }

    override fun onDeviceConnectionError(device: Device, code: Int, msg: String) {

    }

    override fun onDeviceDisconnected(device: Device) {

    }

    override fun onDeviceMeasure(device: Device) {
        if (activityEventText.isEmpty()) {
            return
        }
        // report a change of the measured activity as an event
        if (device.info == DriverInfo.ACTIVITY_SENSOR) {
            val parameter = device.params[ParamName.ACTIVITY]
            if (parameter != null) {
                // Throws if valueText is not an integer.
                val activity = parameter.valueText.toInt()
                // Codes 1 to 5 are accepted, while 0 and anything above 5 are skipped. A negative
                // code passes this check and is stored in lastActivity, then returns through the
                // else branch without sending.
                if (parameter.value != lastActivity && activity != 0 && activity <= 5) {
                    lastActivity = activity
                    val text = when (activity) {
                        1 -> context.getString(R.string.activity_stationary)
                        2 -> context.getString(R.string.activity_standing)
                        3 -> context.getString(R.string.activity_sitting)
                        4 -> context.getString(R.string.activity_lying)
                        5 -> context.getString(R.string.activity_walking)
                        else -> return
                    }
                    // Example: template "Patient {0}" with code 5 sends "Patient " followed by the
                    // activity_walking string.
                    sendEvent(ErrorInfo(activityEventText.replace("{0}", text)), ManualEventWriteListener())
                }
            }
        }
    }

    override fun onDeviceMeasureError(device: Device, code: Int, msg: String) {

    }

    override fun onDeviceMeasureStarted(device: Device) {

    }

    override fun onDeviceMeasureStopped(device: Device) {

    }

    override fun onDeviceOfflineDataReceived(device: Device, offlineData: Collection<Parameter>) {

    }

    override fun onDevicePairingStatus(device: Device) {

    }

    override fun onDeviceStatusUpdate(device: Device) {

    }

    override fun schedule(delay: Long, notif: ScheduledNotification) {
        // Only MANUAL notifications reach the message bus, and only when the settings configured
        // at least one manual parameter; all others are dropped.
        if (notif.type == "MANUAL" && manualParams.size > 0) {
            MessageBus.push(NotificationMessage(delay, notif))
        }
    }

    override fun onAlert() {
        Logs.debug(TAG, "User alert!")
        val msg = WearableMessage(UserAlert_RQ())
        // With no writer the alert is dropped and AlertWriteListener is never called.
        writer?.send(msg.toXML(), AlertWriteListener())
    }

    override fun release() {
        // Only the observer set is cleared; the writer, the settings and the templates keep their
        // values.
        clear()
    }

    override fun start() {

    }

    override fun onSuccess(command: String, msg: WearableMessage) {

        when (msg.body) {
            is GetSettings_RS -> {
                val rs = msg.body as GetSettings_RS
                // Each settings response replaces the previous lists and templates wholesale
                // rather than merging with them.
                events.clear()
                events.addAll(rs.events)
                manualParams.clear()
                manualParams.addAll(rs.manualParamConfig.manualParams)
                eventText = rs.manualParamConfig.eventTxt
                activityEventText = rs.activityEventText
                // Stores under MANUAL_KEY whether any manual parameter is configured.
                MainUISettings(context).writeBool("MANUAL_KEY", manualParams.size > 0)

                // Collected references are gathered here and removed after the loop, because
                // removing them from observers during iteration could break that iteration.
                val toDelete = mutableListOf<EqualityWeakReference<UpdateListener<UserInputManager>>>()

                observers.forEach {
                    try {
                        val listener = it.get()
                        if (listener == null) {
                            toDelete.add(it)
                        } else listener.onUpdated(this)
                    } catch (ex: Exception) {
                        // A failing listener is logged and the remaining ones are still notified.
                        Logs.error(WeakObserverSet.TAG, ex, "error while dispatching event")
                    }
                }
                observers.removeAll(toDelete)
            }

            is SendEvent_RS -> {}
            // Acknowledgements of sent events and messages without a body need no handling.
            null -> {}
            else -> {
                Logs.info(TAG, "unknown command $command")
            }
        }
    }

    override fun onFailure(command: String, msg: WearableMessage) {

    }


    fun sendEvent(event: ErrorInfo, writeListener: MessageCallback) {
        val msg = SendEvent_RQ(event)
        val message = WearableMessage(msg)
        val xml = message.toXML()
        Logs.verbose(TAG, xml)
        // Sent only while connected; otherwise the XML is logged but dropped, and writeListener is
        // not invoked.
        writer?.send(xml, writeListener)
    }

    fun sendMeasures(measures:List<ManualMeasure>, writeListener: MessageCallback) {
        // The dataset is tagged with the stored device serial.
        val msg = SendDataset_RQ(PreferenceStore.serial, measures)
        val message = WearableMessage(msg)
        val xml = message.toXML()
        Logs.verbose(TAG, xml)
        writer?.send(xml, writeListener)

        // The try covers only the derived event, so a formatting failure leaves the dataset send
        // above unaffected.
        try {
            if (eventText.isNotEmpty()) {
                // Example: a measure Temp with value 37.2 and a CHOICE boolean Pain with value "1"
                // and positive label "Yes" join to "Temp:37.2;Pain:Yes"; an empty list yields an
                // empty string.
                val event = measures.joinToString(separator = ";", transform = {
                        measure -> formatMeasure(measure)
                })
                sendEvent(ErrorInfo(eventText.replace("{0}", event)), ManualMeasureWriteListener())
            }
        } catch (ex: Exception) {
            Logs.warn(UserInputManager.TAG, "send:: ManualMeasure:: error creating event")
        }
    }
}
