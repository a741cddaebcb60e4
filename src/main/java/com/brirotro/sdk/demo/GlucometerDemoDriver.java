/*
 * Demo driver for the glucometer. It keeps the listener passed in and starts with the glucometer
 * demo DriverInfo. configure can replace that info, and discovery then stamps the current value
 * onto each glucometer device it reports.
 */
package com.brirotro.sdk.demo;

import android.content.Context;

import com.dorsaza.app.digistatgateway.wearable.core.device.IDeviceListener;
import com.dorsaza.app.digistatgateway.wearable.core.driver.DriverInfo;
import kotlin.jvm.internal.Intrinsics;
import org.jetbrains.annotations.NotNull;

public final class GlucometerDemoDriver extends DemoDriver {
   @NotNull
   public final IDeviceListener listener;
   @NotNull
   public DriverInfo driverInfo;

   @Override
   @NotNull
   public DriverInfo getDriverInfo() {
      return this.driverInfo;
   }

   @Override
   public void configure(@NotNull DriverInfo info) {
      // The replaced info is what getDriverInfo() returns, so devices found later carry it.
      Intrinsics.checkNotNullParameter(info, "<set-?>");
      this.driverInfo = info;
   }

   @Override
   @NotNull
   public IDeviceListener getDeviceListener() {
      return this.listener;
   }

   public GlucometerDemoDriver(@NotNull Context ctx, @NotNull IDeviceListener listener) {
      super(ctx);
      Intrinsics.checkNotNullParameter(ctx, "ctx");
      Intrinsics.checkNotNullParameter(listener, "listener");
      this.listener = listener;
      this.driverInfo = DriverInfo.ASCOM_UMS_DEMO_GLUCOMETER;
   }
}
