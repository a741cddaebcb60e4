package com.dorsaza.app.digistatgateway.wearable.config

import com.brirotro.sdk.fi.vvc
import com.brirotro.sdk.fi.vvk
import com.brirotro.sdk.fi.vvl
import com.brirotro.sdk.json2.vvb
import com.brirotro.sdk.le.k0
import kotlinx.serialization.InternalSerializationApi

class JsonUtils {
    companion object {
        val json = vvb.vvd
        fun <T> parse(serializer: vvc<T>, data: String): T = json.vvb(serializer, data)

        fun <T> serialize(serializer: vvk<in T>, o: T): String =
            json.vve(serializer, o)

        /**
         * Callers must opt in to InternalSerializationApi. The cast is unchecked, so a type
         * mismatch surfaces only when decoding.
         */
        @Suppress("UNCHECKED_CAST")
        @InternalSerializationApi
        inline fun <reified T : Any> parse(data: String): T =
            json.vvb(vvl.vvf(k0.vvd(T::class.java)) as vvc<T>, data)

        /**
         * Same class-based lookup, but needs no opt-in.
         */
        @Suppress("UNCHECKED_CAST")
        inline fun <reified T : Any> serialize(obj: T): String =
            json.vve(vvl.vvf(k0.vvd(T::class.java)) as vvk<T>, obj)
    }
}
