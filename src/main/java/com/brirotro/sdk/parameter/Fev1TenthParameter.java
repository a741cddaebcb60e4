/*
 * Wraps a float reading as a Parameter named FEV1_10 with no unit, boxing it as a Float and
 * passing the source through.
 */
package com.brirotro.sdk.parameter;

import com.dorsaza.app.digistatgateway.wearable.core.parameter.ParamName;
import com.dorsaza.app.digistatgateway.wearable.core.parameter.Parameter;

import org.jetbrains.annotations.NotNull;

public final class Fev1TenthParameter extends Parameter {
   public Fev1TenthParameter(float value, @NotNull String source) {
      super(ParamName.FEV1_10, Float.valueOf(value), ParamUnit.NONE, source);
   }
}
