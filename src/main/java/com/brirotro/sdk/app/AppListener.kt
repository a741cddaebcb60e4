package com.brirotro.sdk.app

import com.dorsaza.app.digistatgateway.manager.app.AppManager

/** Hears that the app manager has finished its start-up, and its server link going up and down. */
interface AppListener {
    fun onAppInitialized(app: AppManager)

    fun onConnected(app: AppManager) {}

    fun onDisconnected(app: AppManager) {}
}
