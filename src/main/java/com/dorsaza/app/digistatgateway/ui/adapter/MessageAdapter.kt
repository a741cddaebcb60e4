/*
 * Shows a list of Message objects taken from MessageBus when the adapter is created. Each row has
 * an icon chosen by the message's runtime type, the message text and extra, and a dismiss marker
 * and an info marker. Battery messages also get a circular battery indicator. onBindViewHolder
 * first resets the views that depend on the message type, then walks an ordered chain of type
 * checks in which the first match wins. Clicks and long presses on a row are forwarded to the
 * listener with that row's message. Any exception during binding is logged rather than thrown.
 */
package com.dorsaza.app.digistatgateway.ui.adapter

import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dorsaza.app.digistatgateway.R
import com.dorsaza.app.digistatgateway.message.Message
import com.dorsaza.app.digistatgateway.ui.component.CircularIndicator
import com.dorsaza.app.digistatgateway.ui.helper.DeviceUIHelper
import com.dorsaza.app.digistatgateway.ui.listener.OnClickListener
import com.brirotro.sdk.messages.BatteryMessage
import com.brirotro.sdk.messages.DeviceMessage
import com.brirotro.sdk.messages.EcgNotificationMessage
import com.brirotro.sdk.messages.GlycemiaNotificationMessage
import com.brirotro.sdk.messages.PressureNotificationMessage
import com.brirotro.sdk.messages.WeightNotificationMessage
import com.brirotro.sdk.messages.SpirometryNotificationMessage
import com.brirotro.sdk.messages.Spo2NotificationMessage
import com.brirotro.sdk.messages.TemperatureNotificationMessage
import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.message2.MessageBus

