/*
 * Carries a phone number string as a Parameter named PHONE_NUMBER with no unit, reporting its
 * value type from its own field, which starts as "STRING".
 */
package com.brirotro.sdk.parameter;

import com.dorsaza.app.digistatgateway.wearable.core.parameter.ParamName;
import com.dorsaza.app.digistatgateway.wearable.core.parameter.Parameter;

import org.jetbrains.annotations.NotNull;

public final class PhoneNumberParameter extends Parameter {
   @NotNull
   public String type;

   /**
    * Returns this class's own field rather than delegating to the superclass, so the result is
    * whatever setValueType last stored.
    */
   @Override
   @NotNull
   public String getValueType() {
      return this.type;
   }

   @Override
   public void setValueType(@NotNull String valueType) {
      this.type = valueType;
   }

   public PhoneNumberParameter(@NotNull String value, @NotNull String source) {
      super(ParamName.PHONE_NUMBER, value, ParamUnit.NONE, source);
      this.type = "STRING";
   }
}
