/*
 * Turns a VsmDevice's parameter controller into callback-style reads and writes keyed by parameter
 * id. Each request stores a callback in one of three maps and then sends a read or write request.
 * The controller then calls this object's listener methods, which look up the callback by id and
 * pass on the result. Entries in readListeners and writeListeners are removed after their first
 * answer, while parameterReadListeners entries are removed only on a read error. Because the maps
 * are keyed by id, a second request for an id that is still pending replaces the first callback,
 * and the nested classes turn raw payloads into typed values or trimmed strings.
 */
package com.brirotro.sdk.callback

import android.annotation.SuppressLint

import ch.sysatec.quasanix.vsm.core.VsmDevice
import ch.sysatec.quasanix.vsm.parameters.Parameter
import ch.sysatec.quasanix.vsm.parameters.ParameterController
import ch.sysatec.quasanix.vsm.parameters.ParameterListener

import com.quasanix.android.fw_update.FWParameterListener
import com.quasanix.android.fw_update.FWParameterReader
import com.quasanix.android.gaphandler.VsmParametersReader
import com.quasanix.decoder.types.parameter.AlgoMode
import com.quasanix.decoder.types.parameter.BatteryInformation
import com.quasanix.decoder.types.parameter.DeviceMode
import com.quasanix.decoder.types.parameter.FirmwareAs7000Version
import com.quasanix.decoder.types.parameter.FirmwareBlVersion
import com.quasanix.decoder.types.parameter.FirmwareM4Version
import com.quasanix.decoder.types.parameter.GapRecordRequest
import com.quasanix.decoder.types.parameter.HwVersion
import com.quasanix.decoder.types.parameter.LiveStreamOn
import com.quasanix.decoder.types.parameter.Utc
import com.brirotro.sdk.log.LogLevel.Level as LogLevel
import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.util5.TimeUtils2

@SuppressLint("UseSparseArrays")
class DeviceParameterReader(mDevice: VsmDevice) : ParameterListener, FWParameterReader, VsmParametersReader {

    private val device: VsmDevice = mDevice
    /**
     * One-shot read callbacks, removed after a value or an error. A later sendReadRequest for the
     * same id overwrites a callback that is still pending.
     */
    private val readListeners = HashMap<Int, ParameterReadCallback>()
    /**
     * Holds the gap request (17) and gap status (33) listeners. They are not removed on success,
     * so the same listener also gets later answers for its id.
     */
    private val parameterReadListeners = HashMap<Int, VsmParametersReader.ParameterReadListener>()
    /**
     * One-shot write callbacks, removed on the first written or error event for their id.
     */
    private val writeListeners = HashMap<Int, ParameterWriteCallback>()

    init {
        // Kotlin runs initializers in textual order, so the three maps above already exist when
        // this object is registered. mode and gapCounters, declared below, do not exist yet at
        // this point.
        mDevice.parameterController().addListener(this)
    }

    /**
     * Updated only by readDeviceMode. While it is not ATTACHED, requestGap sends every request
     * without comparing counters.
     */
    var mode: DeviceMode.Mode = DeviceMode.Mode.DETACHED
    /**
     * Last end counter requested per stream type. It is written only when a gap request is
     * actually sent.
     */
    val gapCounters = HashMap<Int, Long>()

    /**
     * Implementation methods and helpers
     */
    override fun onParameterRead(ctrl: ParameterController, p: Parameter) {
        // A one-shot read callback takes priority, and then the parameterReadListeners entry for
        // the same id is not told. The run branch only executes when there is no such callback,
        // because also returns the non-null listener.
        readListeners[p.id()]?.also { listener ->
            listener.onParameter(p)
            readListeners.remove(p.id())
        } ?: run {
            try {
                // Passes only the first payload byte, sign-extended (0xFF becomes -1). A null or
                // empty value throws here and is logged rather than reported.
                parameterReadListeners[p.id()]?.onSuccess(p.value()!![0].toInt())
            } catch (e: Exception) {
                Logs.error(TAG, e, "onParameterRead:: error on $p")
            }
        }
    }

