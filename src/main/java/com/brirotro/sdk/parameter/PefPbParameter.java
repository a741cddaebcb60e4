/*
 * Wraps an int reading as a Parameter named PEFPB in litres per minute, boxing it as an Integer
 * and passing the source through.
 */
package com.brirotro.sdk.parameter;

import com.dorsaza.app.digistatgateway.wearable.core.parameter.ParamName;
import com.dorsaza.app.digistatgateway.wearable.core.parameter.Parameter;

import org.jetbrains.annotations.NotNull;

public final class PefPbParameter extends Parameter {
   public PefPbParameter(int value, @NotNull String source) {
      super(ParamName.PEFPB, Integer.valueOf(value), ParamUnit.LITRES_PER_MINUTE, source);
   }
}
