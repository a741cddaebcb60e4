/*
 * Wraps an int reading as a Parameter named HRV in milliseconds, boxing it as an Integer and
 * passing the source through.
 */
package com.brirotro.sdk.parameter;

import com.dorsaza.app.digistatgateway.wearable.core.parameter.ParamName;
import com.dorsaza.app.digistatgateway.wearable.core.parameter.Parameter;

import org.jetbrains.annotations.NotNull;

public final class HrvParameter extends Parameter {
   public HrvParameter(int value, @NotNull String source) {
      super(ParamName.HRV, Integer.valueOf(value), ParamUnit.MS, source);
   }
}
