/*
 * Provides a preference store on the application context named MESSAGE_SETTINGS, plus the key
 * MessageActionHandler sets after a status message is dismissed.
 */
package com.brirotro.sdk.message2

import android.content.Context
import com.brirotro.sdk.prefs.PreferenceStore

class DialerPreferences(ctx: Context): PreferenceStore(ctx.applicationContext, "MESSAGE_SETTINGS") {

    companion object {

        val logTag = DialerPreferences::class.java.simpleName

        const val discardedKey = "DIALER_NOT_SET_DISCARDED"
    }

}
