package com.brirotro.sdk.ihealth

import com.dorsaza.app.digistatgateway.wearable.core.parameter.Parameter
import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.parameter.BpDiastolicParameter
import com.brirotro.sdk.parameter.BpSystolicParameter
import com.brirotro.sdk.parameter.HrParameter
import org.json.JSONException
import org.json.JSONObject

/**
 * Reads the iHealth library's blood pressure messages: a result or history record carries "sys",
 * "dia" and "heartRate", a history holds its records under "data", a battery message "battery",
 * an error "error" and "description". A message that does not parse gives no values.
 */
object MeasureParser {
    private val TAG = MeasureParser::class.java.simpleName

    fun isHistory(message: String): Boolean = try {
        JSONObject(message).has("data")
    } catch (e: JSONException) {
        false
    }

    /** The newest record of the history, as pressure and heart rate. */
    fun parseHistory(source: String, message: String): List<Parameter> = try {
        val records = JSONObject(message).getJSONArray("data")
        if (records.length() == 0) emptyList() else toParameters(source, records.getJSONObject(records.length() - 1))
    } catch (e: JSONException) {
        Logs.error(TAG, e, "parseHistory")
        emptyList()
    }

    fun parseResult(source: String, message: String): List<Parameter> = try {
        toParameters(source, JSONObject(message))
    } catch (e: JSONException) {
        Logs.error(TAG, e, "parseResult")
        emptyList()
    }

    /** The error code and its description, or null. */
    fun parseError(message: String): Pair<Int, String>? = try {
        val json = JSONObject(message)
        Pair(json.getInt("error"), json.optString("description"))
    } catch (e: JSONException) {
        Logs.error(TAG, e, "parseError")
        null
    }

    /** The battery level, or -1. */
    fun parseBattery(message: String): Int = try {
        JSONObject(message).getInt("battery")
    } catch (e: JSONException) {
        Logs.error(TAG, e, "parseBattery")
        -1
    }

    private fun toParameters(source: String, record: JSONObject): List<Parameter> = listOf(
        BpSystolicParameter(record.getInt("sys"), source),
        BpDiastolicParameter(record.getInt("dia"), source),
        HrParameter(record.getInt("heartRate"), source)
    )
}
