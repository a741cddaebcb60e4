/*
 * Wraps one scanned Bluetooth LE medical sensor as a Device. connect() requests a bond and opens a
 * connection through a HealthBleManager that is created once, on the first connect, and then
 * reused. That manager reports connection and bonding events to gattCallback, which turns them
 * into notify* calls. Incoming heart-rate, pulse-oximetry and temperature bytes go to the matching
 * parser, and battery bytes are read inline. The update* overrides turn numeric readings into
 * Parameter objects and pass them to update. disconnect() uses the manager built by connect().
 */
package com.brirotro.sdk.health2

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import com.dorsaza.app.digistatgateway.wearable.core.device.Device
import com.dorsaza.app.digistatgateway.wearable.core.parameter.Parameter
import com.brirotro.sdk.bluetooth.BluetoothBondHelper
import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.parameter.BodyTempParameter
import com.brirotro.sdk.parameter.HrParameter
import com.brirotro.sdk.parameter.RriArrayParameter
import com.brirotro.sdk.parameter.Spo2Parameter
import java.lang.ref.WeakReference
import no.nordicsemi.android.support.v18.scanner.ScanResult

class BluetoothMedDevice(ctx: Context, result: ScanResult): Device(result.device.address, result.rssi), DeviceListener {

    companion object {
        private val TAG: String = BluetoothMedDevice::class.java.simpleName
    }

    /**
     * Holds the application context weakly. If it has been collected, connect does nothing after
     * notifying connecting, and disconnect skips bond removal.
     */
    val contextRef = WeakReference(ctx.applicationContext)
    override var maxConnectionTime: Long = 1000 * 20

    init {
        // serial is the MAC without separators, so "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF".
        serial = mac.replace(":", "")
    }

    lateinit var manager: HealthBleManager

    /**
     * Each parser is given this device, so it can call back on it.
     */
    private var heartRateParser: HeartRateParser = HeartRateParser(this)
    private var temperatureParser: TemperatureParser = TemperatureParser(this)
    private var pulseOximetryParser: PulseOximetryParser = PulseOximetryParser(this)

