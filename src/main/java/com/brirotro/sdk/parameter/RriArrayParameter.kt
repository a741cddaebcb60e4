/*
 * Holds a whole list of RR intervals in milliseconds as one parameter.
 */
package com.brirotro.sdk.parameter

import com.dorsaza.app.digistatgateway.wearable.core.parameter.ParamName
import com.dorsaza.app.digistatgateway.wearable.core.parameter.Parameter

class RriArrayParameter(parameter: List<Int>, source: String): Parameter(ParamName.RRIArray, parameter, ParamUnit.MS, source) {
    /**
     * Values are joined with semicolons, e.g. [800, 812] gives 800;812.
     */
    override fun getValueText(): String = (value as List<*>).joinToString(";")
}
