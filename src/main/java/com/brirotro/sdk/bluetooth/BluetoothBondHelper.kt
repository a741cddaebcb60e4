/*
 * Removes the system bond for a wearable device by resolving its MAC through the Bluetooth adapter
 * and passing the result to BondUtils; any failure is caught and logged rather than thrown to the
 * caller.
 */
package com.brirotro.sdk.bluetooth

import android.bluetooth.BluetoothManager
import android.content.Context
import com.dorsaza.app.digistatgateway.wearable.core.device.Device
import com.brirotro.sdk.log.Logs

internal class BluetoothBondHelper {

    companion object {
        val TAG: String = BluetoothBondHelper::class.java.simpleName

        fun removeBond(ctx: Context, dev: Device) {
            try {
                val manager = ctx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                // A missing service, a null adapter or a MAC the adapter rejects all throw here
                // and land in the catch below.
                val rd = manager.adapter.getRemoteDevice(dev.mac)
                BondUtils.removeBond(rd!!)
                Logs.debug(TAG, "${dev.info.name} bond removed")
            } catch (e: Exception) {
                Logs.error(TAG, e, "err: remove ${dev.info.name} bond")
            }
        }
    }
}
