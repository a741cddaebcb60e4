package com.brirotro.sdk.parameter;

import com.dorsaza.app.digistatgateway.wearable.core.parameter.ParamName;
import com.dorsaza.app.digistatgateway.wearable.core.parameter.Parameter;

import org.jetbrains.annotations.NotNull;

/**
 * Wraps an int rate as a Parameter named RR in breaths per minute, boxing it as an Integer and
 * passing the source through.
 */
public final class RrParameter extends Parameter {
   public RrParameter(int value, @NotNull String source) {
      super(ParamName.RR, Integer.valueOf(value), ParamUnit.BREATH_PER_MINUTE, source);
   }
}
