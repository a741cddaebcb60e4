/*
 * Holds raw waveform samples with sample rate, bit depth and start and end times, tagged with
 * value type WF.
 */
package com.brirotro.sdk.parameter

import com.dorsaza.app.digistatgateway.wearable.core.parameter.ParamName
import com.dorsaza.app.digistatgateway.wearable.core.parameter.Parameter

class WaveformParameter(parameter: IntArray, val sampleRate: Int, val bitDepth: Int, val startTime: Long, val endTime: Long, source: String)
    : Parameter(ParamName.WAVEFORM_SNAPSHOT, parameter, ParamUnit.NONE, source) {

    init {
        // Runs at construction, so every instance carries value type WF.
        setValueType("WF")
    }

    /**
     * Samples are joined with commas, e.g. [1, -2, 3] gives 1,-2,3.
     */
    override fun getValueText(): String = (value as IntArray).joinToString(",")

    fun hasSamples(): Boolean {
        return (value as IntArray).isNotEmpty()
    }
}
