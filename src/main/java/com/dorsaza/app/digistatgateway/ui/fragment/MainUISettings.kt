/*
 * Preference store named MAIN_UI_SETTINGS on the application context, exposing the key MANUAL_KEY.
 */
package com.dorsaza.app.digistatgateway.ui.fragment

import android.content.Context
import com.brirotro.sdk.prefs.PreferenceStore

class MainUISettings(ctx: Context) :
  PreferenceStore(ctx.applicationContext, "MAIN_UI_SETTINGS") {

  companion object {
    const val MANUAL_PARAM_KEY = "MANUAL_KEY"
  }
}