    override fun onParameterReadError(ctrl: ParameterController, parameterId: Int) {
        // Only the listener for the failing id is told of the failure and its entry removed, so
        // the others keep waiting for their own answer.
        readListeners[parameterId]?.onError(parameterId)
        readListeners.remove(parameterId)
        parameterReadListeners[parameterId]?.onFailure(parameterId)
        parameterReadListeners.remove(parameterId)
    }

    /**
     * A pending write callback gets the error code and is removed. Otherwise the gap listener for
     * this id gets onFailure with the error code and stays registered.
     */
    override fun onParameterWriteError(ctrl: ParameterController,
                                       parameterId: Int,
                                       errorCode: Int) {
        writeListeners[parameterId]?.also { listener ->
            listener.onError(errorCode)
            writeListeners.remove(parameterId)
        } ?: run {
            parameterReadListeners[parameterId]?.also { listener ->
                listener.onFailure(errorCode)
            }
        }
    }

    /**
     * Without a write callback, onSuccess receives the parameter id itself, not a payload byte as
     * in onParameterRead. For a gap request that value is 17.
     */
    override fun onParameterWritten(ctrl: ParameterController, parameterId: Int) {
        writeListeners[parameterId]?.also { listener ->
            listener.onFlag(true)
            writeListeners.remove(parameterId)
        } ?: run {
            parameterReadListeners[parameterId]?.also { listener ->
                listener.onSuccess(parameterId)
            }
        }
    }

    /**
     * FWParameterReader
     */
    override fun readAS7000Version(fwParameterListener: FWParameterListener) {
        sendReadRequest(8, AS7000VersionListener(fwParameterListener))
    }

    override fun readBLEVersion(fwParameterListener: FWParameterListener) {
        sendReadRequest(49, BleVersionListener(fwParameterListener))
    }

    override fun readDeviceStatus(fwParameterListener: FWParameterListener) {
        // Uses id 5, the same id as readDeviceMode, so whichever of the two is requested last owns
        // the pending callback.
        sendReadRequest(5, DeviceStatusReadListener(fwParameterListener))
    }

    override fun readHWVersion(fwParameterListener: FWParameterListener) {
        sendReadRequest(9, HwVersionListener(fwParameterListener))
    }

    override fun readM4Version(fwParameterListener: FWParameterListener) {
        sendReadRequest(6, M4VersionReadListener(fwParameterListener))
    }

    /**
     * VsmParametersReader
     */
    override fun requestEventsCount(type: Int, counterReadListener: VsmParametersReader.CounterReadListener) {
    }

    override fun requestGap(streamType: Int,
                            last: Long,
                            range: Long,
                            parameterReadListener: VsmParametersReader.ParameterReadListener) {
        // The message is built only when the global level allows debug, and each logger then
        // applies its own level.
        if (Logs.level <= LogLevel.D) {
            val message = "EVERION_GAP_REQUEST: $streamType last: $last range: $range"
            for ((_, logger) in Logs.loggers) {
                if (logger.config <= LogLevel.D) {
                    logger.logVerbose(TAG, message)
                }
            }
        }
        // While attached, skip requests that do not go beyond the last requested counter
        if (gapCounters[streamType] == null || mode != DeviceMode.Mode.ATTACHED || gapCounters[streamType]!! < last) {
            // Stored before the write is sent, so while attached a repeat with the same last is
            // skipped even if this write later fails.
            gapCounters[streamType] = last
            val gpr = GapRecordRequest()
            gpr.setStreamType(streamType.toByte())
            gpr.setLength(range)
            gpr.setEndCounter(last)
            // Sent as a write to id 17, so the answer arrives through onParameterWritten or
            // onParameterWriteError. Storing the listener replaces any earlier gap listener.
            val p: Parameter = Parameter.fromBytes(17, gpr.toPayload())
            parameterReadListeners[17] = parameterReadListener
            device.parameterController().writeRequest(p)
        }
    }

