/*
 * Converts DeviceMetadata to and from the string carried in a device barcode. Encoding serializes
 * the metadata to JSON with JsonUtils and then Base64-encodes it. Decoding reverses this: it
 * Base64-decodes first and then parses the JSON. Each step catches its own exceptions and logs
 * them, so callers see only null on any failure.
 */
package com.brirotro.sdk.barcode3

import com.dorsaza.app.digistatgateway.wearable.config.JsonUtils
import com.dorsaza.app.digistatgateway.wearable.config.model.DeviceMetadata
import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.util5.StringUtilsKt.base64Decode
import com.brirotro.sdk.util5.StringUtilsKt.base64Encode

class DeviceBarcodeCodec {

    companion object {
        val tag: String = DeviceBarcodeCodec::class.java.simpleName

        /**
         * Returns null when serialization or encoding fails inside toDeviceJson.
         */
        fun encodeBarcode(deviceMetadata: DeviceMetadata): String? {
            var result: String? = null
            try {
                // toDeviceJson already returns the Base64 text that decodeBarcode reads.
                result = toDeviceJson(deviceMetadata)
            } catch (e: java.lang.Exception) {
                Logs.error(tag, e,"encodeDeviceToBarcode")
            }
            return result
        }

        fun decodeBarcode(data: String): DeviceMetadata? {
            var deviceMetadata: DeviceMetadata? = null
            try {
                val convertToDeviceJSON = base64Decode(data)
                // An empty decode result skips parsing and yields null, just as a decode error
                // does.
                if (convertToDeviceJSON.length > 0) {
                    deviceMetadata = parseDeviceJson(convertToDeviceJSON)
                }
            } catch (e: java.lang.Exception) {
                Logs.error(tag, e,"decodeBarcodeToDevice")
            }
            return deviceMetadata
        }

        /**
         * Expects plain JSON, not Base64, so it is the entry point for text that is already
         * decoded.
         */
        fun parseDeviceJson(response: String): DeviceMetadata? {
            var deviceMetadata: DeviceMetadata? = null
            try {
                deviceMetadata = JsonUtils.parse(DeviceMetadata.serializer(), response)
            } catch (e: java.lang.Exception) {
                Logs.error(tag, e,"parseDeviceJSON")
            }
            return deviceMetadata
        }

        /**
         * Both the JsonUtils serialization and the Base64 step sit in one try block, so a failure
         * in either gives null.
         */
        fun toDeviceJson(deviceMetadata: DeviceMetadata): String? {
            var json: String? = null
            try {
                json = base64Encode(JsonUtils.serialize(DeviceMetadata.serializer(), deviceMetadata))
            } catch (e: java.lang.Exception) {
                Logs.error(tag, e,"toDeviceJSON")
            }
            return json
        }

    }

}
