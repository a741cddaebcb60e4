/*
 * Preference store named "GEMINI_SETTINGS" on the application context; only the paired flag is
 * read here, defaulting to false, while the other keys are only declared.
 */
package com.brirotro.sdk.device2

import android.content.Context
import com.brirotro.sdk.prefs.PreferenceStore

class GeminiSettings(ctx: Context) : PreferenceStore(
    ctx.applicationContext,
    "GEMINI_SETTINGS") {

    fun isPaired(): Boolean = readBool(pairedKey, false)


    companion object {
        const val pairedKey = "PAIRED_KEY"
        const val macKey = "MAC_KEY"
        const val keyPsw1 = "KEY_PSW_1"
        const val keyPsw2 = "KEY_PSW_2"
        const val keyPsw3 = "KEY_PSW_3"
        const val keyPsw4 = "KEY_PSW_4"
    }
}
