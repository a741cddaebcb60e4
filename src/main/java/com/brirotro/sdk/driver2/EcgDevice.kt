/*
 * Wraps one ECG patch from the vendor SDK as a gateway Device: it connects over Bluetooth, sets
 * the patch up, and turns the samples it receives into parameter updates and waveform events.
 * start() registers this object as the SDK data receiver and sends three commands. The firmware
 * reply builds a VV330Manager and switches it to dual or RTS mode, so startRtsMode and
 * startDualMode do nothing until that reply has arrived. Lead-on state maps onto Activatable and
 * charging state onto Selectable. stop() sends a command and disconnects once it completes.
 */
package com.brirotro.sdk.driver2

import com.dorsaza.app.digistatgateway.common.ObserverSet
import com.dorsaza.app.digistatgateway.wearable.core.device.Device
import com.dorsaza.app.digistatgateway.wearable.core.parameter.Waveform
import com.brirotro.sdk.Callback
import com.brirotro.sdk.DataReceiveListener
import com.brirotro.sdk.VitalClient
import com.brirotro.sdk.ble.BluetoothConnectListener
import com.brirotro.sdk.command.CommandClient
import com.brirotro.sdk.common.ble.connect.BleConnectOptions
import com.brirotro.sdk.device.vv330.VV330Manager
import com.brirotro.sdk.device8.Activatable
import com.brirotro.sdk.device8.Selectable
import com.brirotro.sdk.device8.WaveformListener
import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.model.BatteryInfo
import com.brirotro.sdk.model.PatchStatusInfo
import com.brirotro.sdk.model.SampleData
import com.brirotro.sdk.util5.TimeUtils2

