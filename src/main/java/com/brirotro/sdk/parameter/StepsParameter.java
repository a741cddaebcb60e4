package com.brirotro.sdk.parameter;

import com.dorsaza.app.digistatgateway.wearable.core.parameter.ParamName;
import com.dorsaza.app.digistatgateway.wearable.core.parameter.Parameter;

import org.jetbrains.annotations.NotNull;

/**
 * Wraps an int step count as a Parameter named STEPS with no unit, boxing it and passing the
 * source through.
 */
public final class StepsParameter extends Parameter {
   public StepsParameter(int value, @NotNull String source) {
      super(ParamName.STEPS, Integer.valueOf(value), ParamUnit.NONE, source);
   }
}
