/*
 * Wraps a float reading as a Parameter named FEV1PB measured in litres, boxing it as a Float and
 * passing the source through.
 */
package com.brirotro.sdk.parameter;

import com.dorsaza.app.digistatgateway.wearable.core.parameter.ParamName;
import com.dorsaza.app.digistatgateway.wearable.core.parameter.Parameter;

import org.jetbrains.annotations.NotNull;

public final class Fev1PbParameter extends Parameter {
   public Fev1PbParameter(float value, @NotNull String source) {
      super(ParamName.FEV1PB, Float.valueOf(value), ParamUnit.LITRE, source);
   }
}