class EcgDevice(val device: com.brirotro.sdk.model.Device):
    Device(device.id, device.rssi),
    DataReceiveListener,
    Selectable,
    Activatable{
    init{
        // The serial is the text after the first "/" in the SDK name, so "ABC/12345" gives
        // "12345". A name without "/" makes the index throw; the error is logged and serial keeps
        // its inherited value.
        try {
            val nameParts = device.name.split("/")
            serial = nameParts[1]
        } catch (e: Exception) {
            Logs.error(TAG, e, "cannot read serial")
        }
    }
    var hardwareVersion = 0
    var dualMode = false

    fun startRtsMode(){
        // The flag is set even when no manager exists yet, so startManager reads it later when the
        // firmware reply arrives.
        dualMode = false
        val manager = this.manager

        if (manager != null) {
            manager.switchToRTSMode(device, requestDataCallback);
            requestStartSampling()
        }
    }

    fun startDualMode(){
        dualMode = true
        val manager = this.manager

        if (manager != null && versionParts[0] == 2 && versionParts[1] >= 2) {
            manager.switchToDualMode(device, requestDataCallback);
        }
    }

    fun requestStartSampling(){
        CommandClient.sendForResultWithDefaultTimeout(device, 1004) { }
    }

    /**
     * Only reachable through sampleProcessor, which is given this method as its callback.
     */
    private fun processWaveformData(sampleData: SampleData) {

        val values = sampleData.extras["ecg"] as IntArray?

        val waveform = if (values != null) {
            Waveform(
                values,
                try {
                    // If reading magnification throws, the error is logged and a factor of 1 is
                    // used, so the sample is still sent on.
                    sampleData.magnification
                } catch (e: Exception) {
                    Logs.error(Ecg330Data.tag, e, "VV330Device.processWaveformData :: cannot read magnification")
                    1
                },
                sampleRate,
                info.source
            ).apply {
                // Samples without their own time are stamped with the current time.
                timestamp = sampleData.time ?: TimeUtils2.getNowMillis()
            }
        }else{
            null
        }

        if (waveform != null && waveform.hasValues() ) {
            for (listener in waveformObservers.getAll<WaveformListener>()) {
                // Each listener gets its own try, so one that throws neither stops the others nor
                // blocks update below.
                try {
                    listener.onWaveformUpdate(this, waveform)
                } catch (e: Exception) {
                    Logs.error(
                        ObserverSet.TAG,
                        e,
                        "error while dispatching event"
                    )
                }
            }

            update(waveform)
        }
    }

    /**
     * Shared by startManager, startRtsMode and startDualMode. When the mode switch completes it
     * sends a further command, whose result is only logged.
     */
    private val requestDataCallback = object : Callback {
        override fun onError(code: Int, msg: String?) {
            Logs.error(TAG, "VV330Device.requestData.onError $code - $msg")
        }
        override fun onComplete(data: MutableMap<String, Any>?) {
            Logs.debug(TAG,"VV330Device.requestData")
            CommandClient.sendWithDefaultTimeout(device, 1009, object : Callback {
                override fun onStart() {
                    Logs.debug(TAG,"VV330Device.StartSampling.onStart" )
                }
                override fun onComplete(map: MutableMap<String, Any>?) {
                    Logs.debug(TAG, "VV330Device.StartSampling.onComplete")
                }

                override fun onError(code: Int, msg: String) {
                    Logs.debug(TAG,"VV330Device.StartSampling.onError: $msg")
                }
            })
        }

        override fun onCancel() {
            Logs.warn(TAG, "VV330Device.requestData.onCancel")
        }
    }

    private val sampleProcessor = BaselineSampleFilter(device, this::processWaveformData)

    /**
     * Called only from the firmware reply, because the mode choice needs versionParts. The manager
     * field is set only after the switch request has been sent.
     */
    private fun startManager(){
        Logs.debug(TAG,"VV330Device.requestData" )
        val newManager = VV330Manager(device)

        if (dualMode && versionParts[0] == 2 && versionParts[1] >= 2) {
            newManager.switchToDualMode(device, requestDataCallback);
        }
        else {
            newManager.switchToRTSMode(device, requestDataCallback);
        }
        manager = newManager
    }

    private fun requestFirmwareVersion(){
        CommandClient.sendWithDefaultTimeout(device, 1016, object : Callback {
            override fun onStart() {
                Logs.debug(TAG,"VV330Device.requestPatchVersion.onStart" )
            }
            override fun onComplete(data: MutableMap<String, Any>) {
                Logs.debug(TAG, "VV330Device.requestPatchVersion.onComplete " + data.values.joinToString( "|"))
                // The reply carries "fwVersion" and "hwVersion". An empty version string leaves
                // versionParts at its zero default, which keeps dual mode off.
                firmwareVersion = data["fwVersion"].toString()
                if(firmwareVersion.isNotEmpty())versionParts = firmwareVersion.split(".").map { it.toInt() }
                hardwareVersion = data["hwVersion"].toString().toInt()
                startManager()
            }
            override fun onError(code: Int, msg: String) {
                Logs.debug(TAG,"VV330Device.requestPatchVersion.onError: $msg")
            }
        })
    }

    private fun requestPatchStatus(){
        CommandClient.sendWithDefaultTimeout(device, 1017, object : Callback {
            override fun onStart() {
                Logs.debug(TAG,"VV330Device.Status.onStart" )
            }
            override fun onComplete(data: MutableMap<String, Any>) {
                Logs.debug(TAG, "VV330Device.Status.onComplete " + data.values.joinToString( "|"))
                val patchStatusInfo = data["data"] as PatchStatusInfo
                // The when lists both enum values, so sampleRate is always 128 or 250 after this
                // reply.
                sampleRate = when(patchStatusInfo.sampleFrequency){
                    PatchStatusInfo.SampleFrequency._128 -> 128
                    PatchStatusInfo.SampleFrequency._250 -> 250
                }

                setActive(patchStatusInfo.leadOn)
                battery = patchStatusInfo.batteryInfo.percent
                // Selected means charging, whether or not charging has finished.
                setSelected((patchStatusInfo.batteryInfo.status == BatteryInfo.ChargeStatus.INCHARGING_NOT_COMPLETE)
                        || (patchStatusInfo.batteryInfo.status == BatteryInfo.ChargeStatus.INCHARGING_COMPLETE));
                notifyOnDeviceStatusUpdate()
            }
            override fun onError(code: Int, msg: String) {
                Logs.debug(TAG,"VV330Device.Status.onError: $msg")
            }
        })
    }

    private fun requestClock(){
        CommandClient.sendWithDefaultTimeout(device, 1006, object : Callback {
            override fun onStart() {
                Logs.debug(TAG,"VV330Device.Clock.onStart")
            }
            override fun onComplete(data: MutableMap<String, Any>?) {
                Logs.debug(TAG, "VV330Device.Clock.onComplete " + data?.values?.joinToString( "|"))
            }
            override fun onError(code: Int, msg: String) {
                Logs.debug(TAG,"VV330Device.Clock.onError: " + msg)
            }
        })
    }

    /**
     * Null until the firmware reply arrives, and cleared again by disconnect.
     */
    var manager: VV330Manager? = null
    var sampleRate = 128
    var firmwareVersion = ""
    /**
     * Four zeros until the firmware reply is parsed.
     */
    var versionParts = listOf(0,0,0,0)

    override fun connect() {
        try {
            Logs.info(TAG, "VV330Device.connect :: connecting: " + device!!.name)
            // Up to 3 retries with a 10 000 ms timeout each.
            val options = BleConnectOptions.Builder()
                .setConnectRetry(3)
                .setConnectTimeout(10000)
                .build()

            // Listeners hear about connecting before the SDK call. If that call throws, the error
            // is only logged and no connection-error event follows.
            notifyOnDeviceConnecting()

            VitalClient.getInstance().connect(device, options, connectListener)
        }
        catch(ex:Exception){
            Logs.error(TAG, ex, "VV330Device.connect ::cannot connect to vv330")
        }
    }

    override fun start() {
        // A second start() while started does nothing. Otherwise status becomes PREPARING and the
        // three replies arrive through their own callbacks.
        if(isStarted)return
        status = Status.PREPARING
        Logs.info(TAG,"VV330Device.start" )
        VitalClient.getInstance().registerDataReceiver(device, this );
        requestClock()
        requestPatchStatus()
        requestFirmwareVersion()
    }

    override fun stop() {

        if(!isStarted)return
        Logs.info(TAG,"VV330Device.stop" )

        // The receiver is unregistered before the command is sent, so samples stop at once even if
        // the command fails.
        VitalClient.getInstance().unregisterDataReceiver(device)

        CommandClient.sendWithDefaultTimeout(device, 1010, object : Callback {
            override fun onStart() {
                Logs.debug(TAG,"VV330Device.StopSampling.onStart" )
            }
            override fun onComplete(map: MutableMap<String, Any>?) {
                Logs.debug(TAG, "VV330Device.StopSampling.onComplete")
                notifyOnDeviceMeasureStopped()

                // Disconnect happens only when the command completes. On error the device stays
                // connected.
                disconnect()
            }

            override fun onError(code: Int, msg: String) {
                Logs.debug(TAG,"VV330Device.StopSampling.onError: $msg")
            }
        })
    }

    override fun disconnect() {
        Logs.info(TAG,"VV330Device.disconnect" )

        VitalClient.getInstance().disconnect(device)

        // When a manager exists, it is cleared without a disconnected event. A later call, or the
        // SDK onDisconnected callback, raises that event.
        if(manager!=null){
            manager = null
        }
        else{
            notifyOnDeviceDisconnected();
        }
    }

    /**
     * 60 000 ms, that is one minute.
     */
    override var maxConnectionTime = 1000*60L

    private var connectListener = object : BluetoothConnectListener {
        override fun onConnected(dev: com.brirotro.sdk.model.Device) {
            Logs.info(TAG, "VV330Device.onConnected: ${dev.name}")
        }

        override fun onServiceReady(dev: com.brirotro.sdk.model.Device){
            Logs.info(TAG, "VV330Device.onServiceReady: ${dev.name}")
        }

        override fun onEnableNotify(dev: com.brirotro.sdk.model.Device){
            Logs.info(TAG, "VV330Device.onEnableNotify: ${dev.name}")
        }

        override fun onStart(dev: com.brirotro.sdk.model.Device) {
            Logs.info(TAG, "VV330Device.onStart: ${dev.name}");
        }

        override fun onDeviceReady(dev: com.brirotro.sdk.model.Device) {
            Logs.info(TAG, "VV330Device.onDeviceReady :: ${dev.name}");
            // The guard stops repeated ready callbacks from raising connected events twice.
            if(status != Status.CONNECTED) {
                status = Status.CONNECTED
                notifyOnDeviceConnected();
            }
        }

        override fun onError(dev: com.brirotro.sdk.model.Device?, code: Int, message: String?) {
            Logs.error(TAG, "VV330Device.onError :: $code: $message" )
            status = Status.DISCONNECTED
            // On a device that is not linked, the error is not reported as such. disconnect is
            // tried, and any exception it throws is logged.
            if(!linked){
                Logs.error(TAG, "VV330Device.onError :: invalid status, error on unlinked device. Try to disconnect." )
                try {
                    disconnect()
                } catch (e: Exception){
                    Logs.error(TAG, e, "VV330Device.onError :: error while disconnecting ")
                }
                return
            }

            // Code 16 is reported as a plain disconnect. Any other code becomes a connection
            // error, with "unknown error" when there is no message.
            if(code == 16){
                notifyOnDeviceDisconnected()
            }
            else {
                notifyOnDeviceConnectionError(code, message
                    ?: "unknown error")
            }
        }

        override fun onDisconnected(dev: com.brirotro.sdk.model.Device?, isActive: Boolean) {
            Logs.error(TAG,"VV330Device.onDisconnected" )
            notifyOnDeviceDisconnected();
        }
    };

    override fun onBatteryChange(dev: com.brirotro.sdk.model.Device, result: Map<String, Any>) {
        val batteryInfo = result["data"] as BatteryInfo
        // A status event is raised only when the percentage changes. The charging flag below is
        // updated without its own event.
        if(battery != batteryInfo.percent){
            battery = batteryInfo.percent
            notifyOnDeviceStatusUpdate()
        }
        setSelected((batteryInfo.status == BatteryInfo.ChargeStatus.INCHARGING_NOT_COMPLETE)
                || (batteryInfo.status == BatteryInfo.ChargeStatus.INCHARGING_COMPLETE));
    }

    override fun onFlashStatusChange(dev: com.brirotro.sdk.model.Device, value: Int) {
    }

    /**
     * Unlike battery, every lead change raises a status event, even when the value is the same.
     */
    override fun onLeadStatusChange(dev: com.brirotro.sdk.model.Device, isLeadOn: Boolean) {
        setActive(isLeadOn)
        Logs.info(TAG, "VV330Device.onLeadStatusChange:: attached: ${isActive()}");
        notifyOnDeviceStatusUpdate();
    }

    override fun onReceiveData(device: com.brirotro.sdk.model.Device, result: Map<String, Any>) {
        val sampleData = result["data"] as SampleData

        // Samples taken while the lead is off are dropped completely.
        if (sampleData.isLeadOn) {
            val parameters = Ecg330Data(this, sampleData);
            // A valid sample always updates the parameters. Offline samples skip the waveform
            // path.
            if(parameters.isValid) {
                update(parameters.getParameters())
                if(!parameters.offline) {
                    sampleProcessor.handleSample(sampleData)
                }
            }
        }
    }

    /**
     * Selectable is used here to show charging state.
     */
    override fun isSelected() = charging

    override fun setSelected(selected: Boolean) {
        charging = selected
    }

    private var charging = false

    /**
     * Activatable is used here to show lead-on state.
     */
    override fun isActive() = leadOn

    override fun setActive(active: Boolean) {
        leadOn = active
    }

    var leadOn = false

    companion object {

        val TAG: String = EcgDevice::class.java.simpleName
    }
}
