/*
 * Reacts to device callbacks by resetting Bluetooth through the dispatcher when a connection times
 * out. Every other callback is a no-op. The resets are rate-limited by the lastTimeoutMillis
 * field, which persists between calls on this listener instance. Each call reads it and may
 * overwrite it.
 */
package com.brirotro.sdk.bluetooth

import com.dorsaza.app.digistatgateway.wearable.core.device.Device
import com.dorsaza.app.digistatgateway.wearable.core.device.IDeviceListener
import com.dorsaza.app.digistatgateway.wearable.core.parameter.Parameter
import com.brirotro.sdk.device8.DeviceErrorCode
import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.util5.TimeUtils2

internal class BluetoothDeviceListener(val bluetooth: BluetoothDispatcher) : IDeviceListener {
    companion object {
        val TAG: String = BluetoothDeviceListener::class.java.simpleName
    }

    override fun onDeviceConnecting(device: Device) {

    }

    override fun onDeviceConnected(device: Device) {

    }

    override fun onDeviceConnectionError(device: Device, errorCode: Int, msg: String) {
        // The raw error code is mapped to DeviceErrorCode; only TIMEOUT leads to any action.
        val error = DeviceErrorCode.fromCode(errorCode)
        when (error) {
            DeviceErrorCode.TIMEOUT -> {
                // Reset Bluetooth at most once every 30 seconds on connection timeouts
                val currentTime = TimeUtils2.getNowMillis()
                // The difference must be strictly greater than 30000 ms. With the last reset at
                // 100000, a timeout at 120000 is skipped silently, not even logged, while one at
                // 130001 resets again.
                if (currentTime - lastTimeoutMillis > 30 * 1000){
                    Logs.info(TAG, "${error.description} - $msg")
                    lastTimeoutMillis = currentTime
                    bluetooth.resetBluetooth()
                }
            }
            else -> {}
        }
    }

    /**
     * Timestamp of the last reset, starting at 0, so the first timeout resets whenever the current
     * time is above 30000.
     */
    var lastTimeoutMillis = 0L

    override fun onDeviceDisconnected(device: Device) {

    }

    override fun onDeviceMeasure(device: Device) {
    }

    override fun onDeviceMeasureError(device: Device, code: Int, msg: String) {
    }

    override fun onDeviceMeasureStarted(device: Device) {
    }

    override fun onDeviceMeasureStopped(device: Device) {
    }

    override fun onDeviceOfflineDataReceived(device: Device, offlineData: Collection<Parameter>) {
    }

    override fun onDeviceStatusUpdate(device: Device) {
    }

    override fun onDevicePairingStatus(device: Device) {
    }
}
