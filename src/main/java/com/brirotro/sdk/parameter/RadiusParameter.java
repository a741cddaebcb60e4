package com.brirotro.sdk.parameter;

import com.dorsaza.app.digistatgateway.wearable.core.parameter.ParamName;
import com.dorsaza.app.digistatgateway.wearable.core.parameter.Parameter;

import org.jetbrains.annotations.NotNull;

/**
 * Wraps an int radius as a Parameter named RADIUS in meters, boxing it as an Integer and passing
 * the source through.
 */
public final class RadiusParameter extends Parameter {
   public RadiusParameter(int value, @NotNull String source) {
      super(ParamName.RADIUS, Integer.valueOf(value), ParamUnit.METER, source);
   }
}
