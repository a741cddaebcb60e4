/*
 * Wraps a BLE device as a gateway Device. It opens a Connection to the BleDevice2, sends short
 * command frames and hands every received byte array to M4000Parser, which reports back through
 * the M4000Callback overrides. After connecting it waits 500 ms and sends the measure command, and
 * device ID and battery replies schedule their follow-up commands one second later. A five-second
 * poll reopens the connection once it reports disconnected, until disconnect cancels the poll.
 */
package com.brirotro.sdk.m4000

import com.dorsaza.app.digistatgateway.common.RepeatingCall
import com.dorsaza.app.digistatgateway.wearable.core.device.Device
import com.dorsaza.app.digistatgateway.wearable.core.parameter.Parameter
import com.brirotro.sdk.ble2.BleDevice2
import com.brirotro.sdk.ble2.Connection
import com.brirotro.sdk.ble2.ConnectionCallback
import com.brirotro.sdk.core3.SchedulerHolder
import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.parameter.Fef2575Parameter
import com.brirotro.sdk.parameter.Fev075Parameter
import com.brirotro.sdk.parameter.Fev10Parameter
import com.brirotro.sdk.parameter.Fev1Parameter
import com.brirotro.sdk.parameter.Fev1PbParameter
import com.brirotro.sdk.parameter.Fev1PercParameter
import com.brirotro.sdk.parameter.Fev1TenthParameter
import com.brirotro.sdk.parameter.PefParameter
import com.brirotro.sdk.parameter.PefPbParameter
import com.brirotro.sdk.parameter.PefPercParameter
import java.io.IOException

/**
 * The RSSI is read while building the base Device, and 0 is used if that read throws.
 */
