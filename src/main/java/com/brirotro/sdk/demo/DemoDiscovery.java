/*
 * Simulates a scan by creating fixed demo devices and reporting them to the DiscoveryListener
 * given at construction. scanAll() and scanFor() only schedule runDiscovery. runDiscovery then
 * reports start, found devices and stop, in that order, through getScanSession(). A device is
 * offered only when its demo driver is in getDrivers() and does not already hold that serial.
 * Because the serials are fixed, repeated scans do not report the same device twice.
 */
package com.brirotro.sdk.demo;

import android.content.Context;

import com.dorsaza.app.digistatgateway.preference.PreferenceStore;
import com.dorsaza.app.digistatgateway.wearable.core.device.Device;
import com.dorsaza.app.digistatgateway.wearable.core.driver.Driver;
import com.dorsaza.app.digistatgateway.wearable.core.driver.DriverInfo;
import kotlin.jvm.internal.Intrinsics;
import com.brirotro.sdk.core3.SchedulerHolder;
import com.brirotro.sdk.scanner.DiscoveryListener;
import com.brirotro.sdk.scanner.DriverScanner;

import kotlin.Unit;

import org.jetbrains.annotations.NotNull;

public final class DemoDiscovery extends DriverScanner {
   @NotNull
   public final DiscoveryListener discovery;
   @NotNull
   public final PreferenceStore preferences;

   @Override
   public void stop() {
      // Called at the end of every discovery pass. It reports the stop to the same session that
      // received onDiscoveryStart.
      this.getScanSession().onDiscoveryStop(this);
   }

   /**
    * The onDiscoveryStart event is sent when the delayed run executes, not when scanAll() is
    * called. Each driver block follows the same pattern: look up the driver by its DriverInfo
    * target, and skip the block if the driver is absent. It then builds a device with a fixed
    * serial, skips it if containsDevice already knows that serial, and otherwise copies the
    * driver's info onto it before onDeviceFound.
    */
   public static final Unit runDiscovery(DemoDiscovery scanner) {
      scanner.getScanSession().onDiscoveryStart(scanner);
      Driver driver = scanner.getDrivers().get(DriverInfo.ASCOM_UMS_DEMO_GENERIC.getTarget());
      Device dev;
      if (driver != null) {
         dev = new VitalsDemoDevice("DEMO_GENERIC_1");
         if (!driver.containsDevice(dev.getSerial())) {
            // setInfo must come before onDeviceFound. The devices read getInfo().getSource() for
            // every parameter they emit.
            dev.setInfo(driver.getDriverInfo());
            scanner.getScanSession().onDeviceFound(driver, dev);
         }

         // CachingType is re-read on every pass, so a changed preference applies to the next scan.
         // The default of 0 means only the vitals device is offered under the generic driver.
         int cachingType = scanner.preferences.readInt("CachingType", 0);
         if (cachingType != 0) {
            dev = new OfflineDemoDevice("TEST_OFFLINE_1");
            if (!driver.containsDevice(dev.getSerial())) {
               dev.setInfo(driver.getDriverInfo());
               scanner.getScanSession().onDeviceFound(driver, dev);
            }
         }
      }

      driver = scanner.getDrivers().get(DriverInfo.ASCOM_UMS_DEMO_GENERIC_WF.getTarget());
      if (driver != null) {
         dev = new WaveformDemoDevice("TEST_WF_DEVICE_1");
         if (!driver.containsDevice(dev.getSerial())) {
            dev.setInfo(driver.getDriverInfo());
            scanner.getScanSession().onDeviceFound(driver, dev);
         }
      }

      driver = scanner.getDrivers().get(DriverInfo.ASCOM_UMS_DEMO_THERM.getTarget());
      if (driver != null) {
         dev = new ThermometerDemoDevice("DEMO_THERM_1");
         if (!driver.containsDevice(dev.getSerial())) {
            dev.setInfo(driver.getDriverInfo());
            scanner.getScanSession().onDeviceFound(driver, dev);
         }
      }

      driver = scanner.getDrivers().get(DriverInfo.ASCOM_UMS_DEMO_PRESSURE.getTarget());
      if (driver != null) {
         dev = new PressureDemoDevice("DEMO_PRESSURE_1");
         if (!driver.containsDevice(dev.getSerial())) {
            dev.setInfo(driver.getDriverInfo());
            scanner.getScanSession().onDeviceFound(driver, dev);
         }
      }

      driver = scanner.getDrivers().get(DriverInfo.ASCOM_UMS_DEMO_PO.getTarget());
      if (driver != null) {
         dev = new OximeterDemoDevice("DEMO_SPO2_1");
         if (!driver.containsDevice(dev.getSerial())) {
            dev.setInfo(driver.getDriverInfo());
            scanner.getScanSession().onDeviceFound(driver, dev);
         }
      }

      driver = scanner.getDrivers().get(DriverInfo.ASCOM_UMS_DEMO_SPIROMETER.getTarget());
      if (driver != null) {
         dev = new SpirometerDemoDevice("DEMO_SPIROMETER_1");
         if (!driver.containsDevice(dev.getSerial())) {
            dev.setInfo(driver.getDriverInfo());
            scanner.getScanSession().onDeviceFound(driver, dev);
         }
      }

      driver = scanner.getDrivers().get(DriverInfo.ASCOM_UMS_DEMO_SCALE.getTarget());
      if (driver != null) {
         dev = new ScaleDemoDevice("DEMO_SCALE_1");
         if (!driver.containsDevice(dev.getSerial())) {
            dev.setInfo(driver.getDriverInfo());
            scanner.getScanSession().onDeviceFound(driver, dev);
         }
      }

      driver = scanner.getDrivers().get(DriverInfo.ASCOM_UMS_DEMO_GLUCOMETER.getTarget());
      if (driver != null) {
         dev = new GlucometerDemoDevice("DEMO_GLUCOMETER_1");
         if (!driver.containsDevice(dev.getSerial())) {
            dev.setInfo(driver.getDriverInfo());
            scanner.getScanSession().onDeviceFound(driver, dev);
         }
      }

      // The scan stops itself once all driver lookups finish, so callers need not call stop().
      scanner.stop();
      return Unit.INSTANCE;
   }

