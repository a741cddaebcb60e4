/*
 * Stateless helpers in a companion object turn JSON strings from a glucose meter into parameters,
 * a battery level, error results or plain JSONObjects. Where they catch JSONException, they log it
 * and return a fallback value instead of throwing. Only parseResult produces a parameter.
 */
package com.brirotro.sdk.device5

import com.dorsaza.app.digistatgateway.wearable.core.parameter.Parameter
import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.parameter.GlycemiaParameter
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

class BgParser {
    companion object {
        private val TAG = BgParser::class.java.simpleName

        /**
         * The result is empty either way; the try only decides whether the message is logged as
         * debug or as error.
         */
        fun parseContext(device: String, message: String): List<Parameter> {
            return try {
                // Only validates that the message is a JSON object.
                JSONObject(message)
                Logs.debug(TAG, "BGParser.fromContext:: $message")
                emptyList()
            } catch (ex: JSONException) {
                Logs.error(TAG, ex, "BGParser.fromContext")
                emptyList()
            }
        }

        fun parseResult(device: String, message: String): List<Parameter> {
            return try {
                val json = JSONObject(message)
                Logs.debug(TAG, "BGParser.fromResult:: $message")
                // For {"result_value":105} this gives one GlycemiaParameter(105, device). A
                // missing or non-integer field throws JSONException, which gives an empty list.
                listOf(GlycemiaParameter(json.getInt("result_value"), device))
            } catch (ex: JSONException) {
                Logs.error(TAG, ex, "BGParser.fromResult")
                emptyList()
            }
        }

        /**
         * The check is purely textual: "{ }" with a space counts as non-empty.
         */
        fun isNonEmptyMessage(message: String): Boolean {
            return (message.isNotEmpty()) && (message != "{}")
        }

        fun parseBattery(message: String): Int {
            return try {

                val jsonObject = JSONTokener(message).nextValue() as JSONObject
                // -1 is the fallback for a missing or non-integer battery field.
                val battery = jsonObject.getInt("battery")
                Logs.debug(TAG, "BGParser.parseBattery: $battery")
                battery
            } catch (ex: JSONException) {
                Logs.error(TAG, ex, "BGParser.parseBattery")
                -1
            }
        }

        fun parseError(message: String): ErrorResult {
            val json = JSONObject(message)
            // Only a missing or mistyped error_num or error_description falls back to code 500.
            return try {
                ErrorResult(
                    json.getInt("error_num"),
                    json.getString("error_description")
                )
            } catch (ex: JSONException) {
                Logs.error(TAG, ex, "BGParser.parseBattery")
                ErrorResult(500, "Generic error")
            }
        }

        fun parseJson(message: String): JSONObject {
            return try {
                JSONObject(message)
            } catch (ex: JSONException) {
                Logs.error(TAG, ex, "BGParser.parseBattery")
                // The empty fallback means callers cannot tell invalid input from "{}".
                JSONObject()
            }
        }

        data class ErrorResult(val code: Int, val message: String) {
            override fun toString(): String {
                // For example, ErrorResult(3, "low") prints as Error(code=3, msg=low).
                return "Error(code=$code, msg=$message)"
            }
        }
    }
}
