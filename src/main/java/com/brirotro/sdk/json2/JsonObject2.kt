/*
 * Holds a JSON object as a map of names to JsonElement2 values. Map queries are delegated to that
 * map, and equality and hashing use it as well. Text output is built by quoting each key and
 * appending each value's own text.
 */
package com.brirotro.sdk.json2

import com.brirotro.sdk.text.appendQuoted
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

@Serializable(with = JsonObjectSerializer::class)
class JsonObject2(
    val content: Map<String, JsonElement2>,
) : JsonElement2(), Map<String, JsonElement2> by content {

    /**
     * Compares the backing map with other, so two objects with equal entries are equal.
     */
    override fun equals(other: Any?): Boolean = content == other

    override fun hashCode(): Int = content.hashCode()

    override fun toString(): String =
        content.entries.joinToString(prefix = "{", separator = ",", postfix = "}") { (k, v) ->
            buildString {
                appendQuoted(k)
                append(':')
                append(v)
            }
        }

    companion object {
        fun serializer(): KSerializer<JsonObject2> = JsonObjectSerializer
    }
}
