/*
 * Turns one VSM descriptor into a Device. connect builds a manager on the shared VsmDevice and
 * registers the connection listener; once the device is ready, a session writes the time and reads
 * the algorithm and device modes, and those callbacks start the data stream. After start adds the
 * stream listener, each batch is sorted by counter, marked offline (gap) or live, and checked per
 * stream against LRU caches for repeated counters before it becomes parameters or status changes.
 * Live heart rate and respiration stamp an activity window that gates live publishing, and
 * measurePending decides when gap tracking is switched on. disconnect stops the stream and
 * schedules finishUnpair.
 */
package com.brirotro.sdk.callback

import android.content.Context
import android.util.LruCache
import ch.sysatec.quasanix.vsm.core.VsmConnectionState
import ch.sysatec.quasanix.vsm.core.VsmDescriptor
import ch.sysatec.quasanix.vsm.core.VsmDevice
import ch.sysatec.quasanix.vsm.core.VsmDeviceListener
import com.quasanix.android.decoder.protocol.StreamParsedValue
import com.quasanix.android.decoder.stream.StreamNativeListener
import com.quasanix.decoder.types.ValueType
import com.quasanix.decoder.types.parameter.AlgoMode
import com.quasanix.decoder.types.parameter.BatteryInformation
import com.quasanix.decoder.types.parameter.DeviceMode
import com.dorsaza.app.digistatgateway.common.DelayedCall
import com.dorsaza.app.digistatgateway.wearable.core.device.Device
import com.dorsaza.app.digistatgateway.wearable.core.parameter.Parameter
import com.brirotro.sdk.callback.EntryCountComparator
import com.brirotro.sdk.device8.Activatable
import com.brirotro.sdk.device8.Selectable
import com.brirotro.sdk.core3.SchedulerHolder
import com.brirotro.sdk.message2.MessageBus
import com.brirotro.sdk.log.LogLevel.Level as LogLevel
import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.devicetext.DeviceTextMessage
import com.brirotro.sdk.parameter.BodyTempParameter
import com.brirotro.sdk.parameter.HrParameter
import com.brirotro.sdk.parameter.HrvParameter
import com.brirotro.sdk.parameter.IpiParameter
import com.brirotro.sdk.parameter.RrParameter
import com.brirotro.sdk.parameter.SkinTempParameter
import com.brirotro.sdk.parameter.Spo2Parameter
import com.brirotro.sdk.util5.TimeUtils2
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

class EverionDevice2(context: Context, private val descriptor: VsmDescriptor, algoId: Int) : Device(descriptor.address()!!, descriptor.rssi()), Activatable, Selectable, AlgoModeListener, BatteryListener, DeviceModeListener, FirmwareM4Listener {
    /**
     * Held weakly so this object does not keep the context alive; the first connect passes
     * whatever it still refers to into the manager.
     */
    private val contextRef = WeakReference(context)
    /**
     * Set by start and cleared by stop, so the stream listener is added at most once per start and
     * the measure-stopped notice fires only after a start.
     */
    private val started = AtomicBoolean(false)

    override var maxConnectionTime: Long = 20000
    /**
     * An algoId that findByValue does not know falls back to GREEN_ONLY_MODE; onAlgoMode writes
     * this mode when the device reports a different one.
     */
    private val algoMode: AlgoMode.DeviceModes = AlgoMode.DeviceModes.findByValue(algoId) ?: AlgoMode.DeviceModes.GREEN_ONLY_MODE

    private val activityWindow = ActivityWindow()
    /**
     * Last live (gap false) counter for each stream id; a later entry on that stream with a
     * greater counter is treated as live even if checkGap flags it.
     */
    private val lastGapCounters = hashMapOf<Int, Long>()

    /**
     * Built on the first connect and reused afterwards; calls on it before that throw
     * UninitializedPropertyAccessException.
     */
    lateinit var manager: EverionDevice

