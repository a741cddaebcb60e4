/*
 * Simulated glucometer that produces a single reading per measurement. connect() schedules a
 * random battery refresh and, through the base class, the connected notice, both at 1000 ms.
 * start() triggers stopCall, which after 10 s emits one glycemia value from randomInt(80, 110) and
 * reports the measurement stopped. stop() cancels that pending reading and reports stopped at
 * once.
 */
package com.brirotro.sdk.demo;

import com.dorsaza.app.digistatgateway.common.DelayedCall;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;
import com.brirotro.sdk.core3.SchedulerHolder;
import com.brirotro.sdk.parameter.GlycemiaParameter;
import com.brirotro.sdk.util5.DeviceUtils;

import kotlin.Unit;

import org.jetbrains.annotations.NotNull;

public final class GlucometerDemoDevice extends BaseDemoDevice {
   @NotNull
   public final DelayedCall stopCall;

   @NotNull
   public final DelayedCall getStopCall() {
      return this.stopCall;
   }

   public static final Unit refreshStatus(GlucometerDemoDevice device) {
      // The battery is drawn from randomInt(10, 80), and notifyOnDeviceStatusUpdate lets
      // DemoDriver refresh the alarm level.
      device.setBattery(DeviceUtils.Companion.randomInt(10, 80));
      device.notifyOnDeviceStatusUpdate();
      return Unit.INSTANCE;
   }

   public static final Unit completeMeasurement(GlucometerDemoDevice device) {
      // The source comes from the info that DemoDiscovery set before reporting the device.
      device.update(CollectionsKt.listOf(new GlycemiaParameter(DeviceUtils.Companion.randomInt(80, 110), device.getInfo().getSource())));
      device.notifyOnDeviceMeasureStopped();
      return Unit.INSTANCE;
   }

   @Override
   public void connect() {
      // The status refresh is scheduled before super.connect() schedules the connected notice, and
      // both use 1000 ms.
      SchedulerHolder.Companion.executeAfter(1000L, () -> refreshStatus(this));
      super.connect();
   }

   @Override
   public void disconnect() {
      try {
         // Any exception from cancelling is swallowed, so the disconnected notice from
         // super.disconnect() is always reached.
         this.stopCall.cancel();
      } catch (Exception e) {
      }

      super.disconnect();
   }

   @Override
   public void start() {
      this.stopCall.invoke();
   }

   @Override
   public void stop() {
      this.stopCall.cancel();
      this.notifyOnDeviceMeasureStopped();
   }

   public GlucometerDemoDevice(@NotNull String serial) {
      super(serial, "00:00:00:00");
      Intrinsics.checkNotNullParameter(serial, "serial");
      // The same DelayedCall is reused for every measurement; start() and stop() only invoke and
      // cancel it.
      this.stopCall = new DelayedCall(10000L, () -> completeMeasurement(this));
   }
}
