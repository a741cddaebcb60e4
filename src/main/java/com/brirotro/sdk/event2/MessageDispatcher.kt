/*
 * Turns raw text from the socket channel into WearableMessage events. dispatch parses each message
 * as XML. It then calls the listeners registered under the message's command, followed by those
 * registered under "*", choosing onSuccess or onFailure by the message's success flag. Connection
 * lifecycle callbacks are ignored.
 */
package com.brirotro.sdk.event2

import com.dorsaza.app.digistatgateway.communication.model.WearableMessage
import com.brirotro.sdk.core3.KeyedEventDispatcher
import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.channel.ChannelListener as SocketListener

/**
 * Two listener types meet here: the dispatcher holds this package's ChannelListener, while it
 * implements the channel package's one under the SocketListener alias.
 */
class MessageDispatcher : KeyedEventDispatcher<ChannelListener>(), SocketListener {

    override fun onConnecting() {
    }

    override fun onConnected() {
    }

    override fun onError(ex: Exception) {

    }

    override fun onConnectFailed(ex: Exception) {

    }

    override fun onMessageReceived(message: String) {
        this.dispatch(message)
    }

    override fun onDisconnected() {
    }

    override fun onClosed() {
    }


    fun dispatch(msg: String) {
        val wm = WearableMessage()
        wm.fromXML(msg)
        // A message whose body is null after parsing reaches no listener, not even the "*" ones.
        if (wm.body != null) {
            val event = wm.command
            var listeners = listenersByEvent[event] as HashSet<*>?
            if (listeners != null) {
                for (l in listeners) {
                    // A failing listener is logged and skipped, so the rest of the set still runs.
                    try {
                        var listener = l as ChannelListener
                        if(wm.success){
                            listener.onSuccess(event,wm)
                        }else{
                            listener.onFailure(event,wm)
                        }
                    } catch (e: Exception) {
                        Logs.error(KeyedEventDispatcher.TAG, e, "error while dispatching event")
                    }

                }
            }
            // listeners registered for every event
            listeners = listenersByEvent["*"] as HashSet<*>?
            if (listeners != null) {
                // A listener present under both the command and "*" is called twice for the same
                // message.
                for (l in listeners) {
                    try {
                        var listener = l as ChannelListener
                        if(wm.success){
                            listener.onSuccess(event,wm)
                        }else{
                            listener.onFailure(event,wm)
                        }
                    } catch (e: Exception) {
                        Logs.error(KeyedEventDispatcher.TAG, e, "error while dispatching event")
                    }

                }
            }
        }
    }

    companion object {
        val TAG: String = MessageDispatcher::class.java.simpleName
    }
}
