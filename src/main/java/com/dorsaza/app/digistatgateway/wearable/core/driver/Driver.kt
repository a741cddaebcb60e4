/*
 * Keeps a registry of wearable devices keyed by serial and drives their connections, with a
 * subclass supplying the driver info and an extra device listener. addDevice subscribes both this
 * driver and that listener to each device and connects it at once when its mode is ONLINE and it
 * is linked. Connecting arms a single shared timeout task, which is cancelled when a measurement
 * starts or any device disconnects; if it fires while the device is still linked,
 * onConnectionTimeout runs. Registry access also locks on the map, so snapshots, iteration and
 * lookups see one consistent set.
 */
package com.dorsaza.app.digistatgateway.wearable.core.driver

import android.content.Context
import com.brirotro.sdk.core3.DelayedTask
import com.dorsaza.app.digistatgateway.wearable.core.device.Device
import com.dorsaza.app.digistatgateway.wearable.core.device.IDeviceListener
import com.dorsaza.app.digistatgateway.wearable.core.parameter.Parameter
import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.dataset.DeviceLinkObserver
import com.brirotro.sdk.bluetooth.BluetoothListener
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

/**
 * Most device, Bluetooth and link callbacks here only log or do nothing, so subclasses override
 * the ones they need.
 */
abstract class Driver(ctx: Context) : IDeviceListener, BluetoothListener, DeviceLinkObserver {
    abstract val driverInfo: DriverInfo
    /**
     * Held weakly so the driver does not keep the Context from being collected; setContext swaps
     * in a new reference.
     */
    var contextRef: WeakReference<Context> = WeakReference(ctx)

    open fun configure(info: DriverInfo) {}

    open fun setContext(ctx: Context) {
        contextRef = WeakReference(ctx)
    }

    abstract val deviceListener: IDeviceListener

    /**
     * Keyed by Device.serial, so adding a second device with the same serial replaces the first.
     */
    val devices = ConcurrentHashMap<String, Device>()
    /**
     * One timer shared by every device: scheduling a timeout for device B cancels a pending one
     * for device A.
     */
    var pendingCall: DelayedTask? = null

    open fun teardown() {
        Logs.debug(tag, "Driver.teardown ${driverInfo.name}")
        // Iterating a copy means devices removed from the map while they disconnect do not disturb
        // the loop.
        val current = synchronized(devices) { Collections.list(devices.elements()) }
        try {
            for (dev in current) {
                try {
                    dev.disconnect()
                } catch (e: Exception) {
                    Logs.error(tag, e, "Driver.teardown.disconnect:: err ${driverInfo.name}")
                }
                // Sent even when disconnect threw, so listeners always hear about the device going
                // away.
                dev.notifyOnDeviceDisconnected()
            }
        } catch (e: Exception) {
            Logs.error(tag, e, "Driver.teardown ::error ${driverInfo.name}")
        }
        // Runs after every error path, so the registry is always empty once teardown returns.
        clearDevices()
    }

    fun armTimer(dev: Device) {
        scheduleTimeout(dev)
    }

    override fun onBluetoothDown() {}

    override fun onBluetoothReady() {}

    override fun onDeviceConnected(device: Device) {
        Logs.debug(
            tag,
            "Driver.onDeviceConnected :: ${device.info.vendor} ${device.info.name} [${device.serial}]"
        )
        // Only ONLINE devices are started and timed on connect; devices in other modes are only
        // logged.
        if (device.info.mode == DriverInfo.Mode.ONLINE) {
            Logs.debug(tag, "Driver.onDeviceConnected.starting :: ${device.info.name}")
            device.start()
            scheduleTimeout(device)
        }
    }

    override fun onDeviceConnecting(device: Device) {
        Logs.debug(
            tag,
            "Driver.onDeviceConnecting :: ${device.info.vendor} ${device.info.name} [${device.serial}]"
        )
        scheduleTimeout(device)
    }

    override fun onDeviceConnectionError(device: Device, errorCode: Int, msg: String) {
        Logs.warn(
            tag,
            "Driver.onDeviceConnectionError :: ($msg): ${device.info.vendor} ${device.info.name} " +
                "[${device.serial}]"
        )
    }

    override fun onDeviceDisconnected(device: Device) {
        // Cancels the shared timer whichever device disconnected, which can also drop a timeout
        // armed for another device.
        pendingCall?.cancel()
        Logs.debug(
            tag,
            "Driver.onDeviceDisconnected :: ${device.info.vendor} ${device.info.name} [${device.serial}]"
        )
        device.status = Device.Status.DISCONNECTED
        // ONLINE devices stay registered after disconnecting, while devices in any other mode are
        // dropped from the map.
        if (device.info.mode != DriverInfo.Mode.ONLINE) {
            synchronized(devices) {
                devices.remove(device.serial)
            }
        }
    }

    override fun onDeviceLink(dev: Device) {
        Logs.debug(tag, "Driver.onDeviceLink:: ${dev.info.vendor} ${dev.info.name} linked")
    }

