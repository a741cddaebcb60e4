/*
 * Drives an alert controller from message changes and battery state, with MessageBus as the shared
 * source of truth for whether any high-severity message is still pending. Adding or updating to
 * HIGH raises the alert. Removing a HIGH message, or updating one to DEFAULT, clears the alert
 * only after MessageBus confirms no HIGH message remains. CALL messages never touch the
 * controller. A valid battery level of 100 re-syncs the alert with the bus.
 */
package com.brirotro.sdk.alert2

import android.content.Context
import com.dorsaza.app.digistatgateway.message.Message
import com.dorsaza.app.digistatgateway.message.Message.Severity.MESSAGE_SEVERITY_CALL
import com.dorsaza.app.digistatgateway.message.Message.Severity.MESSAGE_SEVERITY_DEFAULT
import com.dorsaza.app.digistatgateway.message.Message.Severity.MESSAGE_SEVERITY_HIGH
import com.brirotro.sdk.alert3.AlertController
import com.brirotro.sdk.alert3.AlertLedController
import com.brirotro.sdk.broadcast.DeviceState
import com.brirotro.sdk.broadcast.StateListener
import com.brirotro.sdk.message2.MessageBus
import com.brirotro.sdk.message2.MessageListener
import com.brirotro.sdk.telephony.TelephonyChecker

class AlertMessageHandler(val led: AlertController) : MessageListener,
        StateListener {

    companion object {

        const val LOWER_BOUND = 0

        const val UPPER_BOUND = 999

        fun create(ctx: Context): AlertMessageHandler {
            // A real LED controller is used only when TelephonyChecker reports support; otherwise
            // the no-op controller keeps every handler path callable without null checks.
            return if (TelephonyChecker.isSupported()) AlertMessageHandler(
                    AlertLedController(ctx)
            ) else AlertMessageHandler(NoOpLedListener())
        }

        /**
         * Both methods do nothing, so the handler's logic runs unchanged on devices where the LED
         * path is not chosen.
         */
        class NoOpLedListener : AlertController {
            override fun raiseAlert() {
            }

            override fun clearAlert() {
            }
        }
    }

    override fun onMessageAdded(message: Message) {
        when (message.severity) {
            // Each HIGH addition calls raiseAlert again, even if the alert is already up, so the
            // controller receives repeated raises.
            MESSAGE_SEVERITY_HIGH -> led.raiseAlert()
            MESSAGE_SEVERITY_DEFAULT, MESSAGE_SEVERITY_CALL -> {
            }
        }
    }

    override fun onMessageRemoved(message: Message) {
        when (message.severity) {
            MESSAGE_SEVERITY_HIGH -> {
                // After a high-severity removal, the alert is cleared only when anyMatch
                // over high-severity messages returns false.
                if (!MessageBus.anyMatch(predicate = {
                            it.severity == Message.Severity.MESSAGE_SEVERITY_HIGH
                        })) {
                    led.clearAlert()
                }
            }
            MESSAGE_SEVERITY_DEFAULT, MESSAGE_SEVERITY_CALL -> {
            }
        }
    }

    override fun onMessageUpdated(old: Message, message: Message) {
        // Only the new severity is consulted and old is ignored. An update from HIGH to CALL
        // therefore leaves the alert as it is, while HIGH to DEFAULT may clear it.
        when (message.severity) {
            MESSAGE_SEVERITY_HIGH -> {
                led.raiseAlert()
            }
            MESSAGE_SEVERITY_DEFAULT -> {
                // A change to DEFAULT clears the alert under the same anyMatch check as a
                // removal.
                if (!MessageBus.anyMatch(predicate = {
                            it.severity == Message.Severity.MESSAGE_SEVERITY_HIGH
                        })) {
                    led.clearAlert()
                }
            }
            MESSAGE_SEVERITY_CALL -> {
            }
        }
    }

    /**
     * Once the battery reports a level of 100, raises the alert while a
     * MESSAGE_SEVERITY_HIGH message is present and clears it otherwise.
     */
    override fun onState(batteryData: DeviceState) {
        // Invalid states are ignored, and valid levels other than 100 leave the alert unchanged;
        // for example, a level of 99 does nothing.
        if (batteryData.isValid) {
            if (batteryData.level == 100) {
                val hasHighSeverityMessage = MessageBus.anyMatch(
                        predicate = { it.severity == Message.Severity.MESSAGE_SEVERITY_HIGH }
                )
                if (hasHighSeverityMessage) {
                    led.raiseAlert()
                } else {
                    led.clearAlert()
                }
            }
        }
    }
}