    /**
     * Backs isSelected; battery-state values and battery info set it from the charging flag.
     */
    private var charging = false
    /**
     * Backs isActive; set by device mode reads and by analytics events 1 and 2.
     */
    private var attached = false
    /**
     * Set when the device reaches CONNECTED_READY and cleared by startIfPending or
     * resetStreamState, so gaps are enabled at most once per session.
     */
    private var measurePending = false
    /**
     * Set by the first stream-type 4 (pulse interval) value of a session and cleared on
     * disconnect.
     */
    private var streaming = false
    /**
     * Set by the first stream-type 2 (signal) value of a session and cleared on disconnect.
     */
    private var sampleReady = false
    /**
     * Only the first ready session of this object schedules the mode reads; later sessions call
     * runDataStream directly.
     */
    private var startScheduled = false

    init {
        try {
            // Example: mac "AA:BB:CC:DD:EE:FF" gives serial "AABB-CCDD-EEFF"; fewer than six parts
            // throws an index error, which is logged and leaves serial unchanged.
            val components = mac.split(":")
            serial = "${components[0]}${components[1]}-${components[2]}${components[3]}-${components[4]}${components[5]}"
        } catch (ex: Exception) {
            Logs.error(TAG, ex,"cannot read serial")
        }
    }

    /**
     * connectionError records that a failure was already reported, so the disconnect callback that
     * follows does not notify twice; connectDelay holds the readiness check.
     */
    private val connectionListener = object : VsmDeviceListener {
        var connectionError = false
        var connectDelay: DelayedCall? = null

        override fun onVsmDeviceConnecting(vsmDevice: VsmDevice) {
            connectDelay?.cancel()
            limitedAvailability = false
            connectionError = false

            Logs.info(TAG, "connecting: ${vsmDevice.descriptor().name()} mode: ${vsmDevice.descriptor().advertisingMode()}")
        }

        override fun onVsmDeviceConnected(vsmDevice: VsmDevice, discoverCharacteristicError: Boolean) {
            Logs.info(TAG, "onVsmDeviceConnected: connected: ${vsmDevice.isConnected} state: ${vsmDevice.state()} mode: ${vsmDevice.descriptor().advertisingMode()}")
            // Connected but not yet ready: replace any earlier check with a DelayedCall of 10000
            // that runs checkReady; the also block invokes it as soon as it is created.
            if (!isStarted && vsmDevice.state() == VsmConnectionState.CONNECTED_NOT_READY) {
                connectDelay?.cancel()
                connectDelay = DelayedCall(10000) { checkReady(vsmDevice) }.also { it() }
            }

            // Ready: drop the check, start the session, report the connection, then mark a
            // measurement as pending for startIfPending.
            if (vsmDevice.state() == VsmConnectionState.CONNECTED_READY) {
                connectDelay?.cancel()
                connectDelay = null

                Logs.info(TAG, "onVsmDeviceConnected:: starting")
                limitedAvailability = false
                beginSession()
                notifyOnDeviceConnected()
                measurePending = true
            }
        }

        override fun onVsmDeviceConnectionError(vsmDevice: VsmDevice, vsmConnectionState: VsmConnectionState) {
            Logs.error(TAG, "${vsmDevice.descriptor().advertisingMode()} ${vsmDevice.descriptor().name()} connection error: $vsmConnectionState")
            // Set before stop so the disconnect callback that follows skips its own notification.
            connectionError = true

            stop()
            // In limited discovery mode the 408 timeout error is not raised, but the disconnect is
            // still reported.
            limitedAvailability = vsmDevice.descriptor().advertisingMode() == VsmDescriptor.AdvertisingMode.LimitedDiscoveryMode
            if (!limitedAvailability) {
                notifyOnDeviceConnectionError(408, "timeout")
            }
            notifyOnDeviceDisconnected()
        }

        override fun onVsmDeviceDisconnected(vsmDevice: VsmDevice, status: Int) {
            connectDelay?.cancel()

            Logs.warn(TAG, "onVsmDeviceDisconnected: ${vsmDevice.descriptor().name()}")
            stop()
            // Only notifies when no connection error or failed readiness check has already done
            // so.
            if (!connectionError) {
                limitedAvailability = vsmDevice.descriptor().advertisingMode() == VsmDescriptor.AdvertisingMode.LimitedDiscoveryMode
                notifyOnDeviceDisconnected()
            }

            // Always clears device text messages and resets the stream flags, including disabling
            // gaps, whatever the cause.
            MessageBus.removeById(DeviceTextMessage.typeId)
            resetStreamState()
        }

        override fun onVsmDeviceReady(vsmDevice: VsmDevice) {
            connectionError = false

            // Recomputed here so later error or disconnect handling starts from the current
            // advertising mode.
            limitedAvailability = vsmDevice.descriptor().advertisingMode() == VsmDescriptor.AdvertisingMode.LimitedDiscoveryMode
            Logs.info(TAG, "ready: ${vsmDevice.descriptor().name()} mode: ${vsmDevice.descriptor().advertisingMode()}")
        }

        // Runs when the delayed call fires; if the device is still not ready, it stops, marks an
        // error so the later disconnect callback stays quiet, disconnects and reports the
        // disconnection.
        private fun checkReady(vsmDevice: VsmDevice) {
            if (vsmDevice.state() != VsmConnectionState.CONNECTED_READY) {
                Logs.error(TAG, "onVsmDeviceConnected:: device not ready")
                stop()
                connectionError = true
                vsmDevice.disconnect()
                notifyOnDeviceDisconnected()
            }
        }
    }

