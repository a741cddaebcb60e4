/*
 * Wraps a systolic blood pressure value as a Parameter named BP_SYSTOLIC in MMHG, keeping the
 * caller's Number type as given.
 */
package com.brirotro.sdk.parameter;

import com.dorsaza.app.digistatgateway.wearable.core.parameter.ParamName;
import com.dorsaza.app.digistatgateway.wearable.core.parameter.Parameter;

import org.jetbrains.annotations.NotNull;

public final class BpSystolicParameter extends Parameter {
   public BpSystolicParameter(@NotNull Number value, @NotNull String source) {
      super(ParamName.BP_SYSTOLIC, value, ParamUnit.MMHG, source);
   }
}
