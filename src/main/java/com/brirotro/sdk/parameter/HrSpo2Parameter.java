/*
 * Wraps an int heart rate as a Parameter named HR_SPO2 in beats per minute, boxing it as an
 * Integer with the source.
 */
package com.brirotro.sdk.parameter;

import com.dorsaza.app.digistatgateway.wearable.core.parameter.ParamName;
import com.dorsaza.app.digistatgateway.wearable.core.parameter.Parameter;

import org.jetbrains.annotations.NotNull;

public final class HrSpo2Parameter extends Parameter {
   public HrSpo2Parameter(int value, @NotNull String source) {
      super(ParamName.HR_SPO2, Integer.valueOf(value), ParamUnit.BPM, source);
   }
}
