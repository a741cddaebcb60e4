/*
 * Reports a device's battery level, raising severity to high when the level lies between zero and
 * the given threshold.
 */
package com.brirotro.sdk.messages

import com.dorsaza.app.digistatgateway.message.Message
import com.dorsaza.app.digistatgateway.wearable.core.device.Device

class BatteryMessage(
    device: Device, text: String, val threshold: Int,
) : DeviceMessage(device, text, typeId) {

    val battery = device.battery

    constructor(dev: Device, threshold: Int) : this(dev, "", threshold)

    init {
        // Negative levels fall outside 0..threshold and stay default; e.g. battery 15 with
        // threshold 20 is high, 25 is default.
        severity =
            if (battery in 0..threshold) Message.Severity.MESSAGE_SEVERITY_HIGH
            else Message.Severity.MESSAGE_SEVERITY_DEFAULT
    }

    override fun equals(other: Any?): Boolean = if (other is BatteryMessage) {
        if (battery != other.battery) {
            false
        } else super.equals(other)
    } else super.equals(other)

    companion object {
        val typeId = Message.nextTypeId()
    }
}