    private val streamListener = object : StreamNativeListener {
        // Per stream id, the counters already handled, holding their gap flag: 256 entries for
        // streams 2 and 4, 16 for 7 and 9; other stream ids have no cache and are never checked
        // for repeats.
        var caches: Map<Int, LruCache<Long, Boolean>> = mapOf(
            2 to LruCache<Long, Boolean>(256),
            4 to LruCache(256),
            7 to LruCache(16),
            9 to LruCache(16))

        override fun onStreamValueReceived(data: List<Map<ValueType, StreamParsedValue>>) {
            if (!data.isNullOrEmpty()) {
                try {
                    val batch = mutableListOf<Parameter>()
                    // A one-element list so handleStatusValue can raise the flag that triggers one
                    // status notification for the whole batch.
                    val update = mutableListOf(false)

                    // Sorting by counter means lastGapCounters and the caches see each stream's
                    // counters in ascending order within a batch.
                    for (entries in data.sortedWith(EntryCountComparator())) {
                        // Entries with an empty map or a null count are skipped; a null streamId
                        // fails at the !! and the outer catch drops the rest of the batch.
                        val counter = entries.values.firstOrNull()?.count ?: continue
                        val streamId = entries.values.firstOrNull()?.streamId
                        var gap = manager.checkGap(counter)
                        // we had N at TX: A -> B, if B > N, we decided we can trust the RR, too (otherwise
                        // we had offline RR with counters < N so RR validity depends on the counter)
                        val lastCounter = lastGapCounters[streamId!!]
                        // Example: lastGapCounters[4] = 100 and counter 105 with a gap gives a
                        // live entry; counter 90 keeps the gap.
                        if (lastCounter != null && counter > lastCounter) {
                            gap = false
                        }
                        // Builds the message only when debug logging is on, and sends it only to
                        // loggers configured at debug or lower.
                        if (Logs.level <= LogLevel.D) {
                            val message = "EVERION_GAP_COUNTER: $counter OFFLINE($streamId): $gap"
                            for ((_, logger) in Logs.loggers) {
                                if (logger.config <= LogLevel.D) logger.logVerbose(TAG, message)
                            }
                        }

                        val cache = caches[streamId]
                        // LruCache.put returns the earlier value, so non-null means this counter
                        // was already handled for the stream; example: counter 42 on stream 2 a
                        // second time is skipped.
                        if (cache?.put(counter, gap) != null) {
                            Logs.debug(TAG, "EVERION_GAP_COUNTER invalid: $streamId - $counter")
                            continue
                        }

                        // Only live counters move the per-stream mark forward.
                        if (!gap) {
                            lastGapCounters[streamId] = counter
                        }

                        for ((key, value) in entries) {
                            // Empty value lists are skipped because the handlers read values[0]
                            // and values[1].
                            if (value.values.isEmpty()) continue

                            if (Logs.level <= LogLevel.D) {
                                val message = "${key.name}: ${value.values.joinToString()} :: ${value.count} :: OFFLINE: $gap at ${TimeUtils2.toIsoString(value.time.times(1000L))}"
                                for ((_, logger) in Logs.loggers) {
                                    if (logger.config <= LogLevel.D) logger.logVerbose(TAG, message)
                                }
                            }
                            // Type 2 signals go into the batch, type 4 pulse intervals are
                            // published at once, and types 7 and 9 change status only for live
                            // data.
                            when (key.streamType) {
                                2 -> { collectSignal(key, batch, value, gap); sampleReady = true }
                                4 -> { handlePulseInterval(key, value, gap); streaming = true }
                                7, 9 -> if (!gap) handleStatusValue(key, update, value)
                            }
                        }

                        // After each entry the manager gets the counter, then gaps are enabled if
                        // a measurement is pending and the device is detached or both stream types
                        // have arrived.
                        manager.processGapEvent(streamId, counter)
                        startIfPending { !isActive() || (streaming && sampleReady) }
                    }

                    if (batch.isNotEmpty()) {
                        // When both heart rate and respiration were stamped within the window,
                        // everything is published; otherwise only offline values are, and the live
                        // ones are logged as skipped.
                        if (activityWindow.isRecent()) {
                            update(batch)
                        } else {
                            update(batch.filter { it.isDirty })
                            Logs.info(TAG, "skipping data: ${batch.filter{ !it.isDirty}.joinToString { it.describe()} }")
                        }
                    }
                    if (update[0]) notifyOnDeviceStatusUpdate()
                } catch (ex: Exception) {
                    Logs.error(TAG, ex,"onStreamValueReceived:: failed")
                }
            }
        }

        private fun Parameter.describe() = "::${name} ${value}"

        override fun onErrorReceived(counter: Int) {
            Logs.error(TAG, "onErrorReceived: counter $counter") }
    }


