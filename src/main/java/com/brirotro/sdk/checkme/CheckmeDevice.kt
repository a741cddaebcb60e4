/*
 * Bridges a BLE device handled by VitalClient into the gateway device model. start registers this
 * object as the device's data receiver and sets status PREPARING. connect drops any existing link
 * and reconnects, routing link events to connectListener, which sets status and notifies
 * listeners. onReceiveData turns each result map into SpO2, pulse rate and steps parameters and
 * pushes them with update, then tracks battery and charging, notifying a status update only when
 * either changes. The Selectable flag set by setSelected and read by isSelected is stored in
 * charging and carries the charging state.
 */
package com.brirotro.sdk.checkme

import com.dorsaza.app.digistatgateway.wearable.core.parameter.Parameter
import com.brirotro.sdk.DataReceiveListener
import com.brirotro.sdk.VitalClient
import com.brirotro.sdk.ble.BluetoothConnectListener
import com.brirotro.sdk.common.ble.connect.BleConnectOptions
import com.brirotro.sdk.device8.Selectable
import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.model.Device
import com.brirotro.sdk.parameter.HrParameter
import com.brirotro.sdk.parameter.Spo2Parameter
import com.brirotro.sdk.parameter.StepsParameter

class CheckmeDevice(val device: Device) : com.dorsaza.app.digistatgateway.wearable.core.device.Device(device.id, device.rssi), DataReceiveListener, Selectable {
    companion object {
        val TAG = CheckmeDevice::class.java.simpleName
    }

    /**
     * Backs both isSelected and setSelected; onReceiveData writes the derived charging state into
     * it through setSelected.
     */
    private var charging = false

    /**
     * Connect BLE event listener
     */
    private val connectListener: BluetoothConnectListener = object : BluetoothConnectListener {
        override fun onStart(dev: Device) {
            Logs.info(TAG, "CheckmeDevice.BluetoothConnectListener.onStart: ${dev.name}")
        }

        override fun onConnected(dev: Device) {
            Logs.info(TAG, "CheckmeDevice.BluetoothConnectListener.onConnected: ${dev.name}")
        }

        override fun onServiceReady(dev: Device) {
            Logs.info(TAG, "CheckmeDevice.BluetoothConnectListener.onServiceReady: ${dev.name}")
        }

        override fun onEnableNotify(dev: Device) {
            Logs.info(TAG, "CheckmeDevice.BluetoothConnectListener.onEnableNotify: ${dev.name}")
        }

        override fun onDeviceReady(dev: Device) {
            Logs.info(TAG, "CheckmeDevice.BluetoothConnectListener.onDeviceReady: ${dev.name}")
            // Repeated ready events notify connection only once, until status leaves CONNECTED.
            if (status != Status.CONNECTED) {
                status = Status.CONNECTED
                notifyOnDeviceConnected()
            }
        }

        override fun onDisconnected(device: Device?, needReconnect: Boolean) {
            Logs.error(TAG, "CheckmeDevice.BluetoothConnectListener.onDisconnected disconnected")

            notifyOnDeviceDisconnected()
        }

        override fun onError(dev: Device, errorCode: Int, errorMessage: String?) {
            Logs.error(TAG, "CheckmeDevice.BluetoothConnectListener.onError $errorCode: $errorMessage")
            // Any error marks the device disconnected; for an unlinked device the link is dropped
            // and listeners are not told of the error.
            status = Status.DISCONNECTED
            if (!linked) {
                Logs.error(TAG, "CheckmeDevice.BluetoothConnectListener.onError invalid status, error on unlinked device. Try to disconnect.")
                try {
                    disconnect()
                } catch (e: Exception) {
                    Logs.error(TAG, e, "CheckmeDevice.BluetoothConnectListener.onError error while disconnecting ")
                }
                return
            }
            // A null message is replaced, so listeners always receive text.
            notifyOnDeviceConnectionError(errorCode, errorMessage ?: "unknown error")
        }

    }

    override fun reset() {

    }