class MessageAdapter(
    val ctx: Context,
    val listener: OnClickListener<Message>
) : RecyclerView.Adapter<MessageAdapter.MessageHolder>() {

    /**
     * Filled once, at construction, from MessageBus.all() into a new list. Later bus changes
     * appear only if this list is edited and the adapter is notified.
     */
    val data: MutableList<Message> = arrayListOf<Message>().also {
        it.addAll(MessageBus.all())
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): MessageHolder {
        val view = LayoutInflater
            .from(parent.context)
            .inflate(R.layout.row_message, parent, false)
        return MessageHolder(view)
    }

    override fun onBindViewHolder(holder: MessageHolder, position: Int) {
        // The whole bind is guarded, so a failure, such as the AnimationDrawable cast, is logged
        // under TAG. A recycled row can then keep values from the message it showed before.
        try {
            val message = data[position]

            if(message.dismissible){
                holder.imgMessageDismiss.visibility = View.VISIBLE
            } else {
                // INVISIBLE rather than GONE keeps the icon's space, so row layouts stay aligned
                // whether or not the message can be dismissed.
                holder.imgMessageDismiss.visibility = View.INVISIBLE
            }

            // These views are reset on every bind because holders are recycled. Without this, a
            // row reused after a battery or limited-availability message would still show the
            // indicator. Every branch below sets imgMessageType, so that view needs no reset.
            holder.battery.visibility = View.GONE
            holder.imgMessageInfo.visibility = View.INVISIBLE
            // DeviceMessage is tested first, so any message of that type gets its device icon from
            // DeviceUIHelper, whatever other type it also has.
            if (message is DeviceMessage) {
                holder.imgMessageType.setImageResource(
                    DeviceUIHelper.drawable(
                        message.device
                    )
                )
                holder.imgMessageInfo.visibility =
                    when (message.device.limitedAvailability) {
                        true -> View.VISIBLE
                        false -> View.INVISIBLE
                    }
                // Only reached for messages that are also a DeviceMessage. The device's battery is
                // shown against the message's threshold.
                if (message is BatteryMessage) {
                    holder.battery.setValue(message.device.battery.toFloat())
                    holder.battery.setLowLevel(message.threshold)
                    holder.battery.visibility = View.VISIBLE
                }
            } else if (message is com.brirotro.sdk.alert.BatteryMessage) {
                holder.battery.setValue(message.battery.level.toFloat())
                holder.battery.setLowLevel(message.code)
                holder.battery.visibility = View.VISIBLE
                holder.imgMessageType.setImageResource(R.drawable.warningnotif)
            } else if (message is EcgNotificationMessage) {
                holder.imgMessageType.setImageResource(R.drawable.warning_ecg)
            } else if (message is TemperatureNotificationMessage) {
                holder.imgMessageType.setImageResource(R.drawable.warning_thermometer)
            } else if (message is PressureNotificationMessage) {
                holder.imgMessageType.setImageResource(R.drawable.warning_pressure)
            } else if (message is SpirometryNotificationMessage) {
                holder.imgMessageType.setImageResource(R.drawable.warning_spirometer)
            } else if (message is WeightNotificationMessage) {
                holder.imgMessageType.setImageResource(R.drawable.warning_scale)
            } else if (message is GlycemiaNotificationMessage) {
                holder.imgMessageType.setImageResource(R.drawable.warning_glucometer)
            } else if (message is Spo2NotificationMessage) {
                holder.imgMessageType.setImageResource(R.drawable.warning_spo2)
            } else if (message is com.brirotro.sdk.message.NotificationMessage) {
                holder.imgMessageType.setImageResource(R.drawable.warning_manual_param)
            } else if (message is com.brirotro.sdk.bluetooth.BluetoothDisabledMessage) {
                holder.imgMessageType.setImageResource(R.drawable.ic_bluetooth_disabled)
            } else if (message is com.brirotro.sdk.message4.NetworkUnavailableMessage) {
                holder.imgMessageType.setImageResource(R.drawable.ic_wifi_off)
            } else if (message is com.brirotro.sdk.message5.TimedMessage) {
                holder.imgMessageType.setImageResource(R.drawable.ic_wifi_info)
            } else if (message is com.brirotro.sdk.demo2.DemoModeAvailableMessage) {
                holder.imgMessageType.setImageResource(R.drawable.ic_build_red)
            } else if (message is com.brirotro.sdk.demo2.DemoModeActiveMessage) {
                holder.imgMessageType.setImageResource(R.drawable.ic_build_green)
            } else if (message is com.brirotro.sdk.notification.MissedCallNotification) {
                holder.imgMessageType.setImageResource(R.drawable.ic_call_missed_blue)
            } else if (message is com.brirotro.sdk.notification.OngoingCallNotification) {
                holder.imgMessageType.setImageResource(R.drawable.call_animation)
                // This cast requires call_animation to resolve to an AnimationDrawable. The
                // animation is started again on every bind of an ongoing-call message.
                val frameAnimation = holder.imgMessageType.drawable as AnimationDrawable
                frameAnimation.start()
            } else {
                holder.imgMessageType.setImageResource(R.drawable.warningnotif)
            }

            holder.txtMessageText.text = message.text
            holder.txtMessageExtra.text = message.extra
            // Both listeners are set again on every bind so they capture this row's message and
            // not the one the holder showed before.
            holder.viewMessage.setOnClickListener { listener.onClick(message) }
            // The Boolean returned by onPress tells the view whether the long press was consumed.
            holder.viewMessage.setOnLongClickListener { listener.onPress(message) }
        } catch (e: Exception) {
            Logs.error(TAG, e, "")
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }

    companion object {
        /**
         * Held in the companion so the catch block in onBindViewHolder can log under the class
         * name.
         */
        val TAG =
            MessageAdapter::class.java.simpleName
    }

    class MessageHolder(view: View) : RecyclerView.ViewHolder(view) {
        internal var viewMessage: View
        internal var imgMessageType: ImageView
        internal var imgMessageDismiss: ImageView
        internal var imgMessageInfo: ImageView
        internal var txtMessageText: TextView
        internal var txtMessageExtra: TextView
        /**
         * Shown only for the two battery message types and hidden at the start of every bind.
         */
        internal var battery: CircularIndicator

        init {
            viewMessage = view.findViewById<View>(R.id.viewMessage)
            imgMessageType = view.findViewById<ImageView>(R.id.imgMessageType)
            imgMessageDismiss = view.findViewById<ImageView>(R.id.imgMessageDismiss)
            imgMessageInfo = view.findViewById<ImageView>(R.id.imgMessageInfo)
            txtMessageText = view.findViewById<TextView>(R.id.txtMessageText)
            txtMessageExtra = view.findViewById<TextView>(R.id.txtMessageExtra)
            battery = view.findViewById(R.id.battery_indicator)
        }
    }
}
