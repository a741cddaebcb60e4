/*
 * Stores the user's ManualMeasure list as one JSON string under INPUT_PARAM_KEY in the preference
 * store named "USER_INPUT_SETTINGS", wrapped in a MeasuresContainer. read returns an empty list
 * when nothing is stored or when parsing fails, and logs that failure at info level.
 */
package com.dorsaza.app.digistatgateway.ui.fragment

import android.content.Context

import com.dorsaza.app.digistatgateway.manager.userinput.model.ManualMeasure
import com.dorsaza.app.digistatgateway.wearable.config.JsonUtils
import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.prefs.PreferenceStore
import com.brirotro.sdk.util5.TimeUtils2

import kotlinx.serialization.Serializable

/**
 * Passes ctx.applicationContext, so the store keeps no reference to the caller's own context.
 */
class UserInputSettings(ctx: Context): PreferenceStore(ctx.applicationContext, "USER_INPUT_SETTINGS"){

    fun read(): List<ManualMeasure> {
        try {
            val c = readString(INPUT_PARAM_KEY, "")
            // An empty string is the default when nothing has been written yet, and it leads to an
            // empty list.
            if (c.isNotEmpty()) {
                val container = JsonUtils.parse(MeasuresContainer.serializer(), c)
                return container.items
            }
        } catch (e: Exception) {
            Logs.info(TAG, "UserInputSettings:: user input configuration data :: ${e.message}")
        }
        return emptyList()
    }

    fun write(items: List<ManualMeasure>) {
        // Each call replaces the whole stored value with a new container around items.
        writeString(INPUT_PARAM_KEY, JsonUtils.serialize(MeasuresContainer.serializer(), MeasuresContainer(items)))
    }

    @Serializable
    class MeasuresContainer(val items: List<ManualMeasure>) {
        /**
         * Set when the container is constructed, so every write takes a fresh value from
         * TimeUtils2.getNowMillis().
         */
        val ts: Long = TimeUtils2.getNowMillis()
    }


    companion object {
        const val INPUT_PARAM_KEY = "INPUT_PARAM_KEY"
        val
        TAG: String = UserInputSettings::class.java.simpleName
    }
}
