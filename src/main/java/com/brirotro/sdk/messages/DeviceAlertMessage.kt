/*
 * Builds a high-severity alert about one device, with empty text by default, under a type id of
 * its own.
 */
package com.brirotro.sdk.messages

import com.dorsaza.app.digistatgateway.message.Message
import com.dorsaza.app.digistatgateway.wearable.core.device.Device

class DeviceAlertMessage(device: Device, text: String) : DeviceMessage(device, text, typeId) {

    constructor(dev: Device) : this(dev, "")

    init {
        severity = Message.Severity.MESSAGE_SEVERITY_HIGH
    }

    companion object {
        val typeId = Message.nextTypeId()
    }
}