    /**
     * Answered through onParameterRead, whose second branch passes the first payload byte to
     * onSuccess unless a one-shot read callback for 33 is also pending.
     */
    override fun requestGapStatus(parameterReadListener: VsmParametersReader.ParameterReadListener) {
        parameterReadListeners[33] = parameterReadListener
        device.parameterController().readRequest(33)
    }

    override fun requestLastCounter(type: Int, counterReadListener: VsmParametersReader.CounterReadListener) {
    }

    /**
     * Api
     */
    private fun createLiveStreamOn(): LiveStreamOn = LiveStreamOn().apply {
        setIsFeaturesOn(true)
        setIsSignalsOn(true)
        setIsBatteryOn(true)
        setIsAnalyticOn(true)
        setIsAggregatesOn(false)
        setIsSensorsOn(false)
        setIsDailyOn(false)
        setIsEverionEventsOn(false)
    }

    fun readAlgoMode(listener: AlgoModeListener) {
        sendReadRequest(4, AlgoModeReadListener(listener))
    }

    fun readBatteryInformation(listener: BatteryListener) {
        sendReadRequest(65, BatteryReadListener(listener))
    }

    fun readDeviceMode(listener: DeviceModeListener) {
        sendReadRequest(5, object : ParameterReadCallback {
            override fun onParameter(parameter: Parameter) {
                val dm = DeviceMode.fromPayload(parameter.value())
                // mode is set before the listener runs, so a requestGap made from the listener
                // already uses the new mode.
                mode = dm.mode
                listener.onDeviceMode(dm)
            }

            override fun onError(errorCode: Int) = listener.onModeError(errorCode)

        })
    }

    /**
     * Reuses the firmware read path. Success becomes onText, and failure is logged and then
     * becomes onCode.
     */
    fun requestM4Version(listener: FirmwareM4Listener) = readM4Version(M4VersionAdapter(listener))

    /**
     * The callback is stored even when readRequest returns false, and it stays until an answer or
     * another request for the same id.
     */
    fun sendReadRequest(parameterId: Int, listener: ParameterReadCallback): Boolean {
        readListeners[parameterId] = listener
        return device.parameterController().readRequest(parameterId)
    }

    fun writeAlgoMode(mode: AlgoMode.DeviceModes, listener: ParameterWriteCallback) {
        val am = AlgoMode().apply { setDeviceModes(mode) }
        // Uses id 4, the same as readAlgoMode, but the answer is tracked in writeListeners, so a
        // pending read is not affected.
        writeParameter(4, am.toPayload(), listener)
    }

    fun writeUtcTimestamp() {
        writeParameter(1, Utc().run {
            // Integer division truncates milliseconds to whole seconds, for example 12345 becomes
            // 12.
            setTimestamp(TimeUtils2.getNowMillis() / 1000)
            toPayload()
        }, TimestampWriteListener())

    }

    fun writeLiveStreamOn() {
        val payLoad = createLiveStreamOn().toPayload()
        writeParameter(56, payLoad, LiveStreamWriteListener())
    }

    /**
     * With a null listener nothing is stored, and any earlier write callback for this id stays and
     * will receive this write's answer.
     */
    fun writeParameter(paramId: Int, value: ByteArray, listener: ParameterWriteCallback?): Boolean {
        val parameter = Parameter.fromBytes(paramId, value)
        listener?.also { writeListeners[paramId] = it }
        return device.parameterController().writeRequest(parameter)
    }

    /**
     * Listeners
     */
    class AlgoModeReadListener(private val listener: AlgoModeListener) : ParameterReadCallback {
        /**
         * Read errors go to onStatus with the error code.
         */
        override fun onError(errorCode: Int) = listener.onStatus(errorCode)

        override fun onParameter(parameter: Parameter) = listener.onAlgoMode(AlgoMode.fromPayload(parameter.value()).deviceModes)
    }

    class AS7000VersionListener(private val listener: FWParameterListener) : ParameterReadCallback {
        override fun onParameter(parameter: Parameter) {
            val version = FirmwareAs7000Version.fromPayload(parameter.value()).firmvareVersionAS700.run {
                // Drops the first and last characters, so a 5-character string keeps its middle 3.
                // A string shorter than 2 characters throws out of onParameterRead, because that
                // branch is not inside its try.
                substring(1, length - 1)
            }
            Logs.debug(TAG, "readAS7000Version: $version")
            listener.onReadSuccess(version)
        }