    override fun onDeviceMeasure(device: Device) {}

    override fun onDeviceMeasureError(device: Device, errorCode: Int, msg: String) {
        Logs.warn(
            tag,
            "Driver.onDeviceMeasureError :: ($msg): ${device.info.vendor} ${device.info.name} [${device.serial}]"
        )
    }

    override fun onDeviceMeasureStarted(device: Device) {
        Logs.debug(tag, "Driver.onDeviceMeasureStarted :: ${device.info.vendor} ${device.info.name} [${device.serial}]")
        // A started measurement cancels the shared connection timer, so no timeout is reported
        // afterwards.
        pendingCall?.cancel()
    }

    override fun onDeviceMeasureStopped(device: Device) {
        Logs.debug(tag, "Driver.onDeviceMeasureStopped :: ${device.info.vendor} ${device.info.name} [${device.serial}]")
    }

    override fun onDeviceOfflineDataReceived(device: Device, offlineData: Collection<Parameter>) {}

    override fun onDevicePairingStatus(device: Device) {}

    override fun onDeviceStatusUpdate(device: Device) {
        Logs.debug(
            tag,
            "Driver.onDeviceStatusUpdate :: ${device.info.vendor} ${device.info.name} [${device.serial}]"
        )
    }

    override fun onDeviceUnlink(dev: Device) {
        Logs.debug(tag, "Driver.onDeviceUnlink:: ${dev.info.vendor} ${dev.info.name} unlinked")
    }

    fun addDevice(dev: Device) {
        synchronized(devices) { devices[dev.serial] = dev }
        // Subscribes only after the device is in the map, so callbacks caused by connecting can
        // find it by serial.
        dev.subscribe(this)
        dev.subscribe(deviceListener)
        if (dev.info.mode == DriverInfo.Mode.ONLINE) {
            connectDevice(dev)
        }
    }

    open fun clearDevices() {
        synchronized(devices) { devices.clear() }
    }

    fun connectDevice(device: Device) {
        // Unlinked devices are neither connected nor timed.
        if (device.linked) {
            device.connect()
            armTimer(device)
        }
    }

    fun containsDevice(id: String): Boolean {
        synchronized(devices) {
            return devices.containsKey(id)
        }
    }

    // Replaces the single pending timer; when it fires and the device is still linked, a connection timeout is reported.
    fun scheduleTimeout(dev: Device) {
        // A zero or negative maxConnectionTime turns the timeout off and also leaves any timer
        // already pending untouched.
        val timeout = dev.maxConnectionTime
        if (dev.linked &&
            dev.info.mode == DriverInfo.Mode.ONLINE &&
            timeout > 0L
        ) {
            pendingCall?.cancel()
            val driverRef = this
            pendingCall = DelayedTask(timeout) {
                // Linked is checked again when the timer fires, because the device may have been
                // unlinked while it waited.
                if (dev.linked) {
                    driverRef.onConnectionTimeout(dev)
                }
            }.also { it() }
        }
    }

    fun forEachDevice(callback: (String, Device) -> Unit) {
        synchronized(devices) {
            // The callback runs while the lock is held, and each exception is logged per entry so
            // one failing device does not stop the rest.
            for ((key, value) in devices) {
                try {
                    callback.invoke(key, value)
                } catch (e: Exception) {
                    Logs.error(tag, e, "::forEach $key")
                }
            }
        }
    }

    fun getDeviceCount(): Int {
        synchronized(devices) { return devices.size }
    }

    fun invokeIfPresent(id: String, callback: (String, Device) -> Unit): Boolean {
        // The callback runs outside the lock, and the result is true whenever the device was
        // found, even if the callback threw.
        val dev = synchronized(devices) { devices[id] }
        if (dev != null) {
            try {
                callback.invoke(id, dev)
            } catch (e: Exception) {
                Logs.error(tag, e, "::on $id err")
            }
            return true
        }
        return false
    }

    open fun onConnectionTimeout(device: Device) {}

    fun invokeOnFirst(callback: (String, Device) -> Unit): Boolean {
        synchronized(devices) {
            // The first device is whatever the map yields first, not the oldest one. Unlike
            // invokeIfPresent, a callback that throws makes this return false.
            val dev: Device? = devices.values.firstOrNull()
            if (dev != null) {
                try {
                    callback.invoke(dev.serial, dev)
                    return true
                } catch (e: Exception) {
                    Logs.error(tag, e, "::onFirst ${dev.serial}")
                }
            }
            return false
        }
    }

    fun removeDevice(id: String) {
        // The device leaves the map even if disconnect throws; its status is only set when
        // disconnect succeeds.
        val dev = synchronized(devices) { devices.remove(id) }
        if (dev != null) {
            try {
                dev.disconnect()
                dev.status = Device.Status.DISCONNECTED
            } catch (e: Exception) {
                // ignore
            }
        }
    }

    companion object {
        /**
         * A single mutable tag shared by this class and all subclasses, so changing it alters
         * every driver's log tag.
         */
        var tag: String = Driver::class.java.simpleName
    }
}
