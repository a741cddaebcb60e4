/*
 * Wraps an int glycemia reading as a Parameter named GLYCEMIA in mg/dL, boxing it as an Integer
 * and passing the source through.
 */
package com.brirotro.sdk.parameter;

import com.dorsaza.app.digistatgateway.wearable.core.parameter.ParamName;
import com.dorsaza.app.digistatgateway.wearable.core.parameter.Parameter;

import org.jetbrains.annotations.NotNull;

public final class GlycemiaParameter extends Parameter {
   public GlycemiaParameter(int value, @NotNull String source) {
      super(ParamName.GLYCEMIA, Integer.valueOf(value), ParamUnit.MG_DL, source);
   }
}
