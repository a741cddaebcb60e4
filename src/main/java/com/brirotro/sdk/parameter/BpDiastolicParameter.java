/*
 * Wraps a diastolic blood pressure value as a Parameter named BP_DIASTOLIC in MMHG, keeping the
 * caller's Number type as given.
 */
package com.brirotro.sdk.parameter;

import com.dorsaza.app.digistatgateway.wearable.core.parameter.ParamName;
import com.dorsaza.app.digistatgateway.wearable.core.parameter.Parameter;

import org.jetbrains.annotations.NotNull;

public final class BpDiastolicParameter extends Parameter {
   public BpDiastolicParameter(@NotNull Number value, @NotNull String source) {
      super(ParamName.BP_DIASTOLIC, value, ParamUnit.MMHG, source);
   }
}
