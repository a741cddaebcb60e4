package com.dorsaza.app.digistatgateway.wearable.core.device

import com.dorsaza.app.digistatgateway.common.ObserverSet
import com.dorsaza.app.digistatgateway.wearable.core.driver.DriverInfo
import com.dorsaza.app.digistatgateway.wearable.core.measure.Measure
import com.dorsaza.app.digistatgateway.wearable.core.parameter.ParamName
import com.dorsaza.app.digistatgateway.wearable.core.parameter.Parameter
import com.dorsaza.app.digistatgateway.wearable.core.parameter.Waveform
import com.brirotro.sdk.device8.DeviceMeasureListener
import com.brirotro.sdk.device8.DeviceStatusUpdateListener
import com.brirotro.sdk.device8.WaveformListener
import com.brirotro.sdk.util5.TimeUtils2
import java.util.concurrent.ConcurrentHashMap

/**
 * A device found by a driver: its state, its last parameters and its listeners. Events go to the
 * listeners that subscribed (drivers, managers) through a StateAwareDeviceObserver, which also
 * keeps status up to date; measure, status and waveform observers are notified directly.
 */
abstract class Device(mac: String, rssi: Int) {

    /** Order matters: a status at or after CONNECTED means the device is connected. */
    enum class Status { UNKNOWN, FOUND, DISCONNECTED, CONNECTED, PREPARING, SAMPLING }

    open var mac: String = mac

    var rssi: Int = rssi

    open var serial: String = mac

    var info: DriverInfo = DriverInfo.UNKNOWN

    var status: Status = Status.FOUND

    /** Battery level in percent, -1 while unknown. */
    var battery: Int = -1

    var isCharging: Boolean = false

    var lastUpdate: Long = 0L

    val params: MutableMap<ParamName, Parameter> = ConcurrentHashMap()

    var measureCategory: DriverInfo.MeasureCategory = DriverInfo.MeasureCategory.UNKNOWN

    var limitedAvailability: Boolean = false

    open var linked: Boolean = false

    open val version: String = ""

    /** How long a linked device may take to connect before its driver reports a timeout; 0 = none. */
    open var maxConnectionTime: Long = 60_000L

    @set:JvmName("setConnecting")
    internal var connecting: Boolean = false

    private val dispatcher = StateAwareDeviceObserver()

    private val measureObservers = ObserverSet<DeviceMeasureListener>()

    private val statusObservers = ObserverSet<DeviceStatusUpdateListener>()

    val waveformObservers = ObserverSet<WaveformListener>()

    abstract fun connect()

    abstract fun disconnect()

    abstract fun start()

    abstract fun stop()

    /** Sends what the device still buffers; nothing by default. */
    open fun flush() {}

    open fun reset() {}

    open fun isConnected(): Boolean = status >= Status.CONNECTED

    val isConnecting: Boolean
        get() = connecting

    val isStarted: Boolean
        get() = status >= Status.PREPARING

    val isSampling: Boolean
        get() = status == Status.SAMPLING

    /** True while the last parameter came within the connection timeout. */
    val isReceivingData: Boolean
        get() = lastUpdate > 0L && TimeUtils2.getNowMillis() - lastUpdate < maxConnectionTime

    fun getMeasureObservers(): ObserverSet<DeviceMeasureListener> = measureObservers

    fun getStatusObservers(): ObserverSet<DeviceStatusUpdateListener> = statusObservers

    fun subscribe(listener: IDeviceListener) {
        dispatcher.register(listener)
    }

    fun unsubscribe(listener: IDeviceListener) {
        dispatcher.unregister(listener)
    }

    /** Runs a measurement: the measure follows this device's measure events, then the device starts. */
    fun measure(measure: Measure) {
        measureObservers.attach(measure)
        start()
    }

    /** Stores a new parameter value and tells the listeners. */
    fun update(parameter: Parameter) = update(listOf(parameter))

    fun update(parameters: Collection<Parameter>) {
        if (parameters.isEmpty()) return
        for (parameter in parameters) {
            if (parameter is Waveform) {
                for (listener in waveformObservers.getObservers()) listener.onWaveformUpdate(this, parameter)
            }
            params[parameter.name] = parameter
        }
        lastUpdate = TimeUtils2.getNowMillis()
        notifyOnDeviceMeasure()
    }

    fun notifyOnDeviceConnecting() = dispatcher.notifyConnecting(this)

    fun notifyOnDeviceConnected() = dispatcher.notifyConnected(this)

    fun notifyOnDeviceDisconnected() = dispatcher.notifyDisconnected(this)

    fun notifyOnDeviceConnectionError(code: Int, msg: String) = dispatcher.notifyConnectionError(this, code, msg)

    fun notifyOnDevicePairingStatus() = dispatcher.notifyPairingStatus(this)

    fun notifyOnDeviceStatusUpdate() = dispatcher.notifyStatusUpdate(this)

    fun notifyOnDeviceMeasureStarted() = dispatcher.notifyMeasureStarted(this)

    fun notifyOnDeviceMeasureStopped() = dispatcher.notifyMeasureStopped(this)

    fun notifyOnDeviceMeasure() = dispatcher.notifyMeasure(this)

    fun notifyOnDeviceMeasureError(code: Int, msg: String) = dispatcher.notifyMeasureError(this, code, msg)

    fun notifyOnDeviceOfflineData(data: Collection<Parameter>) = dispatcher.notifyOfflineData(this, data)

    /** A device is known by its serial, so one reported again, or its configured entry, is the same device. */
    override fun equals(other: Any?): Boolean = other is Device && other.serial == serial

    override fun hashCode(): Int = serial.hashCode()
}