    override fun connect() {
        // Returns early when already connected; otherwise points the shared VsmDevice at this
        // descriptor on every attempt.
        if (isConnected()) return

        val device = VsmDevice.sharedInstance()
        device.setDescriptor(descriptor)

        if (!::manager.isInitialized) {
            // The manager is built once, on the shared VsmDevice.
            manager = EverionDevice(contextRef.get(), device, 10000)
        }
        // Added on every connect: finishUnpair removes it.
        manager.addDeviceListener(connectionListener)

        // The connecting notice follows manager.start, so listeners hear of it after the attempt
        // has begun.
        manager.start()

        notifyOnDeviceConnecting()
    }

    override fun disconnect() {
        // stop removes the stream listener first; a failure while clearing gaps is logged and does
        // not prevent unpairing.
        stop()
        try {
            manager.clearGaps()
        } catch(ex: Exception) {
            Logs.error(TAG, ex, "error clearing gap status")
        }

        try {
            VsmDevice.sharedInstance().descriptor().let {
                // Resets advertising to general discovery and starts clearing the white list, then
                // schedules finishUnpair with a 2000 delay; the log lines run before that call
                // fires.
                it.setAdvertisingMode(VsmDescriptor.AdvertisingMode.GeneralDiscoveryMode)
                manager.startClearWhiteList()

                Logs.info(TAG,"EVERION [$serial] unpaired")
                SchedulerHolder.executeAfter(2000) { finishUnpair() }

                MessageBus.removeById(DeviceTextMessage.typeId)
                Logs.info(TAG, "EVERION [$serial] disconnected")
            }
        } catch (ex: Exception) {
            Logs.error(TAG, ex, "disconnect")
        }
    }

