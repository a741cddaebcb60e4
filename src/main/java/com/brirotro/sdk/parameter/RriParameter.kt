/*
 * Holds a single RR interval in milliseconds from an Int, supported only below 2500.
 */
package com.brirotro.sdk.parameter

import com.dorsaza.app.digistatgateway.wearable.core.parameter.ParamName
import com.dorsaza.app.digistatgateway.wearable.core.parameter.Parameter

class RriParameter(parameter: Int, source: String): Parameter(ParamName.RRI, parameter, ParamUnit.MS, source) {
    /**
     * 2499 passes; 2500 and above are reported unsupported.
     */
    override fun isSupported(): Boolean = (value as Int) < 2500
}
