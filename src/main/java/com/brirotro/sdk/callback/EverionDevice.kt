/*
 * Wraps one VsmDevice and connects it to the app through a bound BleService, with stream decoding,
 * gap tracking, firmware-update setup and a white-list clearing flow. start() either binds the
 * service after a 500 ms delay or connects at once if a service is already held. When the binding
 * completes, serviceConnection initializes the service and connects. A private VsmDeviceListener
 * keeps isConnecting current and builds a FirmwareUpdater on each connection. If white-list
 * clearing is pending, it also unpairs the recorded Bluetooth device on disconnect. disconnect()
 * defers its cleanup and uses startCount to skip it if start() ran in between, while dispose()
 * tears everything down at once and drops the context.
 */
package com.brirotro.sdk.callback

import android.bluetooth.BluetoothDevice
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.IBinder

import ch.sysatec.quasanix.vsm.core.VsmConnectionState
import ch.sysatec.quasanix.vsm.core.VsmDevice
import ch.sysatec.quasanix.vsm.core.VsmDeviceListener
import ch.sysatec.quasanix.vsm.parameters.Parameter
import ch.sysatec.ble.lib.core.BleService

import com.quasanix.android.decoder.stream.StreamDecoder
import com.quasanix.android.decoder.stream.StreamNativeListener
import com.quasanix.android.fw_update.FirmwareUpdater
import com.quasanix.android.fw_update.SimpleFWUpdateInstaller
import com.quasanix.android.gaphandler.GapHandler
import com.quasanix.android.gaphandler.GapListener
import com.quasanix.android.gaphandler.models.Gap
import com.quasanix.android.gaphandler.storage.simple.SimpleGapStorage
import com.quasanix.android.gaphandler.storage.simple.SimpleLastCounterStorage
import com.quasanix.decoder.types.parameter.ClearWhiteList
import com.quasanix.decoder.types.parameter.CommunicationVersion
import com.brirotro.sdk.core3.SchedulerHolder
import com.brirotro.sdk.log.LogLevel.Level as LogLevel
import com.brirotro.sdk.log.Logs

import java.util.ArrayList

/**
 * The context must be non-null when the object is built, because the property initializers
 * dereference it with !!. connectTimeout is passed unchanged to BleService.connect.
 */
