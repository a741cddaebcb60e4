/*
 * Stores, under one store name, the linked serial, the pending-cleanup flag and the last reading's
 * timestamp. Each getter reads the stored value on every call, defaulting to "", false and 0, so
 * device and driver instances see the same saved values.
 */
package com.brirotro.sdk.suresync

import android.content.Context
import com.brirotro.sdk.prefs.PreferenceStore

class SureSyncSettings(ctx: Context) : PreferenceStore(ctx.applicationContext, "SURESYNC_SETTINGS") {
  companion object {
    private const val LINKED_KEY = "LINKED_KEY"
    private const val CLEANUP_KEY = "CLEANUP_KEY"//true when the app must clean up history memory of gima
    private const val LAST_UPDATE_KEY = "LAST_UPDATE_KEY"
  }

  var linkedSerial: String
    get() = readString(LINKED_KEY, "")
    set(value) = writeString(LINKED_KEY, value)

  var isCleanupPending: Boolean
    get() = readBool(CLEANUP_KEY, false)
    set(value) = writeBool(CLEANUP_KEY, value)

  var lastUpdate: Long
    get() = readLong(LAST_UPDATE_KEY, 0)
    set(value) = writeLong(LAST_UPDATE_KEY, value)
}
