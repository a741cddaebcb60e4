/*
 * Holds a latitude in decimal degrees from a Double and shows six decimal places.
 */
package com.brirotro.sdk.parameter

import com.dorsaza.app.digistatgateway.wearable.core.parameter.ParamName
import com.dorsaza.app.digistatgateway.wearable.core.parameter.Parameter
import java.math.BigDecimal
import java.math.RoundingMode

class LatitudeParameter(parameter: Double, source: String): Parameter(ParamName.LAT, parameter, ParamUnit.DEC_DEG, source) {
    override fun getValueText(): String {
            // The exact Double is rounded half-even to six places, so text always shows six
            // digits, e.g. 45.5 gives 45.500000.
            return BigDecimal((value as Double)).setScale(6, RoundingMode.HALF_EVEN).toString()
        }
}