    /**
     * Disconnects the manager, removes the connection listener that connect added, and reports the
     * disconnection; an exception ends these steps without logging.
     */
    private fun finishUnpair() {
        try {
            manager.disconnect()
            manager.removeDeviceListener(connectionListener)
            notifyOnDeviceDisconnected()
            Logs.info(TAG,"EVERION [$serial] cleared")
        } catch (ex: Exception) {
        }
    }

    override fun start() {
        // Repeated starts do nothing until stop clears the flag.
        if (started.get()) return

        started.set(true)
        Logs.info(TAG, "start requested")
        manager.addStreamListener(streamListener)
    }

    override fun stop() {
        try {
            // Removed whether or not start ran; the measure-stopped notice fires only after a
            // start.
            manager.removeStreamListener(streamListener)

            if (started.get()) {
                started.set(false)
                notifyOnDeviceMeasureStopped()
            }

            // Zeroing the window makes isRecent false, so live data after a restart waits for
            // fresh heart rate and respiration readings.
            activityWindow.reset()
        } catch (ex: Exception) {
            Logs.error(TAG, ex, "::stop")
        }
    }

    private fun beginSession() {
        // The firmware version reply arrives in onText; the first session schedules the mode reads
        // with a 500 delay, and later sessions run the data stream at once.
        manager.parameterHelper.requestM4Version(this)
        manager.parameterHelper.writeUtcTimestamp()
        if (!startScheduled) {
            startScheduled = true
            SchedulerHolder.executeAfter(500) { attachListeners() }
        } else {
            manager.runDataStream()
        }
    }

    private fun resetStreamState() {
        // Disables gaps and clears the flags so the next session again waits for both stream types
        // before enabling gaps.
        manager.setGapsEnabled(false)
        measurePending = false
        streaming = false
        sampleReady = false
    }

    private fun attachListeners() {
        // The replies arrive in onAlgoMode and onDeviceMode, which start the data stream and set
        // the attached state.
        manager.parameterHelper.readAlgoMode(this)
        manager.parameterHelper.readDeviceMode(this)
    }

    private fun stopAlgoSession() {
        // Switches live streaming on and runs the data stream; onAlgoMode calls it 500 after the
        // mode matches or after a write succeeds.
        manager.parameterHelper.writeLiveStreamOn()
        manager.runDataStream()
    }

    /**
     * Example: values[1] = 15 gives reliability 15 * 20 / 3 = 100. Offline values keep the device
     * time scaled by 1000; zero values or zero reliability are dropped, and live values are
     * published only while the activity window is recent.
     */
    private fun handlePulseInterval(header: ValueType, value: StreamParsedValue, dirty: Boolean = false) {
        when(header) {
            ValueType.FEATURES_INTER_PULSE_INTERVAL -> {
                IpiParameter(value.values[0].toInt(), info.source).apply {
                    // rescale the IBI reliability
                    reliability = (value.values[1] * (20.0 / 3)).toInt()
                    isDirty = dirty
                    if (dirty) {
                        timestamp = value.time.times(1000)
                    }
                }.takeIf { it.value != 0.0f && it.reliability != 0 }
                    ?.takeIf { dirty || activityWindow.isRecent() }
                    ?.let { update(listOf(it)) }
            }
            else -> {}
        }
    }

