/*
 * Adapts the shared HealthMonitor driver to the Device model. It connects by MAC address through
 * the Bluetooth adapter, registers itself for all driver callbacks, and turns those callbacks into
 * Parameter updates and status notifications. start() launches a measurement for the current
 * measureCategory: after a 2-second delay when a battery level is already known, or later from
 * onBatteryReported through pendingStart. ECG samples are buffered in onData only while ECG is
 * supported and the signal quality has marked the measurement ready; flush() then emits them as
 * one WaveformParameter. stop() and resetMeasureState() clear the buffer and timing fields so that
 * every measurement starts empty.
 */
package com.brirotro.sdk.linktop

import android.bluetooth.BluetoothManager
import android.content.Context
import com.dorsaza.app.digistatgateway.wearable.core.device.Device
import com.dorsaza.app.digistatgateway.wearable.core.driver.DriverInfo
import com.dorsaza.app.digistatgateway.wearable.core.parameter.Parameter
import com.brirotro.sdk.device8.Selectable
import com.brirotro.sdk.core3.SchedulerHolder
import com.brirotro.sdk.listener.ConfigListener
import com.brirotro.sdk.listener.ErrorListener
import com.brirotro.sdk.listener.ModeListener
import com.brirotro.sdk.listener.RecordListener
import com.brirotro.sdk.listener.StateListener
import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.parameter.BodyTempParameter
import com.brirotro.sdk.parameter.BpDiastolicParameter
import com.brirotro.sdk.parameter.BpSystolicParameter
import com.brirotro.sdk.parameter.HrParameter
import com.brirotro.sdk.parameter.HrSpo2Parameter
import com.brirotro.sdk.parameter.HrvParameter
import com.brirotro.sdk.parameter.RriParameter
import com.brirotro.sdk.parameter.RrParameter
import com.brirotro.sdk.parameter.Spo2Parameter
import com.brirotro.sdk.parameter.WaveformParameter
import com.brirotro.sdk.profile.Profile
import com.brirotro.sdk.util5.TimeUtils2
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean
import no.nordicsemi.android.support.v18.scanner.ScanResult

