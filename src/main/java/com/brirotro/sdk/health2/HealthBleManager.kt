/*
 * Connects to a health sensor through the Nordic BLE library and forwards temperature, pulse
 * oximetry, heart rate and battery values to the matching mCallbacks method. The library calls
 * isRequiredServiceSupported first. Its lookups fill the nullable characteristic fields, which
 * initialize then uses to attach callbacks and enqueue enable requests, so that order is required.
 * A device is accepted only when the temperature, heart rate and pulse oximeter characteristics
 * are all found, and battery is optional. On disconnect the fields are cleared so the next
 * connection looks them up again.
 */
package com.brirotro.sdk.health2

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import com.brirotro.sdk.ble.BleManager2
import java.util.UUID
import no.nordicsemi.android.ble.BleManager
import no.nordicsemi.android.ble.data.Data

class HealthBleManager(ctx: Context) : BleManager2<GattCallbackBase>(ctx) {
    /**
     * The characteristic fields stay null until isRequiredServiceSupported finds them, and they
     * return to null on disconnect.
     */
    private var heartRateCharacteristic: BluetoothGattCharacteristic? = null
    private var temperatureCharacteristic: BluetoothGattCharacteristic? = null
    private var pulseOximeterCharacteristic: BluetoothGattCharacteristic? = null
    private var batteryCharacteristic: BluetoothGattCharacteristic? = null

    private var ready: Boolean = true

    override fun getGattCallback(): BleManager.BleManagerGattCallback {
        return object : BleManager.BleManagerGattCallback() {
            /**
             * This runs only after isRequiredServiceSupported returned true, so the three required
             * characteristics are set here, while batteryCharacteristic may still be null.
             */
            override fun initialize() {
                setIndicationCallback(temperatureCharacteristic).with { device: BluetoothDevice, data: Data ->
                    mCallbacks.onTemperatureReceived(
                        device,
                        data.value
                    )
                }
                // The pulse oximeter characteristic gets both a notification and an indication
                // callback, both routed to onPulseOximetryReceived, so data arrives whichever way
                // the device sends it.
                setNotificationCallback(pulseOximeterCharacteristic).with { device: BluetoothDevice, data: Data ->
                    mCallbacks.onPulseOximetryReceived(
                        device,
                        data.value
                    )
                }

                setIndicationCallback(pulseOximeterCharacteristic).with { device: BluetoothDevice, data: Data ->
                    mCallbacks.onPulseOximetryReceived(
                        device,
                        data.value
                    )
                }

                setNotificationCallback(heartRateCharacteristic).with { device: BluetoothDevice, data: Data ->
                    mCallbacks.onHeartRateReceived(
                        device,
                        data.value
                    )
                }

                setNotificationCallback(batteryCharacteristic).with { device: BluetoothDevice, data: Data ->
                    mCallbacks.onBatteryReceived(
                        device,
                        data.value
                    )
                }


                // The enable requests are queued after every callback is attached, so the first
                // values sent after enabling already have a handler.
                enableIndications(temperatureCharacteristic).enqueue()
                enableNotifications(pulseOximeterCharacteristic).enqueue()
                enableIndications(pulseOximeterCharacteristic).enqueue()
                enableNotifications(heartRateCharacteristic).enqueue()
                enableNotifications(batteryCharacteristic).enqueue()

            }

            /**
             * Each service that is missing simply leaves its field null. The decision is made only
             * by the return expression at the end.
             */
            override fun isRequiredServiceSupported(gatt: BluetoothGatt): Boolean {
                val thermometerService = gatt.getService(THERMOMETER_SERVICE_UUID)
                if (thermometerService != null) {
                    temperatureCharacteristic =
                        thermometerService.getCharacteristic(TEMPERATURE_MEASUREMENT_UUID)
                }
                val heartRateService = gatt.getService(HEART_RATE_SERVICE_UUID)
                if (heartRateService != null) {
                    heartRateCharacteristic =
                        heartRateService.getCharacteristic(HEART_RATE_MEASUREMENT_UUID)
                }

                val pulseOximeterService = gatt.getService(PULSE_OXIMETER_SERVICE_UUID)
                if (pulseOximeterService != null) {
                    pulseOximeterCharacteristic = pulseOximeterService.getCharacteristic(
                        PULSE_OXIMETER_FEATURES_UUID
                    )
                }

                val batteryService = gatt.getService(BATTERY_SERVICE_UUID)
                if (batteryService != null) {
                    batteryCharacteristic = batteryService.getCharacteristic(
                        BATTERY_LEVEL_UUID
                    )
                }

                // The MTU request is queued here, ahead of the enable requests queued in
                // initialize. With an MTU of 260, one notification can carry up to 257 bytes of
                // value after the 3-byte ATT header.
                requestMtu(260).enqueue()

                // The battery characteristic is left out of this check, so a device without a
                // battery service is still accepted.
                return ((temperatureCharacteristic != null) &&
                        (heartRateCharacteristic != null) &&
                        pulseOximeterCharacteristic != null)
            }

            /**
             * Clearing the fields keeps characteristic objects from an old GATT connection from
             * being reused by the next initialize.
             */
            override fun onDeviceDisconnected() {
                heartRateCharacteristic = null
                temperatureCharacteristic = null
                pulseOximeterCharacteristic = null
                batteryCharacteristic = null
                ready = true
            }

            override fun onServicesInvalidated() {
            }
        }
    }

    companion object {
        /**
         * Every UUID uses the Bluetooth base UUID 0000xxxx-0000-1000-8000-00805f9b34fb, with a
         * 16-bit assigned number in place of xxxx.
         */
        internal val THERMOMETER_SERVICE_UUID: UUID =
            UUID.fromString("00001809-0000-1000-8000-00805f9b34fb")
        internal val TEMPERATURE_MEASUREMENT_UUID: UUID =
            UUID.fromString("00002a1c-0000-1000-8000-00805f9b34fb")

        internal val HEART_RATE_SERVICE_UUID: UUID =
            UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb")
        internal val HEART_RATE_MEASUREMENT_UUID: UUID =
            UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb")

        internal val PULSE_OXIMETER_SERVICE_UUID: UUID =
            UUID.fromString("00001822-0000-1000-8000-00805f9b34fb")

        internal val PULSE_OXIMETER_FEATURES_UUID: UUID =
            UUID.fromString("00002a5f-0000-1000-8000-00805f9b34fb")

        /**
         * The uppercase F makes no difference, because UUID.fromString parses hex digits
         * case-insensitively and this value equals its lowercase form.
         */
        internal val BATTERY_SERVICE_UUID: UUID =
            UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb")
        internal val BATTERY_LEVEL_UUID: UUID =
            UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb")

        val TAG: String = HealthBleManager::class.java.simpleName
    }
}
