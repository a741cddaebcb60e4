/*
 * Holds an interval in milliseconds from an Int, supported only below 2500.
 */
package com.brirotro.sdk.parameter

import com.dorsaza.app.digistatgateway.wearable.core.parameter.ParamName
import com.dorsaza.app.digistatgateway.wearable.core.parameter.Parameter

class IpiParameter(parameter: Int, source: String): Parameter(ParamName.IPI, parameter, ParamUnit.MS, source) {
    /**
     * For example 2499 is supported, 2500 is not.
     */
    override fun isSupported(): Boolean = (value as Int) < 2500
}
