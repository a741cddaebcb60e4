/*
 * Builds the demo-mode-active message from localized strings, with action text offering
 * deactivation.
 */
package com.brirotro.sdk.demo2

import android.content.Context
import com.dorsaza.app.digistatgateway.R
import com.dorsaza.app.digistatgateway.message.Message

class DemoModeActiveMessage(ctx: Context)
    : DemoModeMessage(ctx.getString(R.string.demo_mode_active), typeId) {

    init {
        actionText = ctx.getString(R.string.click_to_deactivate)
    }

    companion object {
        /**
         * Evaluated once when the companion object initializes, so every instance shares this id.
         */
        val typeId: Long = Message.nextTypeId()
    }

}
