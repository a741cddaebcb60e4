/*
 * A vitals simulator whose getPeriod returns 10 instead of the parent's 3000. start() uses that
 * value as the period of its RepeatingCall.
 */
package com.brirotro.sdk.demo;

import kotlin.jvm.internal.Intrinsics;
import org.jetbrains.annotations.NotNull;

public final class FastVitalsDemoDevice extends VitalsDemoDevice {
   public final long period = 10L;

   @Override
   public long getPeriod() {
      return this.period;
   }

   public FastVitalsDemoDevice(@NotNull String serial) {
      super(serial);
      Intrinsics.checkNotNullParameter(serial, "serial");
   }
}
