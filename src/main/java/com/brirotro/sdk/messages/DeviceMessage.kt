package com.brirotro.sdk.messages

import com.dorsaza.app.digistatgateway.message.Message
import com.dorsaza.app.digistatgateway.wearable.core.device.Device

/**
 * The default calls nextTypeId() on every construction, while subclasses pass one value shared by
 * their class.
 */
open class DeviceMessage(val device: Device, text: String, typeId: Long = Message.nextTypeId()) :
    Message(text, typeId) {

    val serial: String = device.serial

    /**
     * Detail is the device serial with an "SN:" prefix.
     */
    override var detail: String = "SN:" + serial

    constructor(dev: Device) : this(dev, "")

    // Two device messages match when they have the same type and come from the same device
    override fun isSameAs(other: Message): Boolean = if (other is DeviceMessage) {
        typeId == other.typeId && device.serial == other.device.serial
    } else super.isSameAs(other)

}
