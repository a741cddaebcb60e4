/*
 * Simulated vitals monitor. While measuring, it emits heart rate, respiration, SpO2, inter-pulse
 * interval and HRV on a repeating timer. The three ranges supply the first three values, and the
 * last two are random. start() builds the timer, sets a random battery and starts the battery
 * call, announces measurement start, then starts the timer. stop() and disconnect() cancel both
 * calls and tolerate being called before any start.
 */
package com.brirotro.sdk.demo;

import com.dorsaza.app.digistatgateway.common.RepeatingCall;
import com.dorsaza.app.digistatgateway.wearable.core.parameter.Parameter;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;
import com.brirotro.sdk.parameter.HrParameter;
import com.brirotro.sdk.parameter.HrvParameter;
import com.brirotro.sdk.parameter.IpiParameter;
import com.brirotro.sdk.parameter.RrParameter;
import com.brirotro.sdk.parameter.Spo2Parameter;
import com.brirotro.sdk.util5.DeviceUtils;

import org.jetbrains.annotations.NotNull;

public class VitalsDemoDevice extends BatteryDevice {
   @NotNull
   public RangeConfig heartRateRange;
   @NotNull
   public RangeConfig respirationRange;
   @NotNull
   public RangeConfig spo2Range;
   /**
    * Fixed at 3000 by the constructor. It is only reached through getPeriod(), which subclasses
    * may override.
    */
   public final long period;
   public RepeatingCall measureCall;

   @NotNull
   public final RangeConfig getHeartRateRange() {
      return this.heartRateRange;
   }

   public final void setHeartRateRange(@NotNull RangeConfig range) {
      Intrinsics.checkNotNullParameter(range, "<set-?>");
      this.heartRateRange = range;
   }

   @NotNull
   public final RangeConfig getRespirationRange() {
      return this.respirationRange;
   }

   public final void setRespirationRange(@NotNull RangeConfig range) {
      Intrinsics.checkNotNullParameter(range, "<set-?>");
      this.respirationRange = range;
   }

   @NotNull
   public final RangeConfig getSpo2Range() {
      return this.spo2Range;
   }

   public final void setSpo2Range(@NotNull RangeConfig range) {
      Intrinsics.checkNotNullParameter(range, "<set-?>");
      this.spo2Range = range;
   }

   public long getPeriod() {
      return this.period;
   }

   @NotNull
   public final RepeatingCall getMeasureCall() {
      // measureCall stays null until the first start(). Until then this throws
      // UninitializedPropertyAccessException, and the null return is never reached.
      RepeatingCall call = this.measureCall;
      if (call != null) {
         return call;
      } else {
         Intrinsics.throwUninitializedPropertyAccessException("measureCall");
         return null;
      }
   }

   public final void setMeasureCall(@NotNull RepeatingCall call) {
      Intrinsics.checkNotNullParameter(call, "<set-?>");
      this.measureCall = call;
   }

   public static final boolean emitVitals(VitalsDemoDevice device) {
      int heartRate = device.heartRateRange.nextValue();
      // The interval is centred on 60000 divided by the heart rate. For example, a heart rate of
      // 75 gives 800, so randomInt(700, 900) is used. HRV comes from randomInt(50, 70) regardless
      // of heart rate.
      device.update(CollectionsKt.listOf(new Parameter[]{new HrParameter(heartRate, device.getInfo().getSource()), new RrParameter(device.respirationRange.nextValue(), device.getInfo().getSource()), new Spo2Parameter(device.spo2Range.nextValue(), device.getInfo().getSource()), new IpiParameter(DeviceUtils.Companion.randomInt(60000 / heartRate - 100, 60000 / heartRate + 100), device.getInfo().getSource()), new HrvParameter(DeviceUtils.Companion.randomInt(50, 70), device.getInfo().getSource())}));
      return true;
   }

   @Override
   public void start() {
      // A new call is built on each start, and getPeriod() is read here rather than in the
      // constructor. In FastVitalsDemoDevice, the period field is only set after this class's
      // constructor returns, so an earlier read would see 0.
      this.setMeasureCall(new RepeatingCall(this.getPeriod(), () -> emitVitals(this)));
      this.setBattery(DeviceUtils.Companion.randomInt(90, 99));
      this.getBatteryCall().invoke();
      this.notifyOnDeviceMeasureStarted();
      // The started notice goes out before the repeating emission is invoked.
      this.getMeasureCall().invoke();
   }

   @Override
   public void stop() {
      // If stop() comes before any start(), getMeasureCall() throws. The catch still lets the
      // battery call be cancelled and the stopped notice be sent.
      try {
         this.getMeasureCall().cancel();
      } catch (Exception e) {
      }

      try {
         this.getBatteryCall().cancel();
      } catch (Exception e) {
      }

      this.notifyOnDeviceMeasureStopped();
   }

   @Override
   public void disconnect() {
      // The same guard as stop(). Both calls are cancelled before super.disconnect() sends the
      // disconnected notice.
      try {
         this.getMeasureCall().cancel();
      } catch (Exception e) {
      }

      try {
         this.getBatteryCall().cancel();
      } catch (Exception e) {
      }

      super.disconnect();
   }

   public VitalsDemoDevice(@NotNull String serial) {
      super(serial);
      Intrinsics.checkNotNullParameter(serial, "serial");
      this.heartRateRange = new RangeConfig(65, 105, 1, 120000L, false);
      this.respirationRange = new RangeConfig(12, 20, 1, 600000L, false);
      this.spo2Range = new RangeConfig(95, 99, 1, 600000L, false);
      this.period = 3000L;
   }
}
