/*
 * Builds a sticky, default-severity message carrying free text about one device.
 */
package com.brirotro.sdk.devicetext

import com.dorsaza.app.digistatgateway.message.Message
import com.dorsaza.app.digistatgateway.wearable.core.device.Device
import com.brirotro.sdk.messages.DeviceMessage

class DeviceTextMessage(device: Device, text: String) : DeviceMessage(device, text, typeId) {

    init {
        severity = Message.Severity.MESSAGE_SEVERITY_DEFAULT
        sticky = true
    }

    companion object {
        /**
         * Taken once per class, so isSameAs matches texts from the same device serial.
         */
        val typeId = Message.nextTypeId()
    }
}