class M4000Device(val device: BleDevice2) : Device(
    device.address,
    try { device.callback.rssi } catch (ex: Exception) { 0 }
), ConnectionCallback, M4000Callback {

    companion object {
        val TAG = M4000Device::class.java.simpleName
    }

    // Polls the connection; in state 0 it is dropped and a new one is opened.
    private val pollTimer = RepeatingCall(5000) {
        // Nothing happens until connect has stored a connection. This device is detached as
        // listener of the old connection, and the new one is opened on the scheduler, so it is
        // assigned some time after this tick.
        try {
            if (connection != null && connection!!.state == Connection.STATE_DISCONNECTED) {
                connection!!.setListener(null)
                connection = null

                SchedulerHolder.execute { connection = device.connect(this) }
            }
        } catch (ex: Exception) { }
        true
    }

    private var connection: Connection? = null
    // The parser is given this device as its M4000Callback, so the callback overrides below are
    // how parsed frames come back.
    private var parser = M4000Parser(this)

    init {
        // serial is the MAC without separators, for example "AA:BB:CC:DD:EE:FF" gives
        // "AABBCCDDEEFF".
        serial = mac.replace(":", "")
    }

    val isConnectingState: Boolean
        get() = device.state == Connection.STATE_CONNECTING

    // connect uses this to avoid opening a second connection while a connect or disconnect is
    // already under way.
    fun isActive(): Boolean {
        return device.state == Connection.STATE_CONNECTING || device.state == Connection.STATE_DISCONNECTING
    }

    override fun start() { }

    // Frame layout shared by the four command methods: byte 2, 'G', 'V', a two-letter command,
    // byte 3, then the XOR of those six bytes. For "GB" that is 2 ^ 71 ^ 86 ^ 71 ^ 66 ^ 3 = 21, so
    // seven bytes go out. Only a stored connection is required, and unlike requestBattery and
    // sendStop the connected state is not checked.
    fun sendInit() {
        if (connection != null) {
            val com1 = 2.toByte()
            val com2 = 'G'.code.toByte()
            val com3 = 'V'.code.toByte()
            val com4 = 'G'.code.toByte()
            val com5 = 'B'.code.toByte()
            val com6 = 3.toByte()

            val com = mutableListOf(com1, com2, com3, com4, com5, com6)
            // XOR checksum over the frame, appended as the last byte
            var cs = 0
            for (bt in com) {
                cs = cs xor bt.toInt()
            }
            com.add(cs.toByte())
            connection!!.send(com.toByteArray())
        }
    }

    // Sends command "DI" 500 ms after onConnected; like sendInit it needs only a stored
    // connection.
    fun startMeasure() {
        if (connection != null) {
            val com1 = 2.toByte()
            val com2 = 'G'.code.toByte()
            val com3 = 'V'.code.toByte()
            val com4 = 'D'.code.toByte()
            val com5 = 'I'.code.toByte()
            val com6 = 3.toByte()

            val com = mutableListOf(com1, com2, com3, com4, com5, com6)
            // XOR checksum over the frame, appended as the last byte
            var cs = 0
            for (bt in com) {
                cs = cs xor bt.toInt()
            }
            com.add(cs.toByte())
            connection!!.send(com.toByteArray())
        }
    }

    // Sends command "XR" only while connected, so the battery loop kept going by battery() ends by
    // itself once the link drops.
    fun requestBattery() {
        if (connection != null && connection!!.state == Connection.STATE_CONNECTED) {
            val com1 = 2.toByte()
            val com2 = 'G'.code.toByte()
            val com3 = 'V'.code.toByte()
            val com4 = 'X'.code.toByte()
            val com5 = 'R'.code.toByte()
            val com6 = 3.toByte()

            val com = mutableListOf(com1, com2, com3, com4, com5, com6)
            // XOR checksum over the frame, appended as the last byte
            var cs = 0
            for (bt in com) {
                cs = cs xor bt.toInt()
            }
            com.add(cs.toByte())
            connection!!.send(com.toByteArray())
        }
    }

    @Throws(IOException::class)
    fun sendStop() {
        if (connection != null && connection!!.state == Connection.STATE_CONNECTED) {
            val com1 = 2.toByte()
            val com2 = 'G'.code.toByte()
            val com3 = 'V'.code.toByte()
            val com4 = 'P'.code.toByte()
            val com5 = 'B'.code.toByte()
            val com6 = 3.toByte()

            val com = mutableListOf(com1, com2, com3, com4, com5, com6)
            // XOR checksum over the frame, appended as the last byte
            var cs = 0
            for (bt in com) {
                cs = cs xor bt.toInt()
            }
            com.add(cs.toByte())
            connection!!.send(com.toByteArray())
        }
    }

    // notifyOnDeviceConnecting is sent even when isActive then blocks the actual connect.
    override fun connect() {
        if (!connecting && !isConnected()) {
            Logs.info(TAG, "M4000Device:: connecting..")
            if (connection != null) {
                Logs.info(TAG, "M4000Device:: connecting.. previous state: ${connection!!.state}")
            }
            notifyOnDeviceConnecting()
            if (!isActive()) {
                try {
                    connection = device.connect(this)
                    // The poll is cancelled and then invoked, so it runs against the connection
                    // just stored.
                    pollTimer.cancel()
                    pollTimer.invoke()
                } catch (ex: Exception) {
                    Logs.error(TAG, "M4000Device.error connecting: " + ex.message)
                }
            }
        }
    }

    override fun disconnect() {
        Logs.info(TAG, "Disconnecting..")
        stop()
        // The poll is cancelled before the connection, so it cannot see the cancelled connection
        // as disconnected and open a new one.
        pollTimer.cancel()
        try {
            // A pending or open connection is cancelled whatever state the device reports. The
            // disconnect notification is sent even if cancel throws.
            if (connection != null) {
                connection!!.cancel()
            }
        } catch (_: Exception) { }
        notifyOnDeviceDisconnected()
    }

    override fun stop() { }

    override fun onDevice(data: M4000Data) {
        // Only strictly positive values become parameters, so a zero field counts as absent: pef 0
        // with fev1 2.1 yields just an Fev1Parameter. update runs even with an empty list, but
        // measure-stopped is notified only when a value was kept. Data failing isValid gives
        // measure error 500 instead.
        val params = ArrayList<Parameter>()
        if (data.isValid) {
            if (data.pef > 0) {
                params.add(PefParameter(data.pef, info.source))
            }
            if (data.fev075 > 0f) {
                params.add(Fev075Parameter(data.fev075, info.source))
            }
            if (data.fev1 > 0f) {
                params.add(Fev1Parameter(data.fev1, info.source))
            }
            if (data.fev10 > 0f) {
                params.add(Fev10Parameter(data.fev10, info.source))
            }
            if (data.fev1Tenth > 0f) {
                params.add(Fev1TenthParameter(data.fev1Tenth, info.source))
            }
            if (data.fef2575 > 0f) {
                params.add(Fef2575Parameter(data.fef2575, info.source))
            }
            if (data.fev1Pb > 0f) {
                params.add(Fev1PbParameter(data.fev1Pb, info.source))
            }
            if (data.pefPb > 0) {
                params.add(PefPbParameter(data.pefPb, info.source))
            }
            if (data.fev1Perc > 0) {
                params.add(Fev1PercParameter(data.fev1Perc, info.source))
            }
            if (data.pefPerc > 0) {
                params.add(PefPercParameter(data.pefPerc, info.source))
            }

            update(params)

            if (params.isNotEmpty()) {
                notifyOnDeviceMeasureStopped()
            }
        } else {
            notifyOnDeviceMeasureError(500, "invalid measure")
        }
    }

    override fun onConnectFailed(conn: Connection, message: String) {
        notifyOnDeviceConnectionError(408, message)
    }

    override fun onConnected(conn: Connection) {
        Logs.info(TAG, "M4000 connected")
        notifyOnDeviceConnected()
        // startMeasure runs on the scheduler after 500 ms and does nothing if the connection has
        // been cleared by then.
        SchedulerHolder.executeAfter(500) { startMeasure() }
    }

    // The connection stays stored, so the poll sees it disconnected and reconnects unless
    // disconnect has cancelled the poll.
    override fun onDisconnected(conn: Connection, message: String?) {
        Logs.info(TAG, "M4000 disconnected")
        notifyOnDeviceDisconnected()
    }

    override fun onDataReceived(conn: Connection, data: ByteArray) {
        Logs.debug(TAG, "M4000::received:: " + data.joinToString())
        parser.parse(data)
    }

    override fun onSendProgress(conn: Connection, bytesSent: Int, bytesTotal: Int) { }

    override fun onReceiveProgress(conn: Connection, bytesReceived: Int, bytesTotal: Int) { }

    override fun onPacketSizeChanged(conn: Connection, packetSize: Int) { }

    fun onConnectionStateChanged(conn: Connection, status: Int, newState: Int) { }

    override fun onMtuChanged(conn: Connection, mtu: Int) { }

    // This reads the BleDevice2 state, not the stored connection's, so it can differ from what the
    // poll checks.
    override fun isConnected(): Boolean {
        return device.state == Connection.STATE_CONNECTED
    }

    override fun ack() {
        Logs.verbose(TAG, "M4000:: ACK received")
    }

    override fun nack() {
        Logs.verbose(TAG, "M4000:: NACK received")
    }

    override fun battery(battery: Int) {
        Logs.verbose(TAG, "M4000:: battery received $battery")
        // Each battery reply schedules the next request one second later, which keeps a one-second
        // battery poll running while replies arrive and the link stays connected.
        SchedulerHolder.executeAfter(1000) { requestBattery() }
    }

    override fun deviceId(deviceID: String) {
        Logs.verbose(TAG, "M4000:: deviceID received $deviceID")
        // A device ID reply is answered with the "GB" init command one second later.
        SchedulerHolder.executeAfter(1000) { sendInit() }
    }
}
