/*
 * Holds a weight in kilograms from a Float and shows it with one decimal.
 */
package com.brirotro.sdk.parameter

import com.dorsaza.app.digistatgateway.wearable.core.parameter.ParamName
import com.dorsaza.app.digistatgateway.wearable.core.parameter.Parameter
import java.math.BigDecimal
import java.math.RoundingMode

class WeightParameter(parameter: Float, source: String): Parameter(ParamName.WEIGHT, parameter, ParamUnit.KG, source) {
    override fun getValueText(): String {
            // Widened to Double and rounded half-even: 70.25f is exact in binary, so it gives
            // 70.2.
            return BigDecimal((value as Float).toDouble()).setScale(1, RoundingMode.HALF_EVEN).toString()
        }
}