   // Schedules the simulated discovery run
   @Override
   public boolean scanAll() {
      // The scan runs 2000 ms later. The true return value means only that it was scheduled, not
      // that any device was found.
      SchedulerHolder.Companion.executeAfter(2000L, () -> runDiscovery(this));
      return true;
   }

   @Override
   public boolean scanFor(@NotNull String target) {
      Intrinsics.checkNotNullParameter(target, "target");
      boolean result;
      // For demo driver ids this returns true and, through scanAll(), schedules a discovery pass.
      // Other targets return false and schedule nothing.
      if (this.isDeviceKnown(target)) {
         result = this.scanAll();
      } else {
         result = false;
      }

      return result;
   }

   // True when the target is the id of one of the demo drivers
   @Override
   public boolean isDeviceKnown(@NotNull String target) {
      Intrinsics.checkNotNullParameter(target, "target");
      // Each comparison is negated and the results are joined with &&, so a match on any one of
      // the eight targets makes the condition false. The ternary then yields true. For example,
      // the thermometer target fails the third test and returns true, while an unrelated string
      // passes all eight and returns false.
      return !Intrinsics.areEqual(target, DriverInfo.ASCOM_UMS_DEMO_GENERIC.getTarget()) && !Intrinsics.areEqual(target, DriverInfo.ASCOM_UMS_DEMO_GENERIC_WF.getTarget()) && !Intrinsics.areEqual(target, DriverInfo.ASCOM_UMS_DEMO_THERM.getTarget()) && !Intrinsics.areEqual(target, DriverInfo.ASCOM_UMS_DEMO_PO.getTarget()) && !Intrinsics.areEqual(target, DriverInfo.ASCOM_UMS_DEMO_PRESSURE.getTarget()) && !Intrinsics.areEqual(target, DriverInfo.ASCOM_UMS_DEMO_SPIROMETER.getTarget()) && !Intrinsics.areEqual(target, DriverInfo.ASCOM_UMS_DEMO_GLUCOMETER.getTarget()) && !Intrinsics.areEqual(target, DriverInfo.ASCOM_UMS_DEMO_SCALE.getTarget()) ? false : true;
   }

   @Override
   @NotNull
   public DiscoveryListener getScanSession() {
      return this.discovery;
   }

   @NotNull
   public final PreferenceStore getPreferences() {
      return this.preferences;
   }

   public DemoDiscovery(@NotNull Context ctx, @NotNull DiscoveryListener discovery) {
      super();
      Intrinsics.checkNotNullParameter(ctx, "ctx");
      Intrinsics.checkNotNullParameter(discovery, "discovery");
      this.discovery = discovery;
      // A single PreferenceStore is built from the context and kept for the scanner's lifetime.
      // runDiscovery reads CachingType from it.
      this.preferences = new PreferenceStore(ctx);
   }
}
