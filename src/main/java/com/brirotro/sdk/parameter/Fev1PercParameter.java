/*
 * Wraps an int reading as a Parameter named FEV1_PERC in percent, boxing it as an Integer and
 * passing the source through.
 */
package com.brirotro.sdk.parameter;

import com.dorsaza.app.digistatgateway.wearable.core.parameter.ParamName;
import com.dorsaza.app.digistatgateway.wearable.core.parameter.Parameter;

import org.jetbrains.annotations.NotNull;

public final class Fev1PercParameter extends Parameter {
   public Fev1PercParameter(int value, @NotNull String source) {
      super(ParamName.FEV1_PERC, Integer.valueOf(value), ParamUnit.PERCENT, source);
   }
}
