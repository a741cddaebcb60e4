package com.brirotro.sdk.settings

import android.content.Context
import com.dorsaza.app.digistatgateway.communication.model.GetSettings_RS
import com.dorsaza.app.digistatgateway.communication.model.WearableMessage
import com.brirotro.sdk.bootstrap.AuthCallback
import com.brirotro.sdk.bootstrap.AuthListener
import com.brirotro.sdk.channel.MessageCallback
import com.brirotro.sdk.log.Logs

class SettingsBootstrap(ctx: Context) : SettingsBase(ctx), AuthCallback, MessageCallback {

    private var next: AuthCallback? = null

    override fun getNext(): AuthCallback? = next

    override fun setNext(next: AuthCallback?) {
        this.next = next
    }

    lateinit var listener: AuthListener

    override fun onMessageFailed() {
        listener.onFailure(this)
    }

    override fun onMessageSent() { }

    /**
     * The listener is stored before the request goes out, because both callbacks read the lateinit
     * listener.
     */
    override fun start(listener: AuthListener) {
        Logs.info(TAG, "bootstrap: settings req");
        this.listener = listener
        requestSettings(this)
    }

    /**
     * The parent class first stores the settings and time offset, and only then is the listener
     * told. The listener gets onSuccess only for a successful GetSettings_RS reply. Any
     * other reply gets onFailure.
     */
    override fun onSuccess(command: String, wm: WearableMessage) {
        super.onSuccess(command, wm)
        if (!wm.success || wm.body !is GetSettings_RS) {
            null
        } else {
            val body = wm.body as GetSettings_RS
            Logs.info(TAG, "bootstrap: settings ok")
            listener.onSuccess(this)
            wm.body as GetSettings_RS
        } ?: listener.onFailure(this)
    }
}
