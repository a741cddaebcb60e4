package com.brirotro.sdk.health2

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import com.brirotro.sdk.oi.BleManager2
import java.util.UUID
import no.nordicsemi.android.ble.BleManager
import no.nordicsemi.android.ble.data.Data

/**
 * Connects to a health sensor and routes temperature, heart rate, pulse oximeter and battery
 * values to the matching GattCallbackBase method.
 */
internal class HealthBleManager(ctx: Context) : BleManager2<GattCallbackBase>(ctx) {
    private var heartRateCharacteristic: BluetoothGattCharacteristic? = null
    private var temperatureCharacteristic: BluetoothGattCharacteristic? = null
    private var pulseOximeterCharacteristic: BluetoothGattCharacteristic? = null
    private var batteryCharacteristic: BluetoothGattCharacteristic? = null

    private var ready: Boolean = true

    override fun getGattCallback(): BleManager.BleManagerGattCallback {
        return object : BleManager.BleManagerGattCallback() {
            override fun initialize() {
                // Callbacks are registered before notifications and indications are enabled below,
                // so the first value after enabling already has a handler.
                setIndicationCallback(temperatureCharacteristic).setCallback { device: BluetoothDevice, data: Data ->
                    (mCallbacks as GattCallbackBase).onTemperatureMeasurement(
                        device,
                        data.vvm()
                    )
                }
                setNotificationCallback(pulseOximeterCharacteristic).setCallback { device: BluetoothDevice, data: Data ->
                    (mCallbacks as GattCallbackBase).onPulseOximeterMeasurement(
                        device,
                        data.vvm()
                    )
                }

                // This uses the same handler as the notification callback above. The pulse
                // oximeter characteristic is subscribed both ways, so values arrive whichever
                // property it uses.
                setIndicationCallback(pulseOximeterCharacteristic).setCallback { device: BluetoothDevice, data: Data ->
                    (mCallbacks as GattCallbackBase).onPulseOximeterMeasurement(
                        device,
                        data.vvm()
                    )
                }

                setNotificationCallback(heartRateCharacteristic).setCallback { device: BluetoothDevice, data: Data ->
                    (mCallbacks as GattCallbackBase).onHeartRateMeasurement(
                        device,
                        data.vvm()
                    )
                }

                setNotificationCallback(batteryCharacteristic).setCallback { device: BluetoothDevice, data: Data ->
                    (mCallbacks as GattCallbackBase).onBatteryLevel(
                        device,
                        data.vvm()
                    )
                }


                // Battery notifications are requested even though the battery service is not
                // needed to pass the support check.
                enableIndications(temperatureCharacteristic).vvk()
                enableNotifications(pulseOximeterCharacteristic).vvk()
                enableIndications(pulseOximeterCharacteristic).vvk()
                enableNotifications(heartRateCharacteristic).vvk()
                enableNotifications(batteryCharacteristic).vvk()

            }

            /**
             * Each characteristic is looked up only if its service exists. A missing service
             * leaves that field untouched.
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

                // The MTU is requested whether or not the check below succeeds.
                requestMtu(260).vvk()

                // A device without a battery service is still accepted as long as the temperature,
                // heart rate and pulse oximeter characteristics were found.
                return ((temperatureCharacteristic != null) &&
                        (heartRateCharacteristic != null) &&
                        pulseOximeterCharacteristic != null)
            }

            override fun onDeviceDisconnected() {
                heartRateCharacteristic = null
                temperatureCharacteristic = null
                ready = true
            }

            override fun onServicesInvalidated() {
            }
        }
    }

    /**
     * These are Bluetooth SIG 16-bit assigned numbers placed on the Bluetooth base UUID
     * 0000xxxx-0000-1000-8000-00805f9b34fb.
     */
    companion object {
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

        internal val BATTERY_SERVICE_UUID: UUID =
            UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb")
        internal val BATTERY_LEVEL_UUID: UUID =
            UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb")

        val TAG: String = HealthBleManager::class.java.simpleName
    }
}