        override fun onError(errorCode: Int) = listener.onReadFailure(errorCode)
    }

    class BatteryReadListener(private val listener: com.brirotro.sdk.callback.BatteryListener) :
            ParameterReadCallback {
        /**
         * The error code is passed to onBatteryLevel.
         */
        override fun onError(errorCode: Int) = listener.onBatteryLevel(errorCode)

        override fun onParameter(parameter: Parameter) = listener.onBatteryInfo(BatteryInformation.fromPayload(parameter.value()))
    }

    class BleVersionListener(private val listener: FWParameterListener) : ParameterReadCallback {
        override fun onParameter(parameter: Parameter) {
            val version = FirmwareBlVersion.fromPayload(parameter.value()).firmvareVersionBL.run {
                // Drops only the last character, and an empty string throws.
                substring(0, length - 1)
            }
            Logs.debug(TAG, "readBLEVersion: $version")
            listener.onReadSuccess(version)
        }

        override fun onError(errorCode: Int) = listener.onReadFailure(errorCode)
    }

    class DeviceStatusReadListener(private val listener: FWParameterListener) : ParameterReadCallback {
        override fun onParameter(parameter: Parameter) {
            val dm = DeviceMode.fromPayload(parameter.value())
            // Reports the numeric mode value as text. As a nested class it cannot and does not
            // update the outer mode field.
            val version = dm.mode.value.toString()
            Logs.debug(TAG, "readDeviceStatus: $version")
            listener.onReadSuccess(version)
        }

        override fun onError(errorCode: Int) = listener.onReadFailure(errorCode)
    }

    class HwVersionListener(private val listener: FWParameterListener) : ParameterReadCallback {
        override fun onParameter(parameter: Parameter) {
            val version = HwVersion.fromPayload(parameter.value()).hardweareVersion.run {
                // Drops only the last character, as for the BLE version.
                substring(0, length - 1)
            }
            Logs.debug(TAG, "readHWVersion: $version")
            listener.onReadSuccess(version)
        }

        override fun onError(errorCode: Int) = listener.onReadFailure(errorCode)
    }

    class M4VersionReadListener(private val listener: FWParameterListener) : ParameterReadCallback {
        override fun onParameter(parameter: Parameter) {
            val version = FirmwareM4Version.fromPayload(parameter.value()).firmvareVersionM4.run {
                // Trimmed at both ends, as for the AS7000 version.
                substring(1, length - 1)
            }
            Logs.debug(TAG, "readM4Version: $version")
            listener.onReadSuccess(version)
        }

        override fun onError(errorCode: Int) = listener.onReadFailure(errorCode)
    }

    class M4VersionAdapter(private val listener: FirmwareM4Listener) : FWParameterListener {
        override fun onReadSuccess(version: String) = listener.onText(version)

        override fun onReadFailure(errorCode: Int) {
            Logs.error(TAG, "readM4Version: err $errorCode")
            listener.onCode(errorCode)
        }
    }

    /**
     * Only logs the outcome of writeUtcTimestamp, with no caller callback.
     */
    class TimestampWriteListener : ParameterWriteCallback {
        override fun onError(errorCode: Int) =
                Logs.error(TAG, "updateTimestamp: error: $errorCode")

        override fun onFlag(success: Boolean) =
                Logs.info(TAG, "updateTimestamp: success: $success")
    }

    /**
     * Only logs the outcome of writeLiveStreamOn.
     */
    class LiveStreamWriteListener : ParameterWriteCallback {
        override fun onError(errorCode: Int) =
                Logs.error(TAG, "writeLiveStreamParameter: error: $errorCode")

        override fun onFlag(success: Boolean) =
                Logs.info(TAG, "writeLiveStreamParameter: success: $success")
    }

    companion object {
        /**
         * Log tag shared by the outer class and every nested listener.
         */
        private val TAG = DeviceParameterReader::class.java.simpleName
    }
}
