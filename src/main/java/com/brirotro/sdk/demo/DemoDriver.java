/*
 * Common driver behaviour for the demo devices. Bluetooth loss and teardown both empty the device
 * map. Each status update refreshes a demo device's battery alarm level from the
 * WearableBatteryAlarmLevel preference.
 */
package com.brirotro.sdk.demo;

import android.content.Context;

import com.dorsaza.app.digistatgateway.preference.PreferenceStore;
import com.dorsaza.app.digistatgateway.wearable.core.device.Device;
import com.dorsaza.app.digistatgateway.wearable.core.driver.Driver;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;

import org.jetbrains.annotations.NotNull;

public abstract class DemoDriver extends Driver {
   /**
    * Adapter for forEachDevice. The id is checked but not used; only the device is disconnected.
    */
   public static final Unit disconnectDevice(String id, Device device) {
      Intrinsics.checkNotNullParameter(id, "id");
      Intrinsics.checkNotNullParameter(device, "dev");
      device.disconnect();
      return Unit.INSTANCE;
   }

   @Override
   public void teardown() {
      super.teardown();
      // Clearing after super.teardown() leaves the driver holding no devices. A later discovery
      // pass will then find containsDevice false and offer the demo devices again.
      this.getDevices().clear();
   }

   @Override
   public void onBluetoothDown() {
      super.onBluetoothDown();
      // Each device is disconnected before the map is cleared, because afterwards forEachDevice
      // would visit none. This lets demo devices cancel their timers and send their disconnected
      // notice.
      this.forEachDevice((id, dev) -> disconnectDevice(id, dev));
      this.getDevices().clear();
   }

   @Override
   public void onDeviceStatusUpdate(@NotNull Device device) {
      Intrinsics.checkNotNullParameter(device, "device");
      super.onDeviceStatusUpdate(device);
      if (device instanceof BaseDemoDevice) {
         // The context is held by reference and may be gone. In that case the alarm level keeps
         // its previous value.
         Object value = this.getContextRef().get();
         if (value != null) {
            Context ctx = (Context) value;
            BaseDemoDevice demoDevice = (BaseDemoDevice) device;
            // A fresh PreferenceStore is read on every update, and 15 is used when the key is
            // unset.
            demoDevice.setBatteryAlarmLevel((new PreferenceStore(ctx)).readInt("WearableBatteryAlarmLevel", 15));
         }
      }
   }

   public DemoDriver(@NotNull Context ctx) {
      super(ctx);
      Intrinsics.checkNotNullParameter(ctx, "ctx");
   }
}
