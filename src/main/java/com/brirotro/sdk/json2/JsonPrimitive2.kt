/*
 * Base for JSON primitive values. It exposes the raw content and whether the value is a string.
 * Its text form is that content as it is.
 */
package com.brirotro.sdk.json2

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

@Serializable(with = JsonPrimitiveSerializer::class)
sealed class JsonPrimitive2 : JsonElement2() {
    abstract val isString: Boolean
    abstract val content: String
    override fun toString(): String = content

    companion object {
        fun serializer(): KSerializer<JsonPrimitive2> = JsonPrimitiveSerializer
    }
}
