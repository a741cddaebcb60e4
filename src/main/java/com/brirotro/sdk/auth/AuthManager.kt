/*
 * Base for auth managers: it holds the channel writer between connect and disconnect events and
 * builds and sends the ClientAuth_RQ handshake as XML. Its lifecycle and reply hooks do nothing
 * here and are for subclasses to override.
 */
package com.brirotro.sdk.auth

import com.dorsaza.app.digistatgateway.communication.model.ClientAuth_RQ
import com.dorsaza.app.digistatgateway.communication.model.WearableMessage
import com.dorsaza.app.digistatgateway.network.channel.IWriter
import com.brirotro.sdk.channel.MessageCallback
import com.brirotro.sdk.channel.WriterListener
import com.brirotro.sdk.event2.ChannelListener
import com.brirotro.sdk.battery.ManagerLifecycle
import com.brirotro.sdk.log.Logs

open class AuthManager : ManagerLifecycle, ChannelListener, WriterListener {

    /**
     * Null until onConnected, and null again after onDisconnected.
     */
    var writer : IWriter? = null

    companion object{
        val TAG  = AuthManager::class.java.getSimpleName();
    }

    override fun onConnected(chan: IWriter) {
        writer = chan
    }

    override fun onDisconnected(chan: IWriter) {
        writer = null
    }


    override fun start() {

    }

    override fun release() {

    }

    override fun onSuccess(command: String, msg: WearableMessage) {

    }

    override fun onFailure(command: String, msg: WearableMessage) {

    }


    public fun sendHandshake(listener: MessageCallback)
    {
        val command = ClientAuth_RQ()
        val request = WearableMessage(command)

        // The request goes out as its XML text, which is also logged before sending.
        var req = request.toXML()

        Logs.info(TAG, "AuthManager:: init handshake: " + req)

        // Nothing is sent while no channel is connected
        writer?.send(req,listener)
    }

}
