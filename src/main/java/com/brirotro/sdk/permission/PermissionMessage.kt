package com.brirotro.sdk.permission

import com.dorsaza.app.digistatgateway.message.Message

/**
 * A permission the gateway lacks. Tapping it opens the app's page in the system settings when
 * shouldOpenSettings() is true.
 */
open class PermissionMessage(text: String, private val openSettings: Boolean) : Message(text, typeId) {

    fun shouldOpenSettings(): Boolean = openSettings

    companion object {
        @JvmField
        val typeId = Message.nextTypeId()
    }
}