    /**
     * Live heart rate and respiration are batched only with reliability above 50 and refresh the
     * window's first and last stamps; offline ones are never batched. Example: live HR 72 with
     * reliability 40 is dropped and the window is not refreshed.
     */
    private fun collectSignal(header: ValueType, batch: MutableList<Parameter>, value: StreamParsedValue, dirty: Boolean = false) {
        val now = TimeUtils2.getNowMillis()
        when(header) {
            ValueType.SIGNALS_HEART_RATE -> {
                HrParameter(value.values[0].toInt(), info.source).apply {
                    reliability = value.values[1].toInt()
                    isDirty = dirty
                    if (dirty) {
                        timestamp = value.time.times(1000)
                    }
                }.takeIf { it.value != 0.0f && it.reliability != 0 }
                    ?.also {
                        if (!dirty && it.reliability > 50) {
                            batch.add(it)
                            activityWindow.firstTimestamp = now
                        }
                    }
            }
            ValueType.SIGNALS_RESPIRATION_RATE -> {
                RrParameter(value.values[0].toInt(), info.source).apply {
                    reliability = value.values[1].toInt()
                    isDirty = dirty
                    if (dirty) {
                        timestamp = value.time.times(1000)
                    }
                }.takeIf { it.value != 0.0f && it.reliability != 0 }
                    ?.also {
                        if (!dirty && it.reliability > 50) {
                            batch.add(it)
                            activityWindow.lastTimestamp = now
                        }
                    }
            }
            // Variability, core temperature and SpO2 are batched live or offline once value and
            // reliability are non-zero.
            ValueType.SIGNALS_HEART_RATE_VARIABILITY -> {
                HrvParameter(value.values[0].toInt(), info.source).apply {
                    reliability = value.values[1].toInt()
                    isDirty = dirty
                    if (dirty) {
                        timestamp = value.time.times(1000)
                    }
                }.takeIf { it.value != 0.0f && it.reliability != 0 }
                    ?.let { batch.add(it) }
            }
            ValueType.SIGNALS_CTEMP -> {
                BodyTempParameter(value.values[0], info.source).apply {
                    reliability = value.values[1].toInt()
                    isDirty = dirty
                    if (dirty) {
                        timestamp = value.time.times(1000)
                    }
                }.takeIf { it.value != 0.0f && it.reliability != 0 }
                    ?.let { batch.add(it) }
            }
            // Skin temperature has no reliability, so only a zero value is dropped.
            ValueType.SIGNALS_TEMPERATURE_OBJECT -> {
                SkinTempParameter(value.values[0], info.source).apply {
                    isDirty = dirty
                    if (dirty) {
                        timestamp = value.time.times(1000)
                    }
                }.takeIf { it.value != 0.0f }
                    ?.let { batch.add(it) }
            }
            ValueType.SIGNALS_OXYGEN_SATURATION -> {
                Spo2Parameter(value.values[0].toInt(), info.source).apply {
                    reliability = value.values[1].toInt()
                    isDirty = dirty
                    if (dirty) {
                        timestamp = value.time.times(1000)
                    }
                }.takeIf { it.value != 0.0f && it.reliability != 0 }
                    ?.let { batch.add(it) }
            }
            else -> {}
        }
    }

    /**
     * Sets update[0] only when something changed: a new battery capacity, a flip of the nonzero
     * charging flag, or analytics event 1 (attached) or 2 (detached); other event codes are
     * ignored.
     */
    private fun handleStatusValue(header: ValueType, update: MutableList<Boolean>, value: StreamParsedValue) {
        when(header) {
            ValueType.BATTERY_STATE_BATTERY_CAPACITY -> {
                val battery = value.values[0].toInt()
                if (this@EverionDevice2.battery != battery) {
                    this@EverionDevice2.battery = battery
                    update[0] = true
                }
            }
            ValueType.BATTERY_STATE_BATTERY_STATE -> {
                val charging = value.values[0].toInt().let{ it != 0 }
                if (this.isSelected() != charging) {
                    this.setSelected(charging)
                    update[0] = true
                }
            }
            ValueType.ANALYTICS_EVENTS_ANALYTICS_EVENT -> {
                when(value.values[0].toInt()) {
                    1 -> {
                        setActive(true)
                        manager.parameterHelper.mode = DeviceMode.Mode.ATTACHED
                        update[0] = true
                    }
                    2 -> {
                        setActive(false)
                        manager.parameterHelper.mode = DeviceMode.Mode.DETACHED
                        update[0] = true
                    }
                }
            }
            else -> {}
        }
    }