    override fun connect() {
        // When already connected, no notification is sent and no new connection is queued.
        if(!isConnected()) {
            notifyOnDeviceConnecting()
            contextRef.get()?.let { ctx ->
                val adapter = (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
                val device = adapter.getRemoteDevice(mac)
                // A bond is requested on every connect attempt, whatever the linked flag says.
                device.createBond()

                // The manager and its callback are set up only once, so repeated connects reuse
                // the same instance and never register gattCallback twice.
                if (!::manager.isInitialized) {
                    manager = HealthBleManager(ctx)
                    manager.setGattCallbacks(gattCallback)
                }

                // The request is asynchronous: it retries up to 3 times, 100 ms apart, and the
                // outcome arrives through gattCallback rather than as a return value.
                manager.connect(device)
                    .useAutoConnect(true)
                    .retry(3, 100)
                    .enqueue()
            }
        }
    }

    override fun disconnect() {
        // The disconnect is queued before close releases the manager.
        manager.disconnect().enqueue()
        manager.close()

        contextRef.get()?.let { ctx ->
            if(!linked){
                BluetoothBondHelper.removeBond(ctx, this)
            }
        }
    }

    private val gattCallback = object : GattCallbackBase() {

        override fun onDeviceConnected(device: BluetoothDevice) {
            Logs.debug(TAG, "onDeviceConnected")
            notifyOnDeviceConnected()
        }

        override fun onDeviceConnecting(device: BluetoothDevice) {
            Logs.debug(TAG, "onDeviceConnecting")
            // For linked devices, a bond that has been lost is requested again. onBondingRequired
            // and onLinkLossOccurred repeat the same check.
            if (linked && device.bondState != BluetoothDevice.BOND_BONDED) {
                device.createBond()
            }
        }

        override fun onBonded(device: BluetoothDevice) {
            Logs.debug(TAG, "CMedDevice::onBonded")
            // The same fixed PIN is set each time a bond completes.
            val pin = "111111".toByteArray()
            device.setPin(pin)
        }

        override fun onBondingFailed(device: BluetoothDevice) {
            Logs.error(TAG, "CMedDevice::onBondingFailed")
        }

        override fun onBondingRequired(device: BluetoothDevice) {
            Logs.debug(TAG, "CMedDevice::onBondingRequired")
            if (linked && device.bondState != BluetoothDevice.BOND_BONDED) {
                device.createBond()
            }
        }

        override fun onDeviceDisconnecting(device: BluetoothDevice) {
            Logs.debug(TAG, "onDeviceDisconnecting")
        }

        override fun onDeviceDisconnected(device: BluetoothDevice) {
            Logs.warn(TAG, "onDeviceDisconnected")
            notifyOnDeviceDisconnected()
        }

        override fun onDeviceReady(device: BluetoothDevice) {
            Logs.debug(TAG, "onDeviceReady")
        }

        override fun onDeviceNotSupported(device: BluetoothDevice) {
            Logs.error(TAG, "onDeviceNotSupported")
        }

        override fun onLinkLossOccurred(device: BluetoothDevice) {
            Logs.warn(TAG, "CMedDevice::onLinkLossOccurred")
            // Link loss is reported to listeners exactly like a normal disconnection.
            notifyOnDeviceDisconnected()
            if (linked && device.bondState != BluetoothDevice.BOND_BONDED) {
                device.createBond()
            }
        }

        override fun onError(device: BluetoothDevice, message: String, errorCode: Int) {
            Logs.error(TAG, "onError $errorCode $message")
        }

        override fun onServicesDiscovered(device: BluetoothDevice, optionalServicesFound: Boolean) {
            Logs.debug(TAG, "CMedDevice::onServicesDiscovered")
        }

        override fun onHeartRateReceived(device: BluetoothDevice, bs: ByteArray?) {
            Logs.debug(TAG) { "CMED:: onHRReceived ${bs?.joinToString{ it.toString() }}" }
            // Null payloads are dropped. Non-null arrays are handed whole to the parser, and the
            // same holds for the other two data callbacks.
            bs?.let { heartRateParser.parse(it) }
        }

        override fun onPulseOximetryReceived(
            device: BluetoothDevice,
            bs: ByteArray?
        ) {
            Logs.debug(TAG) { "CMED:: onPOReceived ${bs?.joinToString{ it.toString() }}" }
            bs?.let { pulseOximetryParser.parse(it) }
        }

        override fun onTemperatureReceived(device: BluetoothDevice, bs: ByteArray?) {
            Logs.debug(TAG) { "CMED:: onTempReceived ${bs?.joinToString{ it.toString() }}" }
            bs?.let { temperatureParser.parse(it) }
        }

        override fun onBatteryReceived(device: BluetoothDevice, bs: ByteArray?) {
            Logs.debug(TAG) { "CMED:: onBatteryReceived ${bs?.joinToString{ it.toString() }}" }
            bs?.let {
                if(it.isNotEmpty()){
                    // Only the first byte is used, as a signed value from -128 to 127. Zero and
                    // unchanged values are ignored: with battery at 80, a byte of 80 does nothing,
                    // while 75 sets battery to 75 and sends one status update.
                    val batt = it[0].toInt()
                    if(batt != 0 && batt != battery){
                        battery = batt
                        notifyOnDeviceStatusUpdate()
                    }
                }
            }
        }
    }

    override fun start() {

    }

    override fun stop() {

    }

    override fun updatePulseRate(bpm: Int){
        update(Spo2Parameter(bpm, info.source))
    }

    /**
     * Heart rate is always sent. The RR interval list is added only when it is non-empty, and both
     * go out in a single update call.
     */
    override fun updateHeartRate(hr: Int, rri: List<Int>){
        val parameters = ArrayList<Parameter>()
        parameters.add(HrParameter(hr, info.source))
        if(rri.isNotEmpty()){
            parameters.add(RriArrayParameter(rri, info.source))
        }
        update(parameters)
    }

    override fun updateTemperature(temp: Float){
        update(BodyTempParameter(temp, info.source))
    }
}
