package com.brirotro.sdk.parameter

import com.dorsaza.app.digistatgateway.wearable.core.parameter.ParamName
import com.dorsaza.app.digistatgateway.wearable.core.parameter.Parameter

class RriParameter(parameter: Int, source: String): Parameter(ParamName.RRI, parameter, ParamUnit.MS, source) {
    override val isSupported: Boolean
        get() = (value as Int) < 2500
}
