/*
 * Wraps a sample array as a unitless waveform parameter tagged "WF", whose text is the samples
 * joined by commas, e.g. [1,2,3] gives "1,2,3".
 */
package com.dorsaza.app.digistatgateway.wearable.core.parameter

import com.brirotro.sdk.parameter.ParamUnit

class Waveform(value: IntArray, val minValue: Int, val maxValue: Int, source: String) : Parameter(ParamName.WAVEFORM, value, ParamUnit.NONE, source) {

    init {
        setValueType("WF")
    }

    fun hasValues(): Boolean {
        return (value as IntArray).isNotEmpty()
    }

    override fun getValueText(): String {
        return (value as IntArray).joinToString(",")
    }

}
