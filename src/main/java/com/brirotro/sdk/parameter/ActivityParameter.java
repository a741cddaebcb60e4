/*
 * Wraps an int activity reading as a Parameter named ACTIVITY with no unit, boxing the value and
 * passing the source string through unchanged.
 */
package com.brirotro.sdk.parameter;

import com.dorsaza.app.digistatgateway.wearable.core.parameter.ParamName;
import com.dorsaza.app.digistatgateway.wearable.core.parameter.Parameter;

import org.jetbrains.annotations.NotNull;

public final class ActivityParameter extends Parameter {
   public ActivityParameter(int value, @NotNull String source) {
      super(ParamName.ACTIVITY, Integer.valueOf(value), ParamUnit.NONE, source);
   }
}