class EverionDevice(
    private var context: Context?,
    private val device: VsmDevice,
    val connectTimeout: Int = 20000
) : GapListener {

    companion object {
        private val TAG = EverionDevice::class.java.simpleName
        const val gapsPrefsName = "GapsTag"
        private val firmwareToken = "YOUR_FIRMWARE_TOKEN"
        private val consumerPublicKeyName = "ConsumerPublic"

        /**
         * Only logs the result of the white-list write. whiteListPending stays set here and is
         * cleared only by unpair().
         */
        private class ClearWhiteListCallback : ParameterWriteCallback {
            override fun onError(errorCode: Int) {
                Logs.debug(
                    TAG,
                    "ClearWhiteList: onError $errorCode"
                )
            }

            override fun onFlag(success: Boolean) {
                Logs.debug(
                    TAG,
                    "ClearWhiteList: onParameterWrite $success"
                )
            }
        }
    }

    /**
     * The same reader is shared with gapHandler and each FirmwareUpdater, and disconnect() re-adds
     * it as the device's parameter listener.
     */
    var parameterHelper = DeviceParameterReader(device)
    var streamDecoder = StreamDecoder()
    /**
     * Mirrors the listeners handed to streamDecoder, so adding and removing always touch both.
     */
    private val streamListeners: ArrayList<StreamNativeListener> = ArrayList()
    /**
     * Gap storage and last-counter storage use the same SharedPreferences file, each keyed by the
     * device name.
     */
    private val gapStorage = SimpleGapStorage(device.descriptor().name(), context!!.getSharedPreferences(gapsPrefsName, Context.MODE_PRIVATE))
    private val lastCounterStorage = SimpleLastCounterStorage(device.descriptor().name(), context!!.getSharedPreferences(gapsPrefsName, Context.MODE_PRIVATE))
    private val gapHandler = GapHandler(gapStorage, lastCounterStorage, parameterHelper, listOf(2, 4))
    private var bleService: BleService? = null
    /**
     * Volatile because the delayed cleanup in disconnect() reads it on a scheduler thread while
     * start() writes it.
     */
    @Volatile
    private var startCount = 0

    var firmwareUpdater: FirmwareUpdater? = null
        private set

    private var deviceListener: VsmDeviceListener? = null

    /**
     * The getter reports false whenever the device is connected, whatever the stored flag holds.
     */
    var isConnecting = false
        get() = if (isConnected) false else field
        private set

    val isConnected get() = device.isConnected

    /**
     * The decoder is registered on the stream controller from construction, before any connection
     * exists.
     */
    init {
        device.streamController().addListener(streamDecoder)
    }

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            try {
                // We've bound to BleService, cast the IBinder and get the BleService instance
                bleService = (service as BleService.LocalBinder).getService()
                device.setBleService(bleService)
                Logs.debug(
                    TAG,
                    "onServiceConnected: initialize BLE service"
                )

                // A failed initialize is only logged, and the connect below is still attempted.
                if (!bleService!!.initialize(context!!.applicationContext)) {
                    Logs.error(
                        TAG,
                        "Unable to initialize Bluetooth"
                    )
                }

                Logs.debug(
                    TAG, String.format(
                        "Connecting to %s from activity %s",
                        device.descriptor(), toString()
                    )
                )
                // Connecting here lets a start() call that had to bind the service still end in a
                // connection attempt.
                connect(device)
            } catch (e: Exception) {
                Logs.error(TAG, e, "connection error")
            }

        }

        // Only the reference is dropped, so a later start() with bleService null binds again.
        override fun onServiceDisconnected(name: ComponentName) {
            bleService = null
        }
    }

    fun removeDeviceListener(deviceListener: VsmDeviceListener) {
        device.removeListener(deviceListener)
    }

    fun removeStreamListener(streamNativeListener: StreamNativeListener) {
        streamListeners.remove(streamNativeListener)
        streamDecoder.removeStreamListener(streamNativeListener)
    }

    private var connectedBluetoothDevice: BluetoothDevice? = null
    /**
     * Set by startClearWhiteList() and cleared only by unpair(), which the disconnect callback
     * calls while this is set.
     */
    private var whiteListPending = false
    fun isWhiteListPending(): Boolean {
        return whiteListPending
    }

    /**
     * removeBond is invoked on the given device, and any failure is only logged. The pending flag
     * and the stored device are reset afterwards in every case, even when device is null.
     */
    fun unpair(device: BluetoothDevice?) {
        device?.let {
            try {
                // removeBond is hidden API, so it is called via reflection
                val m = it.javaClass.getMethod("removeBond")
                m.invoke(it)
                Logs.debug(
                    TAG,
                    "unpairing"
                )
            } catch (e: Exception) {
                Logs.error(
                    TAG,
                    "unpairing" + (e.message
                        ?: "unknown error")
                )
            }
        }

        whiteListPending = false
        connectedBluetoothDevice = null
    }

    private val deviceStateListener = object : VsmDeviceListener {
        override fun onVsmDeviceConnected(vsmDevice: VsmDevice, fromReconnection: Boolean) {
            try {
                isConnecting = false
                // Each connection replaces any earlier updater. The installer uses the shared
                // instance's DFU controller rather than the vsmDevice argument. If construction
                // throws, the error is logged and firmwareUpdater keeps its previous value.
                firmwareUpdater = FirmwareUpdater(
                    parameterHelper,
                    vsmDevice.descriptor().name(),
                    Uri.fromFile(
                        Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DOWNLOADS
                        )
                    ),
                    firmwareToken,
                    consumerPublicKeyName,
                    SimpleFWUpdateInstaller(VsmDevice.sharedInstance().dfuController(), context)
                )
            } catch (e: Exception) {
                Logs.error(
                    TAG,
                    e,
                    "onVsmDeviceConnected"
                )
            }
        }

        override fun onVsmDeviceReady(vsmDevice: VsmDevice) {
            isConnecting = false
        }

        override fun onVsmDeviceDisconnected(vsmDevice: VsmDevice, disconnectionReason: Int) {
            isConnecting = false
            // Finishes the white-list flow: the device captured in startClearWhiteList() is
            // unbonded once the link drops.
            if (isWhiteListPending() && connectedBluetoothDevice != null) {
                unpair(connectedBluetoothDevice)
            }
        }

        override fun onVsmDeviceConnecting(vsmDevice: VsmDevice) {
            isConnecting = true
        }

        override fun onVsmDeviceConnectionError(
            vsmDevice: VsmDevice,
            vsmConnectionState: VsmConnectionState
        ) {
            isConnecting = false
        }
    }

    /**
     * The message is built only if the global level allows debug output. It is then sent as
     * verbose output to each logger configured at D or below, and the handler's result is returned
     * unchanged.
     */
    fun checkGap(timestamp: Long): Boolean {
        val res = gapHandler.isGap(timestamp)
        if (Logs.level <= LogLevel.D) {
            val message = "onGapsUpdated: check $timestamp $res"
            for ((_, logger) in Logs.loggers) {
                if (logger.config <= LogLevel.D) {
                    logger.logVerbose(TAG, message)
                }
            }
        }
        return res
    }

    /**
     * Does nothing when disconnected. Otherwise it reads parameter 0 asynchronously, decodes it as
     * a CommunicationVersion, and sets the decoder's stream version from it. Read errors are only
     * logged.
     */
    fun runDataStream() {
        Logs.verbose(TAG,
            "Everion.runDataStream"
        )
        if (isConnected) {
            parameterHelper.sendReadRequest(0,
                object : ParameterReadCallback {
                    override fun onParameter(parameter: Parameter) {
                        val streamVersion =
                            CommunicationVersion.fromPayload(parameter.value()!!).getStreamVersion()
                        streamDecoder.setStreamVersion(streamVersion)
                    }

                    override fun onError(errorCode: Int) {
                        Logs.error(
                            TAG,
                            "runDataStream: err: $errorCode"
                        )
                    }
                })
        }
    }

    /**
     * The pending flag is set even without a service. The device is captured and parameter 48 is
     * written only when a BleService is bound.
     */
    fun startClearWhiteList() {
        whiteListPending = true
        this.bleService?.let {
            connectedBluetoothDevice = it.connectedDevice
            val clw = ClearWhiteList()
            clw.setClearWhiteList(true)
            parameterHelper.writeParameter(
                48,
                clw.toPayload(),
                ClearWhiteListCallback()
            )
        }
    }

    fun processGapEvent(gapId: Int, counter: Long) {
        gapHandler.processEvent(gapId, counter)
    }

    /**
     * The logged form is each gap as "type: start - end", joined with ", ", e.g. "onGapsUpdated:2:
     * 100 - 200, 4: 300 - 350".
     */
    override fun onGapsUpdated(gaps: List<Gap>) {
        if (Logs.level <= LogLevel.D) {
            val message = "onGapsUpdated:" + gaps.joinToString {
                    gap: Gap -> "${gap.gapType}: ${gap.gapStart} - ${gap.gapEnd}" }
            for ((_, logger) in Logs.loggers) {
                if (logger.config <= LogLevel.D) {
                    logger.logVerbose(TAG, message)
                }
            }
        }
    }

    /**
     * The reader's gapCounters are cleared in both directions before the handler is switched.
     */
    fun setGapsEnabled(enabled: Boolean) {
        parameterHelper.gapCounters.clear()
        if (enabled) {
            // The listener is registered before resolution starts, so updates produced while
            // resolving reach onGapsUpdated.
            gapHandler.registerGapListener(this)
            gapHandler.resolveAllGaps()
        } else {
            gapHandler.stopGapsResolve()
            gapHandler.unregisterGapListener(this)
        }
    }

    /**
     * Only the most recently added listener is remembered, and that one is what disconnect() and
     * dispose() remove.
     */
    fun addDeviceListener(deviceListener: VsmDeviceListener) {
        this.deviceListener = deviceListener
        device.addListener(deviceListener)
    }

    fun addStreamListener(streamNativeListener: StreamNativeListener) {
        streamListeners.add(streamNativeListener)
        streamDecoder.addStreamListener(streamNativeListener)
    }

    fun clearGaps() {
        gapHandler.clearGapHandler()
    }


    fun start() {
        // Incrementing first makes any cleanup already scheduled by disconnect() see a changed
        // count and return.
        startCount++
        if (bleService == null) {
            // The service is bound on the main looper after 500 ms, and serviceConnection then
            // connects.
            Handler().postDelayed({
                val gattServiceIntent = Intent(context, BleService::class.java)
                context!!.bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE)
            }, 500)
        } else {
            connect(device)
        }
        device.addListener(deviceStateListener)
    }

    fun connect(vsmDevice: VsmDevice) {
        // Requires a bound service. isConnecting takes the value BleService.connect returns.
        isConnecting = bleService!!.connect(vsmDevice.descriptor().address(), connectTimeout)
    }

    fun disconnect() {
        device.disconnect()
        isConnecting = false
        // Cleanup runs 500 ms after disconnect() returns. Listener removal and unbinding sit in
        // separate try blocks, so a failure in the first does not stop the service from being
        // unbound and closed.
        val count = startCount
        // Example: start() sets startCount to 1, and disconnect() captures 1. If start() runs
        // again within 500 ms, startCount becomes 2, so the scheduled block returns without
        // touching listeners or the service.
        SchedulerHolder.executeAfter(500) {
            // A start() call in the meantime keeps the service and listeners in use.
            if (count != startCount) return@executeAfter
            try {
                deviceListener?.let { device.removeListener(it) }
                device.removeListener(deviceStateListener)
                // Clearing every stream listener also removes the decoder, so it is added back for
                // the next connection.
                device.streamController().removeListeners()
                device.streamController().addListener(streamDecoder)
                // As with the stream controller, parameterHelper is re-added after the wipe so
                // parameter reads keep reaching it.
                device.parameterController().removeListeners()
                device.parameterController().addListener(parameterHelper)
            } catch (e: Exception) {
            }

            try {
                context!!.unbindService(serviceConnection)
                bleService!!.close()
                bleService = null
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Unlike disconnect(), teardown is immediate and the decoder and parameter reader are not
     * re-added. The context is nulled, which ends this object's use with Android services.
     */
    fun dispose() {
        try {
            context!!.unbindService(serviceConnection)
        } catch (e: Exception) {
        }

        // The device listener is removed if one was added, and the service is closed if bound.
        deviceListener?.let { device.removeListener(it) }
        device.removeListener(deviceStateListener)
        device.streamController().removeListeners()
        device.parameterController().removeListeners()
        // This clears the decoder's own listener list, separately from the stream controller's
        // list cleared above.
        streamDecoder.clearListeners()
        deviceListener = null
        bleService?.close()
        bleService = null
        context = null
        streamListeners.clear()
    }
}
