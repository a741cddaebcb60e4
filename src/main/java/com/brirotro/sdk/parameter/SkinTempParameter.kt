/*
 * Holds a skin temperature in Celsius from a Float and shows it with one decimal.
 */
package com.brirotro.sdk.parameter

import com.dorsaza.app.digistatgateway.wearable.core.parameter.ParamName
import com.dorsaza.app.digistatgateway.wearable.core.parameter.Parameter
import java.math.BigDecimal
import java.math.RoundingMode

class SkinTempParameter(parameter: Float, source: String): Parameter(ParamName.SKIN_TEMP, parameter, ParamUnit.CELSIUS, source) {
    override fun getValueText(): String {
            // Widened to Double and rounded half-even: 33.25f is exact in binary, so it gives
            // 33.2.
            return BigDecimal((value as Float).toDouble()).setScale(1, RoundingMode.HALF_EVEN).toString()
        }
}
