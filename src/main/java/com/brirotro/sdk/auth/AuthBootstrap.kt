/*
 * Runs the client authentication step: start keeps the listener and sends the handshake with
 * itself as the message callback, then onSuccess reports whether the reply was a successful
 * ClientAuth_RS, and a failed send reports failure. next is only stored here for outside code to
 * read.
 */
package com.brirotro.sdk.auth

import com.dorsaza.app.digistatgateway.communication.IWearableMessage
import com.dorsaza.app.digistatgateway.communication.model.ClientAuth_RS
import com.dorsaza.app.digistatgateway.communication.model.WearableMessage
import com.brirotro.sdk.channel.MessageCallback
import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.bootstrap.AuthCallback
import com.brirotro.sdk.bootstrap.AuthListener

class AuthBootstrap : AuthManager(),
    AuthCallback,
    MessageCallback {

    override fun onMessageSent() {

    }

    override fun onMessageFailed() {
        listener.onFailure(this)
    }

    /**
     * Set only by start; a callback that arrives before start throws, because the property is
     * still uninitialized.
     */
    lateinit var listener: AuthListener

    private var next: AuthCallback? = null

    override fun getNext(): AuthCallback? = next

    override fun setNext(next: AuthCallback?) {
        this.next = next
    }

    // Any message other than a successful ClientAuth_RS fails this step
    override fun onSuccess(command: String, msg: WearableMessage) {
        super.onSuccess(command, msg)

        var rs : ClientAuth_RS? = null

        var m : WearableMessage = msg

        var body : IWearableMessage? = m.body

        if (m.success && body is ClientAuth_RS){

            Logs.info(TAG, "bootstrap: auth ok")

            rs = body as ClientAuth_RS?

            listener.onSuccess(this)
        }

        // rs stays null whenever the check above did not pass, so each reply produces exactly one
        // listener call.
        if (rs == null){
            listener.onFailure(this)
            return
        }
    }

    override fun start(listener: AuthListener) {

        Logs.info(TAG, "bootstrap: auth req")

        this.listener = listener


        sendHandshake(this)

    }

}