    override fun connect() {
        try {
            Logs.info(TAG, "CheckmeDevice.connect connecting: ${device.name}")
            // Any link VitalClient holds for this device is dropped before reconnecting.
            VitalClient.getInstance().disconnect(device)

            // Retry count 3 and a connect timeout of 10000 ms.
            val bleOptions = BleConnectOptions.Builder()
                    .setConnectRetry(3)
                    .setConnectTimeout(10000L)
                    .build()
            // Listeners hear connecting before the connect call, so connectListener callbacks come
            // after it.
            notifyOnDeviceConnecting()
            VitalClient.getInstance().connect(device, bleOptions, connectListener)
        } catch (e: Exception) {
            Logs.error(TAG, e, "CheckmeDevice.connect :: error")
        }
    }

    override fun setSelected(selected: Boolean) {
        charging = selected
    }

    override fun disconnect() {
        VitalClient.getInstance().disconnect(device)
    }

    override fun onFlashStatusChange(dev: Device, flashStatus: Int) {

    }

    override fun onReceiveData(device: Device, result: Map<String, Any>) {
        Logs.debug(TAG, "CheckmeDevice.onReceiveData")
        val list = ArrayList<Parameter>()

        // Each field is read by a cast inside try; a missing or wrongly typed entry keeps its
        // default of false or 0.
        var flash = false
        try { flash = result["flash"] as Boolean } catch (e: Exception) { }
        var time: Long = 0
        try { time = result["time"] as Long } catch (e: Exception) { }

        var spo2 = 0
        try { spo2 = result["spo2"] as Int } catch (e: Exception) { }
        // A zero SpO2 emits nothing; other values outside 51..100 still get a parameter, because
        // the range check sits in Spo2Parameter.isSupported.
        if (spo2 != 0) {
            val p = Spo2Parameter(spo2, info.source)
            p.isDirty = flash
            p.timestamp = time
            list.add(p)
        }

        var pr = 0
        try { pr = result["pr"] as Int } catch (e: Exception) { }
        // Pulse rate must be positive and not 0xFF; for example 72 gives an HrParameter, while 0
        // or 255 gives none.
        if (pr > 0 && pr != 0xFF) {
            val p = HrParameter(pr, info.source)
            p.isDirty = flash
            p.timestamp = time
            list.add(p)
        }

        var steps = 0
        try { steps = result["steps"] as Int } catch (e: Exception) { }
        if (steps != 0) {
            val p = StepsParameter(steps, info.source)
            p.isDirty = flash
            p.timestamp = time
            list.add(p)
        }

        // update runs only when at least one parameter was built, so a sample with zero SpO2,
        // pulse and steps sends nothing.
        if (list.isNotEmpty()) {
            update(list)
        }

        var newBattery = 0
        try { newBattery = result["battery"] as Int } catch (e: Exception) { }
        var newCharging = 0
        try { newCharging = result["chargingStatus"] as Int } catch (e: Exception) { }
        // chargingStatus 0 or 1 counts as charging and any other value as not; a missing entry
        // leaves 0, so it counts as charging.
        val isCharging = (newCharging == 0 || newCharging == 1)
        // Compared before the old values are overwritten: battery staying 80 with charging
        // unchanged notifies nothing, while 80 to 79 notifies.
        var notify = (isSelected() != isCharging)
        notify = notify || (battery != newBattery)

        battery = newBattery
        setSelected(isCharging)
        if (notify) {
            notifyOnDeviceStatusUpdate()
        }
    }

    override fun start() {
        // Returns early when isStarted already holds, so status is not reset to PREPARING.
        if(isStarted) {
            return
        }
        status = Status.PREPARING

        Logs.info(TAG, "CheckmeDevice.start")
        // Registers this object as the device's DataReceiveListener, the route by which
        // onReceiveData is reached.
        VitalClient.getInstance().registerDataReceiver(device, this)
    }

    override fun stop() {

    }

    override fun isSelected(): Boolean {
        return charging
    }
}
