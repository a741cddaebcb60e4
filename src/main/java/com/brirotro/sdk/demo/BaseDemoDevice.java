/*
 * Shared base for simulated devices built on Device. connect() defers the connected notice through
 * SchedulerHolder, and disconnect() notifies at once. GlucometerDemoDevice runs its own setup or
 * cleanup and then calls these super methods.
 */
package com.brirotro.sdk.demo;

import com.dorsaza.app.digistatgateway.wearable.core.device.Device;
import kotlin.jvm.internal.Intrinsics;
import com.brirotro.sdk.core3.SchedulerHolder;
import com.brirotro.sdk.device8.Selectable;

import kotlin.Unit;

import org.jetbrains.annotations.NotNull;

/**
 * Base for simulated devices. Connecting is a delayed notification, and the selection state is
 * held in the selected flag.
 */
public abstract class BaseDemoDevice extends Device implements Selectable {
   public boolean selected;
   /**
    * Starts at 15, the same fallback DemoDriver uses when it reads WearableBatteryAlarmLevel.
    * DemoDriver overwrites it on every status update once a context is available.
    */
   public int batteryAlarmLevel = 15;

   public BaseDemoDevice(@NotNull String sn, @NotNull String mac) {
      // The Device base receives the mac and -1. The serial is applied afterwards through
      // setSerial instead of being passed up.
      super(mac, -1);
      Intrinsics.checkNotNullParameter(sn, "sn");
      Intrinsics.checkNotNullParameter(mac, "mac");
      this.setSerial(sn);
   }

   public final int getBatteryAlarmLevel() {
      return this.batteryAlarmLevel;
   }

   public final void setBatteryAlarmLevel(int level) {
      this.batteryAlarmLevel = level;
   }

   public static final Unit notifyConnected(BaseDemoDevice device) {
      device.notifyOnDeviceConnected();
      return Unit.INSTANCE;
   }

   @Override
   public void connect() {
      // The notice fires 1000 ms later, so connect() returns before the device reports connected.
      SchedulerHolder.Companion.executeAfter(1000L, () -> notifyConnected(this));
   }

   @Override
   public void disconnect() {
      this.notifyOnDeviceDisconnected();
   }

   @Override
   public void setSelected(boolean selected) {
      this.selected = selected;
   }

   @Override
   public boolean isSelected() {
      return this.selected;
   }
}
