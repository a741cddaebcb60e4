/*
 * Turns JSON messages from the device into values: live and result readings become a parameter
 * built from heart rate and one built from blood oxygen, both tagged with the device source, and a
 * battery message becomes an integer level. The methods keep no state. Each reads the root object
 * with JSONTokener. A JSONException from a missing or mistyped key is logged and replaced by a
 * fallback value (an empty list or -1), so callers never see it thrown.
 */
package com.brirotro.sdk.po3

import com.dorsaza.app.digistatgateway.wearable.core.parameter.Parameter
import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.parameter.HrSpo2Parameter
import com.brirotro.sdk.parameter.Spo2Parameter
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

class DataParser {
    companion object {
        private val TAG = DataParser::class.java.simpleName

        /**
         * Every key read below (bloodoxygen, heartrate, pi, pulseWave) must be present with the
         * right type, because the getters throw JSONException otherwise. For example, a message
         * without pi returns an empty list even though heartrate was readable.
         */
        fun parseLiveData(device: String, message: String) : List<Parameter> {
            val tokener = JSONTokener(message)
            try {
                val root = tokener.nextValue() as JSONObject

                val bloodOxygen: Int = root.getInt("bloodoxygen")
                val heartRate: Int = root.getInt("heartrate")
                val pi: Double = root.getDouble("pi")
                val ptArray: JSONArray = root.getJSONArray("pulseWave")
                val pulseWave = IntArray(3)
                var i = 0
                val len: Int = minOf(ptArray.length(), pulseWave.size)
                while (i < len) {
                    pulseWave[i] = ptArray.getInt(i)
                    ++i
                }
                // The list order is fixed: the heart-rate parameter first, then the blood-oxygen
                // one, both using the same device source string.
                return listOf(
                    HrSpo2Parameter(heartRate, device),
                    Spo2Parameter(bloodOxygen, device)
                )
            } catch (e: JSONException) {
                Logs.error(TAG, e, "parseLiveData")
            }
            return emptyList()
        }

        /**
         * Works like parseLiveData but also needs a string dataID key, so a result message missing
         * it falls through to the empty list.
         */
        fun parseResultData(device: String, message: String): List<Parameter> {
            val tokener = JSONTokener(message)
            try {
                val root = tokener.nextValue() as JSONObject
                val dataID: String = root.getString("dataID")
                val bloodOxygen: Int = root.getInt("bloodoxygen")
                val heartRate: Int = root.getInt("heartrate")
                val pi: Double = root.getDouble("pi")
                val ptArray: JSONArray = root.getJSONArray("pulseWave")
                val pulseWave = IntArray(3)
                var i = 0
                val len: Int = minOf(ptArray.length(), pulseWave.size)
                while (i < len) {
                    pulseWave[i] = ptArray.getInt(i)
                    ++i
                }
                return listOf(
                    HrSpo2Parameter(heartRate, device),
                    Spo2Parameter(bloodOxygen, device)
                )
            } catch (e: JSONException) {
                Logs.error(TAG, e, "parseResultData")
            }

            return emptyList()
        }

        /**
         * Po3Device.handleAction stores the returned value directly as the device battery, so
         * after a parse failure the device reports -1 as its level.
         */
        fun parseBattery(message: String) : Int {
            val tokener = JSONTokener(message)
            try {
                val root = tokener.nextValue() as JSONObject
                val bat: Int = root.getInt("battery")
                Logs.debug(TAG, "battery: $bat")
                return bat
            } catch (e: JSONException) {
                Logs.error(TAG, e, "parseBattery")
            }
            return -1
        }
    }
}
