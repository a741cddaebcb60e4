/*
 * Wraps an int reading as a Parameter named PEF_PERC in percent, boxing it as an Integer and
 * passing the source through.
 */
package com.brirotro.sdk.parameter;

import com.dorsaza.app.digistatgateway.wearable.core.parameter.ParamName;
import com.dorsaza.app.digistatgateway.wearable.core.parameter.Parameter;

import org.jetbrains.annotations.NotNull;

public final class PefPercParameter extends Parameter {
   public PefPercParameter(int value, @NotNull String source) {
      super(ParamName.PEF_PERC, Integer.valueOf(value), ParamUnit.PERCENT, source);
   }
}
