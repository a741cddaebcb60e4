/*
 * Finds two GATT characteristics on the peripheral, one in a primary service and one in a data
 * service, and subscribes to both once the link is up. isRequiredServiceSupported runs first: it
 * caches the characteristics in fields and queues a 260-byte MTU request. initialize then runs,
 * attaching a data callback and enabling indications and notifications on the cached fields.
 * Payloads go to the listener's onDataReceived. A disconnect clears the cache, so each new
 * connection looks the characteristics up again.
 */
package com.brirotro.sdk.device9

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import com.brirotro.sdk.ble.BleManager2
import no.nordicsemi.android.ble.BleManager
import java.util.UUID

internal class R813BleManager(ctx: Context) : BleManager2<R813DataListener>(ctx)
{
    companion object
    {
        val tag = R813BleManager::class.java.simpleName

        private val primaryServiceUuid = UUID.fromString("0000181B-0000-1000-8000-00805f9b34fb")

        private val indicationCharacteristicUuid = UUID.fromString("00002a9c-0000-1000-8000-00805f9b34fb")

        private val dataServiceUuid = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")

        private val dataCharacteristicUuid = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb")

    }

    private var notifyCharacteristic: BluetoothGattCharacteristic? = null
    private var indicateCharacteristic: BluetoothGattCharacteristic? = null

    private var needsSetup = true

    override fun getGattCallback(): BleManager.BleManagerGattCallback
    {
        return object : BleManager.BleManagerGattCallback()
        {
            override fun initialize()
            {
                // Only the indication characteristic gets a data callback; each payload's byte
                // array is passed on with the device it came from.
                setIndicationCallback(indicateCharacteristic).with { device, data -> mCallbacks.onDataReceived(device, data.getValue() ) }

                enableIndications(indicateCharacteristic).enqueue()
                enableNotifications(notifyCharacteristic).enqueue()
            }

            override fun isRequiredServiceSupported(gatt: BluetoothGatt): Boolean
            {
                val primaryService = gatt.getService(primaryServiceUuid)
                if (null != primaryService)
                {
                    indicateCharacteristic = primaryService.getCharacteristic(indicationCharacteristicUuid)
                }
                val dataService = gatt.getService(dataServiceUuid)
                if (null != dataService)
                {
                    notifyCharacteristic = dataService.getCharacteristic(dataCharacteristicUuid)
                }
                // The MTU request is queued whether or not either service was found.
                requestMtu(260).enqueue()

                // Both characteristics must be present; if either is missing, the device is
                // treated as unsupported and initialize is not reached.
                return null != indicateCharacteristic && null != notifyCharacteristic
            }

            override fun onDeviceDisconnected()
            {
                // Cleared so that values from one connection are not reused on the next.
                notifyCharacteristic = null
                indicateCharacteristic = null
                needsSetup = true
            }

            override fun onServicesInvalidated()
            {
            }
        }
    }
}