class Hc03Device(ctx: Context, result: ScanResult) : Device(result.device.address, result.rssi),
    Selectable, ConfigListener, ErrorListener, RecordListener , StateListener,
    ModeListener {

    /**
     * If the application context has been collected, connect skips the Bluetooth call but still
     * schedules the connected notification.
     */
    val contextRef = WeakReference(ctx.applicationContext)

    val driver = com.brirotro.sdk.health.HealthMonitor.getInstance()

    override var maxConnectionTime: Long = 10000

    /**
     * This is evaluated once, at construction: version 2.1 gives false, 2.2 gives true, and 3.0
     * gives false because its minor number is not greater than 1.
     */
    private val ecgSupported = Profile.getInstance().getVersion().let { config ->
        config.getMajor() >= 2 && config.getMinor() > 1
    }

    /**
     * Backs the Selectable state. It is set by onStartSampling, cleared by onStopSampling, and
     * also cleared on every battery report.
     */
    private var measuring = false

    override fun isSelected(): Boolean = measuring

    override fun setSelected(selected: Boolean) {
        measuring = selected
    }

    /**
     * compareAndSet in onBatteryReported reads and clears this flag in one step, so a deferred
     * start fires at most once.
     */
    private var pendingStart = AtomicBoolean(false)

    /**
     * Passing null detaches this device from each driver callback. disconnect does this after the
     * link is closed.
     */
    fun registerListeners(register: Boolean) {
        driver.setConfigListener(if (register) this else null)
        driver.setErrorListener(if (register) this else null)
        driver.setRecordListener(if (register) this else null)
        driver.setStateListener(if (register) this else null)
        driver.setModeListener(if (register) this else null)
    }

    override fun onBatteryLevel(level: Int) {

    }

    /**
     * measureCategory is reset to UNKNOWN even when the driver is already connected. In that case
     * the method returns without sending any notification.
     */
    override fun connect() {
        measureCategory = DriverInfo.MeasureCategory.UNKNOWN
        if (driver.isConnected()) {
            return
        }
        registerListeners(true)
        notifyOnDeviceConnecting()
        contextRef.get()?.also { context ->
            val btm = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            val device = btm.adapter.getRemoteDevice(mac)
            device?.also {
                driver.connectDevice(it)
            }
        }
        // After 200 ms the battery level is read. A value of 0 is treated as no reading and keeps
        // the previous battery. The connected notification fires whether or not connectDevice
        // found the device.
        SchedulerHolder.executeAfter(200) {
            val bat = driver.getBatteryLevel()
            if (bat != 0) {
                battery = bat
            }
            notifyOnDeviceConnected()
        }
    }

    override fun disconnect() {
        // Stopping first lets an active measurement end on the driver before the link drops.
        stop()
        driver.disconnect()
        registerListeners(false)
        notifyOnDeviceDisconnected()
    }

    override fun onTemperature(temperature: Double) {
        update(BodyTempParameter(temperature.toFloat(), info.source))
        // A single temperature reading completes the measurement.
        notifyOnDeviceMeasureStopped()
    }

    override fun onMeasureStateChanged(state: Int) {
        // Only states 0 and 1 are acted on; any other value is ignored.
        when (state) {
            0 -> {
                notifyOnDeviceMeasureStopped()
            }
            1 -> {
                notifyOnDeviceMeasureStarted()
            }
        }
    }

    override fun onValuesUpdate(spO2: Int, pr: Int) {
        update(
            listOf<Parameter>(
                Spo2Parameter(spO2, info.source),
                HrSpo2Parameter(pr, info.source)
            )
        )
        notifyOnDeviceMeasureStopped()
    }

    override fun onEcgKeyValue(key: Int, value: Int) {
        // Key values are dropped until onSignalQuality has set ecgReady.
        if (!ecgReady) {
            Logs.verbose(TAG) { "HC03:: ECG measure good quality not reached, skip" }
            return
        }

        Logs.verbose(TAG) { "HC03:: ECG measure:: key: $key - value: $value" }

        // Only these four keys produce updates, and any other key is ignored.
        when (key) {
            65536 -> {
                update(HrParameter(value, info.source))
            }
            262145 -> {
                update(HrvParameter(value, info.source))
            }
            1048576 -> {
                update(RriParameter(value, info.source))
            }
            4194304 -> {
                update(RrParameter(value, info.source))
            }
        }
    }

    override fun onSignalQuality(quality: Int) {
        Logs.verbose(TAG) { "HC03:: ECG signal quality:: $quality" }
        // Quality 0 is the only value that sets ready. Nothing here clears it; only stop or
        // resetMeasureState do.
        if (quality == 0) {
            ecgReady = true
        }
    }

    override fun onBpError() {
        notifyOnDeviceMeasureError(500, "bp error")
    }

    override fun onFingerDetected(detected: Boolean) {
        Logs.verbose(TAG) { "HC03:: ECG finger detected:: $detected" }
        if (!detected) {
            // With the default batch size of 512, more than 5120 buffered samples counts as a
            // usable recording, so it is flushed and the measurement stopped. Fewer samples are
            // discarded, and readiness must be reached again.
            if (ecgSamples.size > ecgBatchSize * 10) {
                Logs.verbose(TAG) { "HC03:: ECG finger not detected, stopping measure" }
                flush()
                stop()
            } else {
                Logs.verbose(TAG) { "HC03:: ECG finger not detected, clear state" }
                resetMeasureState()
            }
        }

    }

    override fun flush() {
         if (ecgSupported) {
             // A waveform is sent only above 1024 samples. flush does not clear the buffer; stop
             // does that afterwards.
             if (ecgReady && ecgSamples.size > 1024) {
                 update(WaveformParameter(ecgSamples.toIntArray(), ecgStep, ecgBatchSize, firstDataTime, lastDataTime, info.source))
             }
             // This line logs even when nothing was sent. For example, first=1000 and last=31000
             // logs 30 seconds.
             Logs.verbose(TAG) { "HC03:: sent ${(lastDataTime - firstDataTime) / 1000} seconds" }
        }
    }

    override fun onData(data: Any) {
        // Timestamps record when data reached this method, not when the device sampled it.
        val time = TimeUtils2.getNowMillis()
        if (ecgSupported && ecgReady) {
            // lastSecond and samplesThisSecond exist only to log a per-second sample rate each
            // time the wall-clock second changes.
            val second = time / 1000
            if (lastSecond == 0L) {
                lastSecond = second
            } else {
                if (second != lastSecond) {
                    Logs.verbose(TAG) { "HC03:: ECG data: $samplesThisSecond per sec" }
                    samplesThisSecond = 0
                    lastSecond = second
                }
            }

            // The timing fields are updated before the type check, so payloads of other types
            // still move lastDataTime even though they add no samples.
            if (firstDataTime == 0L) {
                firstDataTime = time
            }
            lastDataTime = time

            when (data) {
                is IntArray -> {
                    samplesThisSecond += data.size
                    ecgSamples.addAll(data.asList())
                }

                is Int -> {
                    samplesThisSecond++
                    ecgSamples.add(data)
                }
            }
        }
    }

    override fun onReset() {

    }

    override fun onLeakError(errorCode: Int) {
        notifyOnDeviceMeasureError(errorCode, "leak error")
    }

    override fun onBatteryReported(battery: Int) {
        // A battery report also counts as confirmation of the connection when the device is not
        // yet marked connected.
        if (!isConnected()) {

            notifyOnDeviceConnected()
        }
        this.battery = battery
        setSelected(false)
        notifyOnDeviceStatusUpdate()

        // This uses the same category-to-mode numbers as start(), but without stopping a running
        // measurement and without the 2-second delay.
        if (pendingStart.compareAndSet(true, false)) {
            when (measureCategory) {
                DriverInfo.MeasureCategory.PRESSURE -> {
                    driver.startMeasure(1)
                }
                DriverInfo.MeasureCategory.TEMP -> {
                    driver.startMeasure(2)
                }
                DriverInfo.MeasureCategory.SPO2 -> {
                    driver.startMeasure(4)
                }
                DriverInfo.MeasureCategory.ECG -> {
                    driver.startMeasure(5)
                }
                else -> {}
            }
        }
    }

    override fun onBloodPressure(highValue: Int, lowValue: Int, heartRate: Int) {
        update(
            listOf<Parameter>(
               BpSystolicParameter(highValue, info.source),
                BpDiastolicParameter(lowValue, info.source),
                HrParameter(heartRate, info.source)
            )
        )
        notifyOnDeviceMeasureStopped()
    }

    override fun onStartSampling() {
        setSelected(true)
        notifyOnDeviceStatusUpdate()
    }

    override fun onStopSampling() {
        setSelected(false)
        notifyOnDeviceStatusUpdate()
    }

    override fun start() {
        // The buffer and readiness flag are cleared before anything else, so samples from an
        // earlier run never mix into this one.
        resetMeasureState()
        if (battery > 0) {
            if (driver.isMeasuring()) {
                driver.stopMeasure()
            }
            // measureCategory is read when the delayed block runs, not when start() is called, so
            // a change made within those 2 seconds takes effect.
            SchedulerHolder.executeAfter(2000) {
                Logs.info(TAG, "HC03:: measuring $measureCategory")
                when (measureCategory) {
                    DriverInfo.MeasureCategory.PRESSURE -> {
                        driver.startMeasure(1)
                    }
                    DriverInfo.MeasureCategory.TEMP -> {
                        driver.startMeasure(2)
                    }
                    DriverInfo.MeasureCategory.SPO2 -> {
                        driver.startMeasure(4)
                    }
                    DriverInfo.MeasureCategory.ECG -> {
                        driver.startMeasure(5)
                    }

                    else -> {}
                }
            }
        } else {
            // Measurement starts once the battery level has been reported
            pendingStart.set(true)
        }
    }

    private var ecgSamples: MutableList<Int> = ArrayList()
    /**
     * ecgBatchSize and ecgStep are passed to WaveformParameter and set the threshold used in
     * onFingerDetected. resetMeasureState restores them to 512 and 1.
     */
    private var ecgBatchSize = 512
    private var ecgStep: Int = 1

    private var samplesThisSecond = 0L
    private var lastSecond = 0L

    private var firstDataTime = 0L
    private var lastDataTime = 0L

    private var ecgReady = false

    private fun resetMeasureState() {
        ecgSamples.clear()
        firstDataTime = 0
        lastDataTime = 0
        samplesThisSecond = 0
        lastSecond = 0
        ecgBatchSize = 512
        ecgStep = 1
        ecgReady = false
    }

    override fun stop() {
        ecgReady = false
        // The driver stop and the notification happen only while sampling or preparing. Clearing
        // pendingStart always prevents a deferred start from firing after stop.
        if (status == Status.SAMPLING || status == Status.PREPARING){
            driver.stopMeasure()
            notifyOnDeviceMeasureStopped()
            Logs.info(TAG, "HC03:: $measureCategory terminated")
        }
        pendingStart.set(false)
        resetMeasureState()
    }

    companion object {
        val TAG: String = Hc03Device::class.java.simpleName
    }
}
