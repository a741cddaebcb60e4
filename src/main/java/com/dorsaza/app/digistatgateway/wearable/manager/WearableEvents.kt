/*
 * Gathers the callbacks of three listener interfaces into one open base class whose methods do
 * nothing, so a single object can be passed wherever any of them is expected and answer all three
 * kinds of event.
 */
package com.dorsaza.app.digistatgateway.wearable.manager

import com.brirotro.sdk.dataset.DeviceLinkObserver
import com.brirotro.sdk.scanner.DiscoveryListener
import com.dorsaza.app.digistatgateway.wearable.core.device.Device
import com.dorsaza.app.digistatgateway.wearable.core.device.IDeviceListener
import com.dorsaza.app.digistatgateway.wearable.core.discovery.IScanner
import com.dorsaza.app.digistatgateway.wearable.core.driver.Driver
import com.dorsaza.app.digistatgateway.wearable.core.parameter.Parameter

/**
 * Every wearable event with an empty default, so a listener overrides only what it needs: device
 * events, link changes and the discovery of devices by the scanners.
 */
open class WearableEvents : IDeviceListener, DeviceLinkObserver, DiscoveryListener {
    override fun onDeviceFound(driver: Driver, device: Device) {}
    override fun onDeviceLink(device: Device) {}
    override fun onDeviceUnlink(device: Device) {}
    override fun onDeviceConnecting(device: Device) {}
    override fun onDeviceConnected(device: Device) {}
    override fun onDevicePairingStatus(device: Device) {}
    override fun onDeviceDisconnected(device: Device) {}
    /**
     * The error code and message come straight from the reporting side; the empty default drops
     * both.
     */
    override fun onDeviceConnectionError(device: Device, errorCode: Int, msg: String) {}
    override fun onDeviceStatusUpdate(device: Device) {}
    override fun onDeviceMeasureStarted(device: Device) {}
    override fun onDeviceMeasure(device: Device) {}
    override fun onDeviceMeasureStopped(device: Device) {}
    override fun onDeviceMeasureError(device: Device, errorCode: Int, msg: String) {}
    /**
     * A subclass that keeps readings must override this as well as onDeviceMeasure, since the
     * empty default drops the whole collection.
     */
    override fun onDeviceOfflineDataReceived(device: Device, parameters: Collection<Parameter>) {}
    /**
     * The discovery callbacks carry the scanner, so one listener shared by several scanners can
     * tell which one reported.
     */
    override fun onDiscoveryStart(scanner: IScanner) {}
    override fun onDiscoveryStop(scanner: IScanner) {}
    override fun onDiscoveryError(scanner: IScanner, errorCode: Int, message: String) {}
}
