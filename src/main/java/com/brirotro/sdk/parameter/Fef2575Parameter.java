/*
 * Wraps a float reading as a Parameter named FEF2575 in litres per second, boxing it as a Float
 * and passing the source through.
 */
package com.brirotro.sdk.parameter;

import com.dorsaza.app.digistatgateway.wearable.core.parameter.ParamName;
import com.dorsaza.app.digistatgateway.wearable.core.parameter.Parameter;

import org.jetbrains.annotations.NotNull;

public final class Fef2575Parameter extends Parameter {
   public Fef2575Parameter(float value, @NotNull String source) {
      super(ParamName.FEF2575, Float.valueOf(value), ParamUnit.LITRES_PER_SECOND, source);
   }
}
