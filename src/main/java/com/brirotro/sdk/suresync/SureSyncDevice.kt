/*
 * Drives one glucose meter over Bluetooth LE and turns its events into the inherited Device
 * notifications. connect() bonds the remote device, creates a SureSyncManager on first use and
 * queues a connection, while the callbacks object answers the manager's events. The inherited
 * connecting flag blocks overlapping connect() calls until the link comes up or the attempt ends.
 * start() asks the manager for the last record, and each received reading is checked against the
 * last saved timestamp in SureSyncSettings before being scaled and passed to update(). The manager
 * exists only after the first connect(), so disconnect() and start() must come after it.
 */
package com.brirotro.sdk.suresync

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import com.dorsaza.app.digistatgateway.wearable.core.device.Device
import com.dorsaza.app.digistatgateway.wearable.impl.gima.suresync.SureSyncManager
import com.brirotro.sdk.core3.SchedulerHolder
import no.nordicsemi.android.ble.common.profile.glucose.GlucoseMeasurementCallback
import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.parameter.GlycemiaParameter
import no.nordicsemi.android.support.v18.scanner.ScanResult
import java.lang.ref.WeakReference
import java.util.Calendar

class SureSyncDevice(ctx: Context, result: ScanResult) : Device(result.device.address, result.rssi) {
  companion object {
    val tag: String get() = TAG
    private val TAG = SureSyncDevice::class.java.simpleName
  }

  private val settings = SureSyncSettings(ctx)
  /**
   * Holds only the application context weakly; if it has been collected, connect() clears the flag
   * and does nothing else.
   */
  val contextRef = WeakReference<Context>(ctx.applicationContext)
  lateinit var manager: SureSyncManager

  override fun connect() {
    // A second connect() during a pending one returns early; connecting is cleared in
    // onDeviceConnected or when the attempt cannot start or fails.
    if (isConnected() || connecting) {
      return
    }
    connecting = true
    notifyOnDeviceConnecting()
    contextRef.get()?.run {
      val bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
      // The adapter builds the BluetoothDevice from the stored mac, so connecting does not need
      // the ScanResult again.
      val device = bluetoothManager.adapter.getRemoteDevice(mac)
      device.createBond()

      // the manager is created only once and keeps the same callbacks
      if (!this@SureSyncDevice::manager.isInitialized) {
        manager = SureSyncManager(this).apply {
          this.setGattCallbacks(callbacks)
        }
      }

      // The connection is retried up to 3 times, 100 ms apart; only when every try fails does the
      // fail handler clear connecting, so a later connect() can start afresh.
      manager.connect(device).retry(3, 100).fail { _, _ -> connecting = false }.enqueue()
    } ?: run { connecting = false }
  }

  override fun disconnect() {
    // The field is never reset after close(), so the next connect() reuses this same manager and
    // its callbacks.
    manager.disconnect().enqueue()
    manager.close()
    notifyOnDeviceDisconnected()
  }

  override fun start() {

    // request the last record after a short delay
    SchedulerHolder.executeAfter(2000) {
      manager.requestLastRecord()
    }
  }

  override fun stop() {

  }

  /**
   * Manager events feed Device notifications here: connected is reported from onDeviceReady, and
   * disconnected from a disconnect or a link loss.
   */
  private val callbacks = object : SureSyncCallback() {

    override fun onDeviceConnecting(device: BluetoothDevice) {
      Logs.info(tag, "SureSyncDevice::onDeviceConnecting")
    }

    override fun onDeviceConnected(device: BluetoothDevice) {
      Logs.info(tag, "SureSyncDevice::onDeviceConnected")
      // Only clears the pending flag; listeners hear of the connection later, in onDeviceReady.
      connecting = false
    }

    override fun onDeviceDisconnecting(device: BluetoothDevice) {
      Logs.info(tag, "SureSyncDevice::onDeviceDisconnecting")
    }

    override fun onDeviceDisconnected(device: BluetoothDevice) {
      Logs.warn(tag, "SureSyncDevice::onDeviceDisconnected")
      notifyOnDeviceDisconnected()
    }

    override fun onDeviceReady(device: BluetoothDevice) {
      Logs.info(tag, "SureSyncDevice::onDeviceReady")
      notifyOnDeviceConnected()
    }

    override fun onDeviceNotSupported(device: BluetoothDevice) {
      Logs.error(tag, "SureSyncDevice::onDeviceNotSupported")
    }

    override fun onBondingRequired(device: BluetoothDevice) {
      Logs.info(tag, "SureSyncDevice::onBondingRequired")
    }

    override fun onBonded(device: BluetoothDevice) {
      Logs.info(tag, "SureSyncDevice::onBonded")
    }

    override fun onBondingFailed(device: BluetoothDevice) {
      Logs.error(tag, "SureSyncDevice::onBondingFailed")
    }

    override fun onServicesDiscovered(device: BluetoothDevice, optionalServicesFound: Boolean) {
      Logs.info(tag, "SureSyncDevice::onServicesDiscovered")
    }

    override fun onLinkLossOccurred(device: BluetoothDevice) {
      Logs.warn(tag, "SureSyncDevice::onLinkLossOccurred")
      notifyOnDeviceDisconnected()
    }

    override fun onError(device: BluetoothDevice, message: String, errorCode: Int) {
      Logs.error(tag, "SureSyncDevice::onError $errorCode $message")
    }

    override fun requestDisconnect() {
      // Lets the manager end the session through the same path as an outside disconnect(),
      // including notifyOnDeviceDisconnected.
      disconnect()
    }

    override fun onGlucoseMeasurementReceived(device: BluetoothDevice,
                                              sequenceNumber: Int,
                                              time: Calendar,
                                              concentration: Float,
                                              unit: Int,
                                              type: Int,
                                              sampleLocation: Int,
                                              status: GlucoseMeasurementCallback.GlucoseStatus?,
                                              contextInformationFollows: Boolean) {
      Logs.info(tag, "SureSyncDevice::onGlucoseMeasurementReceived")

      val timestamp = time.timeInMillis
      // Only the last stored timestamp is compared, so a reading that repeats it reports error
      // 400, while any older but different reading is accepted as new.
      if (timestamp == settings.lastUpdate) {
        //old measurement already saved
        notifyOnDeviceMeasureError(400, "Old data")
      } else {
        // The timestamp is saved before the value check, so a reading that scales to zero or less
        // is also not delivered again.
        settings.lastUpdate = timestamp
        // The float is scaled and then cut toward zero, e.g. 0.001 becomes 100; anything under
        // 0.00001 becomes 0 and is dropped below.
        val value = (concentration * 100_000).toInt()
        if (value > 0) { //avoid impossibility value
          update(GlycemiaParameter(value, info.name))
        }
      }
    }

    override fun onNoDataReceived() {
      notifyOnDeviceMeasureError(404, "No data")
    }

  }

}