    override fun onDeviceMode(mode: DeviceMode) {
        // Attached makes the device active; detached or on charger first enables gaps if a
        // measurement is pending, then marks it inactive; any other mode throws to the caller.
        val start = when(mode.mode) {
            DeviceMode.Mode.ATTACHED -> true
            DeviceMode.Mode.DETACHED, DeviceMode.Mode.ON_CHARGER -> {
                startIfPending { true }
                false
            }
            else -> throw NoWhenBranchMatchedException()
        }
        setActive(start)

        Logs.info(TAG, "attached: ${isActive()}")
        notifyOnDeviceStatusUpdate()
    }

    override fun onAlgoMode(mode: AlgoMode.DeviceModes) {
        Logs.info(TAG, "algo: $mode")
        // A matching mode starts the stream after 500; otherwise the stream starts only after the
        // write reports success through onFlag, and an error only logs.
        if (mode == algoMode) {
            SchedulerHolder.executeAfter(500) { stopAlgoSession() }
        } else {
            manager.parameterHelper.writeAlgoMode(algoMode, object : ParameterWriteCallback {
                override fun onError(error: Int) {
                    Logs.error(TAG, "updateAlgoMode: error: $error")
                }

                override fun onFlag(result: Boolean) {
                    Logs.info(TAG, "updateAlgoMode: success: $result")
                    SchedulerHolder.executeAfter(500) { stopAlgoSession() }
                }
            })
        }
    }

    override fun onBatteryInfo(info: BatteryInformation) {
        // Replaces capacity and charging state from the reply, then sends one status update.
        battery = info.capacity.toInt()
        setSelected(info.isCharging)

        Logs.info(TAG, "battery: $battery, charging: ${isSelected()}")
        notifyOnDeviceStatusUpdate()
    }

    override fun onModeError(error: Int) {
        Logs.error(TAG, "onDeviceError: error: $error")
    }

    override fun onText(version: String) {
        Logs.info(TAG, "fw: $version")
        // Example: "3.1.0" or "03.2" leads to a battery read; "4.0" pushes the text "FW: 4.0"
        // instead.
        if (version.startsWith("3.") || version.startsWith("03.")) {
            manager.parameterHelper.readBatteryInformation(this)
        } else {
            MessageBus.push(DeviceTextMessage(this, "FW: $version"))
        }
    }

    override fun onCode(error: Int) {
        Logs.error(TAG, "onFirmwareError: error: $error")
    }

    override fun onStatus(error: Int) {
        Logs.error(TAG, "onAlgoError: error: $error")
    }

    override fun onBatteryLevel(batteryLevel: Int) {
        // Only logs; the battery value is not stored here.
        Logs.error(TAG, "onBatteryError: error: $batteryLevel")
    }

    override fun isActive(): Boolean = attached
    override fun isSelected(): Boolean = charging
    override fun setActive(active: Boolean) { this.attached = active }
    override fun setSelected(selected: Boolean) { this.charging = selected }

    /**
     * Tracks when live heart rate (first) and respiration (last) readings were last accepted,
     * using the clock of getNowMillis.
     */
    class ActivityWindow {
        var firstTimestamp: Long = 0
        var lastTimestamp: Long = 0

        /**
         * Recent only when both stamps are under 2000 old. Example: HR at 10000, RR at 9000, now
         * 11500 gives 1500 and 2500, so false.
         */
        fun isRecent() = TimeUtils2.getNowMillis().let { now ->
            now - firstTimestamp < 2000 && now - lastTimestamp < 2000
        }

        fun reset() { firstTimestamp = 0; lastTimestamp = 0 }
    }

    /**
     * The predicate is evaluated only while a measurement is pending; the first true result
     * enables gaps and clears the pending flag.
     */
    private fun startIfPending(stt: () -> Boolean) {
        if (measurePending && stt()) {
            measurePending = false
            manager.setGapsEnabled(true)
        }
    }

    companion object {
        const val ACTIVITY_WINDOW_MS = 2000

        val TAG: String = EverionDevice2::class.java.simpleName
    }
}
