/*
 * Wraps an int heart rate as a Parameter named HR in beats per minute, boxing it and passing the
 * source through.
 */
package com.brirotro.sdk.parameter;

import com.dorsaza.app.digistatgateway.wearable.core.parameter.ParamName;
import com.dorsaza.app.digistatgateway.wearable.core.parameter.Parameter;

import org.jetbrains.annotations.NotNull;

public final class HrParameter extends Parameter {
   public HrParameter(int value, @NotNull String source) {
      super(ParamName.HR, Integer.valueOf(value), ParamUnit.BPM, source);
   }
}
