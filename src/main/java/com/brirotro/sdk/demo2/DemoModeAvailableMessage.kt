/*
 * Builds the demo-mode-available message from localized strings, with action text offering
 * activation.
 */
package com.brirotro.sdk.demo2

import android.content.Context
import com.dorsaza.app.digistatgateway.R
import com.dorsaza.app.digistatgateway.message.Message

class DemoModeAvailableMessage(ctx: Context)
    : DemoModeMessage(ctx.getString(R.string.demo_mode_available), typeId) {

    init {
        actionText = ctx.getString(R.string.click_to_activate)
    }

    companion object {
        /**
         * Evaluated once when the companion object initializes, so every instance shares this id.
         */
        val typeId: Long = Message.nextTypeId()
    }
}
