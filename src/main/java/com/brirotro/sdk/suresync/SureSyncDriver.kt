/*
 * Keeps the link between one meter and the app and clears the meter's memory when a new meter is
 * linked. Linking a different serial stores it, sets a pending cleanup, resets lastUpdate and
 * connects. On the next connection, deleteAllRecords runs once and the device list is cleared.
 * Unlinking resets all three saved settings.
 */
package com.brirotro.sdk.suresync

import android.content.Context
import com.dorsaza.app.digistatgateway.wearable.core.device.Device
import com.dorsaza.app.digistatgateway.wearable.core.device.IDeviceListener
import com.dorsaza.app.digistatgateway.wearable.core.driver.Driver
import com.dorsaza.app.digistatgateway.wearable.core.driver.DriverInfo
import com.brirotro.sdk.log.Logs

class SureSyncDriver(ctx: Context, private val listener: IDeviceListener) : Driver(ctx) {
  companion object {
    val tag: String get() = TAG
    private val TAG = SureSyncDriver::class.java.simpleName
  }

  override var driverInfo: DriverInfo = DriverInfo.SURESYNC

  private val settings = SureSyncSettings(ctx)

  override fun onDeviceConnected(device: Device) {
    super.onDeviceConnected(device)
    if (settings.isCleanupPending) {
      Logs.info(TAG, "SureSyncDriver:: new linked device: cleanup")
      (device as SureSyncDevice).manager.deleteAllRecords()
      settings.isCleanupPending = false
      clearDevices()
    }
  }

  override fun onDeviceLink(dev: Device) {
    super.onDeviceLink(dev)
    val linked = settings.linkedSerial

    //if equals to the same device do nothing
    if (linked.isBlank() || linked != dev.serial) {
      Logs.info(TAG, "SureSyncDriver.onDeviceLink:: cleanup requested")
      settings.linkedSerial = dev.serial
      settings.isCleanupPending = true
      // Resetting lastUpdate lets the first reading from the new meter pass the duplicate check,
      // even if its timestamp equals the old one.
      settings.lastUpdate = 0
      dev.connect()
    }
  }

  override fun onDeviceUnlink(dev: Device) {
    super.onDeviceUnlink(dev)
    settings.linkedSerial = ""
    settings.isCleanupPending = false
    settings.lastUpdate = 0

  }

  override val deviceListener: IDeviceListener get() = listener

  override fun configure(info: DriverInfo) {
    driverInfo = info
  }

}
