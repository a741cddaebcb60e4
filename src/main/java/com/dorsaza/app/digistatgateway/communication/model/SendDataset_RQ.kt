/*
 * Builds the XML payload for a dataset upload: readings and manual measures, each grouped under a
 * device serial, become self-closing Param elements inside a Params root. Constructors fill one
 * map or neither, and callers can add entries through the public maps before calling toXML, which
 * also updates each reading's isValid flag.
 */
package com.dorsaza.app.digistatgateway.communication.model

import com.dorsaza.app.digistatgateway.communication.MessageSent
import com.dorsaza.app.digistatgateway.manager.userinput.model.ManualMeasure
import com.dorsaza.app.digistatgateway.wearable.core.parameter.Parameter
import com.dorsaza.app.digistatgateway.wearable.core.parameter.Waveform
import android.text.TextUtils
import com.brirotro.sdk.parameter.WaveformParameter
import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.util5.TimeUtils2
import com.brirotro.sdk.util5.TimeUtils2.Companion.toIsoString

open class SendDataset_RQ : MessageSent {
    companion object {
        val TAG: String = SendDataset_RQ::class.java.simpleName

    }

    /**
     * Maps a serial to its readings; the key is written into every Param element as the serial
     * attribute.
     */
    var params = HashMap<String, Collection<Parameter>>()
    var manualParams = HashMap<String, Collection<ManualMeasure>>()
    /**
     * When false, Waveform readings are left out, but WaveformParameter readings are still
     * written.
     */
    private var waveformEnabled = false

    constructor(serial: String, params: Collection<Parameter>, waveformEnabled: Boolean = false) : super() {
        this.params[serial] = params
        this.waveformEnabled = waveformEnabled
    }


    constructor(serial: String, manualParams: Collection<ManualMeasure>) : super() {
        this.manualParams[serial] = manualParams
    }

    constructor(waveformEnabled: Boolean = false) : super() {
        this.waveformEnabled = waveformEnabled
    }


    override fun toXML(): String {
        var params_xml: String = ""

        for (entry in params) {
            for (parameter in entry.value) {
                try {
                    // Only readings whose flag is still false are written, and the flag is set
                    // before the waveform check, so a skipped Waveform is marked as well and a
                    // second toXML over the same objects writes none of them.
                    if (!parameter.isValid) {
                        parameter.isValid = true
                        // waveforms are only serialized when enabled
                        if (parameter is Waveform && !waveformEnabled) continue

                        // A negative reliability gives an empty attribute, e.g. -1 becomes
                        // reliability=''.
                        val strMeasureReliability = if (parameter.reliability >= 0) parameter.reliability.toString() else ""
                        params_xml += "<Param " +
                                "name='${parameter.name.value}' " +
                                "type='${parameter.valueType}' " +
                                "value='${TextUtils.htmlEncode("${parameter.valueText}")}' " +
                                "timestamp='${parameter.timestamp.toIsoString()}' " +
                                "source='${parameter.source}' " +
                                "reliability='${strMeasureReliability}' "+
                                "serial='${entry.key}' "
                        if (parameter is Waveform) {
                            // The multiplier is a float reciprocal, so minValue 4 gives 0.25, and
                            // zero gives Infinity instead of throwing.
                            params_xml += "multiplier='${1f / parameter.minValue}' " +
                                    "samplePerSec='${parameter.maxValue}'"
                        } else if (parameter is WaveformParameter) {
                            params_xml += "multiplier='${1f / parameter.bitDepth}' " +
                            "samplePerSec='${parameter.sampleRate}' " +
                            "startTimestamp='${parameter.startTime.toIsoString()}' " +
                            "endTimestamp='${parameter.endTime.toIsoString()}'"

                        }

                        params_xml += "/>"
                    }
                } catch (e: Exception) {
                    // The failure is logged and the loop goes on with the next reading.
                    Logs.error(TAG, e, "serialization error")
                }

            }
        }

        for (entry in manualParams) {

            for (parameter in entry.value) {
                // Manual measures skip the validity check, take the current time, source MANUAL
                // and an empty reliability, and are HTML-encoded only for string parameters.
                params_xml += "<Param " +
                        "name='${parameter.param.id}' " +
                        "type='${parameter.param.valueType}' " +
                        "value='${if (parameter.param.isString) TextUtils.htmlEncode(parameter.value) else parameter.value}' " +
                        "timestamp='${TimeUtils2.getNowMillis().toIsoString()}' " +
                        "source='MANUAL' " +
                        "reliability='' " +
                        "serial='${entry.key}' "
                params_xml += "/>"
            }
        }
        // With nothing to write, the result is an empty Params element.
        return "<Params>$params_xml</Params>"
    }

}
