/*
 * Holds an SpO2 percentage from an Int, with a range check on support.
 */
package com.brirotro.sdk.parameter

import com.dorsaza.app.digistatgateway.wearable.core.parameter.ParamName
import com.dorsaza.app.digistatgateway.wearable.core.parameter.Parameter

class Spo2Parameter(parameter: Int, source: String): Parameter(ParamName.SPO2, parameter, ParamUnit.PERCENT, source) {
    override fun isSupported(): Boolean {
            // Read through Number, so any numeric value converts; supported only from 51 to 100,
            // e.g. 50 fails, 51 passes.
            val value = (value as Number).toInt()
            return value in 51..100
        }
}
