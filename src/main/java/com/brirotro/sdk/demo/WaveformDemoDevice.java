/*
 * Simulated waveform monitor. Every 1000 ms it emits heart rate, respiration and a generated
 * Waveform, then pushes the same Waveform to each registered WaveformListener. The repeating call
 * is built once in the constructor. start() sets a random battery, starts the battery call,
 * announces measurement start and invokes it. stop() cancels only the waveform call, while
 * disconnect() cancels both calls before the base disconnect.
 */
package com.brirotro.sdk.demo;

import com.dorsaza.app.digistatgateway.common.ObserverSet;
import com.dorsaza.app.digistatgateway.common.RepeatingCall;
import com.dorsaza.app.digistatgateway.wearable.core.parameter.Parameter;
import com.dorsaza.app.digistatgateway.wearable.core.parameter.Waveform;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;
import com.brirotro.sdk.device8.WaveformListener;
import com.brirotro.sdk.log.Logs;
import com.brirotro.sdk.parameter.HrParameter;
import com.brirotro.sdk.parameter.RrParameter;
import com.brirotro.sdk.util5.DeviceUtils;

import org.jetbrains.annotations.NotNull;

public final class WaveformDemoDevice extends BatteryDevice {

   public long intervalMs;
   @NotNull
   public RangeConfig heartRateRange;
   @NotNull
   public RangeConfig respirationRange;
   @NotNull
   public final RepeatingCall waveformCall;

   @NotNull
   public final RangeConfig getHeartRateRange() {
      return this.heartRateRange;
   }

   public final void setHeartRateRange(@NotNull RangeConfig range) {
      Intrinsics.checkNotNullParameter(range, "<set-?>");
      this.heartRateRange = range;
   }

   @NotNull
   public final RepeatingCall getWaveformCall() {
      return this.waveformCall;
   }

   @NotNull
   public final RangeConfig getRespirationRange() {
      return this.respirationRange;
   }

   public final void setRespirationRange(@NotNull RangeConfig range) {
      Intrinsics.checkNotNullParameter(range, "<set-?>");
      this.respirationRange = range;
   }

   public static final boolean dispatchWaveform(WaveformDemoDevice device) {
      int heartRate = device.heartRateRange.nextValue();
      // The same value is passed to WaveformGenerator.generate and to the Waveform constructor, so
      // the two agree.
      int srate = 64;
      Waveform waveform = new Waveform(WaveformGenerator.Companion.generate(srate), 1000, srate, device.getInfo().getSource());
      // The Waveform goes out both in the regular parameter update and through the observer loop
      // below.
      device.update(CollectionsKt.listOf(new Parameter[]{new HrParameter(heartRate, device.getInfo().getSource()), new RrParameter(device.respirationRange.nextValue(), device.getInfo().getSource()), waveform}));

      // Each observer is cast and called inside its own try. An observer that throws, or is not a
      // WaveformListener, is logged, and the rest still receive the update.
      for (Object observer : device.getWaveformObservers().getObservers()) {
         try {
            ((WaveformListener) observer).onWaveformUpdate(device, waveform);
         } catch (Exception e) {
            // Failures are logged under ObserverSet.TAG and are not rethrown.
            Logs.LogDispatcher.error(ObserverSet.TAG, e, "error while dispatching event");
         }
      }

      return true;
   }

   @Override
   public void start() {
      this.setBattery(DeviceUtils.Companion.randomInt(90, 99));
      this.getBatteryCall().invoke();
      this.notifyOnDeviceMeasureStarted();
      this.waveformCall.invoke();
   }

   @Override
   public void stop() {
      // The battery call keeps running after stop(); only disconnect() cancels it.
      this.waveformCall.cancel();
      this.notifyOnDeviceMeasureStopped();
   }

   @Override
   public void disconnect() {
      try {
         // Exceptions from cancelling either call are swallowed, so super.disconnect() always
         // runs.
         this.waveformCall.cancel();
      } catch (Exception e) {
      }

      try {
         this.getBatteryCall().cancel();
      } catch (Exception e) {
      }

      super.disconnect();
   }

   public WaveformDemoDevice(@NotNull String serial) {
      super(serial);
      Intrinsics.checkNotNullParameter(serial, "serial");
      this.heartRateRange = new RangeConfig(65, 105, 1, 120000L, false);
      this.respirationRange = new RangeConfig(12, 20, 1, 600000L, false);
      // Built here with a fixed 1000 ms period, so waveformCall exists before start(). stop() can
      // cancel it without the guard VitalsDemoDevice needs.
      this.waveformCall = new RepeatingCall(1000L, () -> dispatchWaveform(this));
   }
}
