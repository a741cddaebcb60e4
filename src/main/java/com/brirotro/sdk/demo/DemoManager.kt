package com.brirotro.sdk.demo

import android.content.Context
import com.brirotro.sdk.demo2.DemoModeActiveMessage
import com.brirotro.sdk.demo2.DemoModeAvailableMessage
import com.brirotro.sdk.message2.MessageBus
import com.brirotro.sdk.prefs.ValueListener
import com.dorsaza.app.digistatgateway.message.Message
import com.dorsaza.app.digistatgateway.preference.PreferenceStore
import com.dorsaza.app.digistatgateway.wearable.manager.WearableManager

/**
 * Switches demo mode: while the server allows it ("DemoMode") and the user has activated it
 * ("DemoModeActivated"), the demo drivers run and the demo-active message shows; while it is only
 * allowed, the demo-available message offers it; otherwise the demo drivers are removed.
 */
class DemoManager(private val context: Context, private val wearableManager: WearableManager) : ValueListener {

    private val preferences = PreferenceStore(context)

    private var message: Message? = null

    fun start() {
        preferences.addListener(DEMO_MODE, this)
        preferences.addListener(DEMO_MODE_ACTIVATED, this)
        update()
    }

    fun release() {
        preferences.removeListener(DEMO_MODE, this)
        preferences.removeListener(DEMO_MODE_ACTIVATED, this)
        message?.let { MessageBus.remove(it) }
        message = null
    }

    override fun onValueChanged(key: String, value: Any) {
        update()
    }

    @Synchronized
    private fun update() {
        val available = preferences.readBool(DEMO_MODE, false)
        val active = available && preferences.readBool(DEMO_MODE_ACTIVATED, false)
        if (active) wearableManager.enableDemoMode() else wearableManager.disableDemoMode()

        message?.let { MessageBus.remove(it) }
        message = when {
            active -> DemoModeActiveMessage(context)
            available -> DemoModeAvailableMessage(context)
            else -> null
        }
        message?.let { MessageBus.push(it) }
    }

    companion object {
        const val DEMO_MODE = "DemoMode"
        const val DEMO_MODE_ACTIVATED = "DemoModeActivated"
    }
}
