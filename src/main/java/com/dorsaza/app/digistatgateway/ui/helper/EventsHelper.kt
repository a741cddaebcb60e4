/*
 * Lets the user pick one of the app manager's user-input events and sends the chosen one, then
 * reports the outcome in a result dialog. show() collects the event texts and opens an
 * EventsDialog with this helper as its listener, and the dialog then calls onSuccess with the
 * picked text. onSuccess wraps that text in an ErrorInfo and sends it, and the send callback shows
 * a success or error dialog. The activity is held only through a weak reference.
 */
package com.dorsaza.app.digistatgateway.ui.helper

import androidx.appcompat.app.AlertDialog
import com.dorsaza.app.digistatgateway.DigistatGateway
import com.dorsaza.app.digistatgateway.R
import com.dorsaza.app.digistatgateway.ui.dialog.EventsDialog
import com.dorsaza.app.digistatgateway.ui.listener.IEventDataListener
import com.brirotro.sdk.error.ErrorCode
import com.brirotro.sdk.error.ErrorInfo
import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.channel.MessageCallback
import java.lang.ref.WeakReference

class EventsHelper(activity : DigistatGateway) : IEventDataListener {
    companion object {
        val TAG: String = EventsHelper::class.java.simpleName
    }

    /**
     * Every use goes through get(), so once the activity has been collected, show() and onSuccess
     * do nothing.
     */
    val gateway = WeakReference(activity)

    fun show() {
        gateway.get()?.let { gateway ->
            val builder = AlertDialog.Builder(gateway).setTitle(gateway.getString(R.string.select_action))

            // collect the text of every known event
            val events = ArrayList<String>()

            // With no app manager, the list stays empty and the dialog still opens.
            gateway.getAppManager()?.let { manger->
                manger.userInputManager.events.forEach { events.add(it.text) }
            }

            showEventsDialog(R.id.img_bottom_left,"", events,this)
        }

    }

    override fun onSuccess(event: String) {
        gateway.get()?.let { digistatGW ->

            digistatGW.getAppManager()?.let { mngr ->
                if (!mngr.connected)
                    // An error result is shown when there is no app manager or it reports that it
                    // is not connected.
                    digistatGW.showEventResultDialog(digistatGW.getString(R.string.dialog_event_result_error))
            } ?: digistatGW.showEventResultDialog(digistatGW.getString(R.string.dialog_event_result_error))

            // Each safe call in this chain skips the send, with no callback and no dialog, if the
            // service, manager or input manager is null.
            digistatGW.getService()?.manager?.userInputManager?.sendEvent(
                ErrorInfo(ErrorCode.GENERIC, event),
                object : MessageCallback {
                    override fun onMessageFailed() {
                        Logs.warn(TAG, "cannot send $event")
                        // The dialog is posted through runOnUiThread because Android views must be
                        // touched on the UI thread.
                        digistatGW.runOnUiThread {
                            digistatGW.showEventResultDialog(digistatGW.getString(R.string.dialog_event_result_error))
                        }
                    }

                    override fun onMessageSent() {
                        digistatGW.runOnUiThread {
                            // The picked event text fills the format argument of the success
                            // message.
                            digistatGW.showEventResultDialog(
                                String.format(
                                    digistatGW.getString(R.string.dialog_event_result_ok),
                                    event
                                )
                            )
                        }
                    }
                })
        }
    }

    override fun onFailure() {

    }

    /**
     * The activity must still be alive when this runs, because the weak reference is dereferenced
     * with !!.
     */
    private fun showEventsDialog(buttonId: Int, title : String, messagesList: List<String>, listener: IEventDataListener) {
        val dialog = EventsDialog(gateway.get()!!, buttonId, title, messagesList)
        dialog.setListener(listener)
        dialog.show()
    }

}
