/*
 * Wraps a float reading as a Parameter named FEV10 measured in litres, boxing it as a Float and
 * passing the source through.
 */
package com.brirotro.sdk.parameter;

import com.dorsaza.app.digistatgateway.wearable.core.parameter.ParamName;
import com.dorsaza.app.digistatgateway.wearable.core.parameter.Parameter;

import org.jetbrains.annotations.NotNull;

public final class Fev10Parameter extends Parameter {
   public Fev10Parameter(float value, @NotNull String source) {
      super(ParamName.FEV10, Float.valueOf(value), ParamUnit.LITRE, source);
   }
}
