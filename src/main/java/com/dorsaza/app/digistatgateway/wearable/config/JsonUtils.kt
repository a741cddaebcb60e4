/*
 * Holds one shared Json instance with the library's default settings, used to turn JSON text into
 * objects and objects back into JSON. Each direction takes either an explicit serializer or one
 * resolved from the reified type parameter.
 */
package com.dorsaza.app.digistatgateway.wearable.config

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

class JsonUtils {
    companion object {
        /**
         * Default settings, so decoding fails on keys the target class does not declare.
         */
        val json = Json.Default
        fun <T> parse(serializer: DeserializationStrategy<T>, data: String): T = json.decodeFromString(serializer, data)

        fun <T> serialize(serializer: SerializationStrategy<T>, o: T): String =
            json.encodeToString(serializer, o)

        @Suppress("UNCHECKED_CAST")
        @InternalSerializationApi
        inline fun <reified T : Any> parse(data: String): T =
            json.decodeFromString(T::class.serializer() as DeserializationStrategy<T>, data)

        @Suppress("UNCHECKED_CAST")
        inline fun <reified T : Any> serialize(obj: T): String =
            json.encodeToString(serializer<T>(), obj)
    }
}
