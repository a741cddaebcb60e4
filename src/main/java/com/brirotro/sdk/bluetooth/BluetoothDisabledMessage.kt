package com.brirotro.sdk.bluetooth

import android.content.Context
import com.dorsaza.app.digistatgateway.R
import com.dorsaza.app.digistatgateway.message.Message

/**
 * Shown in the message list while the Bluetooth adapter is off.
 */
class BluetoothDisabledMessage(ctx: Context) : Message(ctx.getString(R.string.bluetooth_disabled), typeId) {

    companion object {
        val typeId = Message.nextTypeId()
    }
}
