/*
 * Checks MessageDispatcher's routing of raw XML server messages. A parsed WearableMessage goes
 * first to listeners subscribed to its command, then to those subscribed to "*". Each listener
 * gets onSuccess or onFailure according to the message status. Listeners append lines to calls, so
 * one list comparison checks order, outcome and whether the body was parsed as a KeepAlive_RS.
 */
package com.brirotro.sdk.event2

import com.dorsaza.app.digistatgateway.communication.model.KeepAlive_RS
import com.dorsaza.app.digistatgateway.communication.model.WearableMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MessageDispatcherTest {
    private val calls = mutableListOf<String>()

    private fun listener(name: String) = object : ChannelListener {
        override fun onSuccess(command: String, msg: WearableMessage) {
            // The body check shows that the message body is parsed into the type named by its
            // command.
            calls.add("$name ok $command ${msg.body is KeepAlive_RS}")
        }

        override fun onFailure(command: String, msg: WearableMessage) {
            calls.add("$name failed $command")
        }
    }

    /**
     * Only the status varies between messages, and the Body element is present but empty.
     */
    private fun message(status: String) =
        "<WearableMessage command='KeepAlive_RS' status='$status' timestamp='1'><Body></Body></WearableMessage>"

    @Test
    fun serverMessageReachesTheListenersOfItsCommandThenTheWildcardOnes() {
        val dispatcher = MessageDispatcher()
        dispatcher.subscribe("*", listener("all"))
        dispatcher.subscribe("KeepAlive_RS", listener("keepalive"))
        // No message carries GetSettings_RS, so this listener must never appear in calls.
        dispatcher.subscribe("GetSettings_RS", listener("settings"))
        dispatcher.onMessageReceived(message("OK"))
        // Status OK is expected to reach onSuccess and KO to reach onFailure, with the command
        // listener before the wildcard one each time.
        dispatcher.onMessageReceived(message("KO"))
        assertEquals(
            listOf(
                "keepalive ok KeepAlive_RS true", "all ok KeepAlive_RS true",
                "keepalive failed KeepAlive_RS", "all failed KeepAlive_RS"
            ),
            calls
        )
    }

    @Test
    fun messageWithoutABodyOrWithAThrowingListenerStopsNoOtherListener() {
        val dispatcher = MessageDispatcher()
        dispatcher.subscribe("KeepAlive_RS", object : ChannelListener {
            // This listener throws on every success, so it comes before the wildcard listener for
            // each KeepAlive_RS message.
            override fun onSuccess(command: String, msg: WearableMessage) = throw IllegalStateException("failed")
            override fun onFailure(command: String, msg: WearableMessage) {}
        })
        dispatcher.subscribe("*", listener("all"))
        // With no Body element, the message is expected to reach no listener at all, not even as a
        // failure.
        dispatcher.onMessageReceived("<WearableMessage command='KeepAlive_RS' status='OK'/>")
        // The throwing listener runs first here, and the wildcard listener is still expected to be
        // called after it.
        dispatcher.onMessageReceived(message("OK"))
        assertEquals(listOf("all ok KeepAlive_RS true"), calls)
    }
}
