package com.dorsaza.app.digistatgateway.communication.model

import com.dorsaza.app.digistatgateway.communication.MessageSent
import com.dorsaza.app.digistatgateway.manager.userinput.model.ManualMeasure
import com.dorsaza.app.digistatgateway.wearable.core.parameter.Parameter
import com.dorsaza.app.digistatgateway.wearable.core.parameter.Waveform
import com.brirotro.sdk.parameter.f
import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.kk.vvz
import com.brirotro.sdk.util5.vvb

open class SendDataset_RQ : MessageSent {
    companion object {
        val TAG: String = SendDataset_RQ::class.java.simpleName

    }

    var params = HashMap<String, Collection<Parameter>>()
    var manualParams = HashMap<String, Collection<ManualMeasure>>()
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
                    if (!parameter.isValid) {
                        parameter.isValid = true
                        // waveforms are only serialized when enabled
                        if (parameter is Waveform && !waveformEnabled) continue

                        val strMeasureReliability = if (parameter.reliability >= 0) parameter.reliability.toString() else ""
                        params_xml += "<Param " +
                                "name='${parameter.name.value}' " +
                                "type='${parameter.valueType}' " +
                                "value='${parameter.valueText}' " +
                                "timestamp='${vvb.vva.vva(parameter.timestamp)}' " +
                                "source='${parameter.source}' " +
                                "reliability='${strMeasureReliability}' "+
                                "serial='${entry.key}' "
                        if (parameter is Waveform) {
                            params_xml += "multiplier='${1f / parameter.minValue}' " +
                                    "samplePerSec='${parameter.maxValue}'"
                        } else if (parameter is f) {
                            params_xml += "multiplier='${1f / parameter.vvs()}' " +
                            "samplePerSec='${parameter.vvr()}' " +
                            "startTimestamp='${vvb.vva.vva(parameter.vvt())}' " +
                            "endTimestamp='${vvb.vva.vva(parameter.vvq())}'"

                        }

                        params_xml += "/>"
                    }
                } catch (e: Exception) {
                    Logs.error(TAG, e, "serialization error")
                }

            }
        }

        for (entry in manualParams) {

            for (parameter in entry.value) {
                params_xml += "<Param " +
                        "name='${parameter.param.id}' " +
                        "type='${parameter.param.valueType}' " +
                        "value='${if (parameter.param.isString) vvz.vvi(parameter.value) else parameter.value}' " +
                        "timestamp='${vvb.vva.vva(vvb.vva.vvj())}' " +
                        "source='MANUAL' " +
                        "reliability='' " +
                        "serial='${entry.key}' "
                params_xml += "/>"
            }
        }
        return "<Params>$params_xml</Params>"
    }

}
