/*
 * Wraps an int awake reading as a Parameter named AWAKE with no unit, boxing the value and passing
 * the source through.
 */
package com.brirotro.sdk.parameter;

import com.dorsaza.app.digistatgateway.wearable.core.parameter.ParamName;
import com.dorsaza.app.digistatgateway.wearable.core.parameter.Parameter;

import org.jetbrains.annotations.NotNull;

public final class AwakeParameter extends Parameter {
   public AwakeParameter(int value, @NotNull String source) {
      super(ParamName.AWAKE, Integer.valueOf(value), ParamUnit.NONE, source);
   }
}
