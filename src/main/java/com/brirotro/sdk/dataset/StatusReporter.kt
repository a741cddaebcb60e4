/*
 * Sends a status message over the current writer whenever device, link or phone battery state
 * changes. onConnected sets the writer and onDisconnected clears it, so a status produced while no
 * writer is set is built and logged but not sent. Each message wraps SendStatus_RQ, built from the
 * registry's merged device list and the last DeviceState received in onState, and is serialized to
 * XML.
 */
package com.brirotro.sdk.dataset

import android.content.Context
import com.dorsaza.app.digistatgateway.communication.model.SendStatus_RQ
import com.dorsaza.app.digistatgateway.communication.model.WearableMessage
import com.dorsaza.app.digistatgateway.network.channel.IWriter
import com.dorsaza.app.digistatgateway.wearable.core.device.Device
import com.dorsaza.app.digistatgateway.wearable.core.driver.Driver
import com.dorsaza.app.digistatgateway.wearable.manager.WearableEvents
import com.brirotro.sdk.messages.DeviceAlertMessage
import com.brirotro.sdk.broadcast.DeviceState
import com.brirotro.sdk.broadcast.StateListener
import com.brirotro.sdk.channel.MessageCallback
import com.brirotro.sdk.channel.WriterListener
import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.message2.MessageBus
import java.lang.ref.WeakReference

class StatusReporter(ctx: Context, val devices: DeviceRegistry) : WearableEvents(), WriterListener,
    DeviceLinkObserver, StateListener {
    var writer: IWriter? = null

    /**
     * Holds the application context weakly, so this object does not keep it alive.
     */
    var contextRef: WeakReference<Context> = WeakReference(ctx.applicationContext)
    /**
     * Starts as a default DeviceState until onState stores a reported one; every status message
     * carries it.
     */
    var batteryData: DeviceState = DeviceState()

    override fun onConnected(chan: IWriter) {
        writer = chan
    }

    override fun onDeviceConnected(device: Device) {
        Logs.debug(TAG, "onDeviceConnected ${device.info.name} ${device.serial}")
        sendStatus()
    }

    override fun onDeviceConnecting(device: Device) {
        // do nothing
    }

    override fun onDeviceDisconnected(device: Device) {
        Logs.debug(TAG, "onDeviceDisconnected ${device.info.name} ${device.serial}")
        sendStatus()
    }

    override fun onDeviceFound(driver: Driver, device: Device) {
        // do nothing
    }

    override fun onDeviceLink(dev: Device) {
        Logs.info(TAG, "onDeviceLink ${dev.info.name} ${dev.serial}")
        sendStatus()
    }

    override fun onDeviceMeasure(device: Device) {
        // do nothing
    }

    override fun onDeviceStatusUpdate(device: Device) {
        Logs.debug(TAG, "onDeviceStatusUpdate ${device.info.name} ${device.serial}")
        sendStatus()
    }

    override fun onDeviceUnlink(dev: Device) {
        Logs.info(TAG, "onDeviceUnlink ${dev.info.name} ${dev.serial}")
        sendStatus()
        // Besides resending status, removes this device's alert message from MessageBus.
        MessageBus.remove(DeviceAlertMessage(dev))
    }

    override fun onDisconnected(chan: IWriter) {
        writer = null
    }

    override fun onState(batteryData: DeviceState) {
        Logs.info(
            TAG, "onBatteryUpdate ${batteryData.level}% - charging: ${batteryData.isCharging}"
        )
        // Stored before requestUpdate, so the status sent next already includes the new level and
        // charging flag.
        this.batteryData = batteryData
        requestUpdate()
    }

    fun requestUpdate() {
        Logs.debug(TAG, "update requested")
        sendStatus()
    }

    fun sendStatus() {
        val list = devices.devices
        val xml = WearableMessage(
            SendStatus_RQ(
                list, batteryData
            )
        ).toXML()
        Logs.info(TAG, xml)
        // With no writer the XML is only logged; each send gets a new StatusCallback that logs
        // failures and does not retry.
        writer?.send(xml, StatusCallback())
    }

    class StatusCallback : MessageCallback {
        override fun onMessageFailed() {
            Logs.warn(TAG, "status update failed")
        }

        override fun onMessageSent() {
            // do nothing
        }
    }

    companion object {
        var TAG = StatusReporter::class.java.simpleName
    }
}
