/*
 * Handles taps and long presses on messages shown in a list. Tapping a demo-mode message opens a
 * password dialog; a correct password switches the stored demo-mode flag on or off, and a wrong
 * one shows an error. A long press on a dismissible message asks for confirmation, then removes it
 * from MessageBus. For a StatusMessage it also records the dismissal in DialerPreferences. The
 * gateway is held weakly, so any action does nothing once it has been collected.
 */
package com.brirotro.sdk.message2

import com.dorsaza.app.digistatgateway.DigistatGateway
import com.dorsaza.app.digistatgateway.R
import com.dorsaza.app.digistatgateway.manager.app.AppManager
import com.dorsaza.app.digistatgateway.message.Message
import com.dorsaza.app.digistatgateway.preference.PreferenceStore
import com.dorsaza.app.digistatgateway.ui.adapter.MessageAdapter
import com.dorsaza.app.digistatgateway.ui.dialog.Dialog
import com.dorsaza.app.digistatgateway.ui.listener.OnClickListener
import com.brirotro.sdk.demo2.DemoModeActiveMessage
import com.brirotro.sdk.demo2.DemoModeAvailableMessage
import com.brirotro.sdk.prefs.PrefKeys
import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.status.StatusMessage
import java.lang.ref.WeakReference

open class MessageActionHandler(ctx: DigistatGateway): OnClickListener<Message> {

    /**
     * Weak so this handler does not keep the gateway alive; get() returns null after collection.
     */
    val gatewayRef = WeakReference(ctx)

    companion object {
        // Log entries from this handler are tagged with MessageAdapter's simple name, not this
        // class's.
        val logTag = MessageAdapter::class.java.simpleName
    }


    /**
     * Message types other than the two demo-mode ones match no branch, so a tap on them does
     * nothing.
     */
    override fun onClick(item: Message) {
        when (item) {
            is DemoModeAvailableMessage -> {
                // Ask for password to activate Demo Mode
                withActivity { gateway ->
                    val title = gateway.getString(R.string.activate_demo_mode)
                    val confirmationDialog = gateway.getString(R.string.psw_to_proceed)

                    // The callback gets the dialog and whether the password matched; only the
                    // failure branch dismisses the dialog here.
                    Dialog.authenticate(gateway, title, confirmationDialog) { dialog, result ->
                        if (result) {
                            // Password is ok
                            PreferenceStore(gateway).writeBool(PrefKeys.DEMO_MODE_ACTIVATED, true)
                        } else {
                            // Password is not ok
                            val message = gateway.getString(R.string.dialog_password_error)
                            gateway.showMessage(message)
                            dialog.dismiss()
                        }
                    }
                }
            }

            is DemoModeActiveMessage -> {
                // Ask for password to deactivate Demo Mode
                withActivity { gateway ->
                    val title = gateway.getString(R.string.deactivate_demo_mode)
                    val confirmationDialog = gateway.getString(R.string.psw_to_proceed)

                    // Same flow as activation, except a correct password writes false to the flag.
                    Dialog.authenticate(gateway, title, confirmationDialog) { dialog, result ->
                        if (result) {
                            // Password is ok
                            PreferenceStore(gateway).writeBool(PrefKeys.DEMO_MODE_ACTIVATED, false)
                        } else {
                            // Password is not ok
                            val message = gateway.getString(R.string.dialog_password_error)
                            gateway.showMessage(message)
                            dialog.dismiss()
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns false only for non-dismissible messages; dismissible ones return true as soon as the
     * dialog is requested, even if an exception was caught.
     */
    override fun onPress(item: Message): Boolean {
        try {
            when {
                item.dismissible -> {
                    when (item) {
                        is StatusMessage -> {
                            withActivity { gateway ->
                                val title = gateway.getString(R.string.confirm_dismiss)
                                val confirmationDialog = gateway.getString(R.string.are_you_sure)

                                // Removal runs only in the agree callback, so cancelling leaves
                                // the message on the bus.
                                Dialog.ask(gateway, title, confirmationDialog) { // agree
                                    MessageBus.remove(item)
                                    // The flag goes to the MESSAGE_SETTINGS store, not the
                                    // PreferenceStore that holds demo mode.
                                    DialerPreferences(gateway).writeBool(DialerPreferences.discardedKey, true)
                                }
                            }
                        }
                        else -> {
                            withActivity { gateway ->
                                val title = gateway.getString(R.string.confirm_dismiss)
                                val confirmationDialog = gateway.getString(R.string.are_you_sure)

                                Dialog.ask(gateway, title, confirmationDialog) { // agree
                                    MessageBus.remove(item)
                                }
                            }
                        }
                    }
                }
                else -> {
                    // Ignore
                    return false
                }
            }
        } catch (e: Exception) {
            // After logging, control falls through to return true.
            Logs.error(logTag, e, "cannot handle message ${item.text}")
        }

        return true
    }

    /**
     * Inlined; the callback runs only while the gateway is still reachable.
     */
    private inline fun withActivity(callback: (ctx: DigistatGateway) -> Unit) {
        gatewayRef.get()?.also(callback)
    }

    /**
     * Does nothing if either the gateway is gone or its appManager is null.
     */
    fun withAppManager(callback: (AppManager) -> Unit) {
        gatewayRef.get()?.appManager?.also(callback)
    }

}
