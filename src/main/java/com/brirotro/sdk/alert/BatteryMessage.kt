/*
 * Wraps a device battery state as a Message whose severity follows charging and whose equality
 * also compares level and charging.
 */
package com.brirotro.sdk.alert

import com.dorsaza.app.digistatgateway.message.Message
import com.brirotro.sdk.broadcast.DeviceState

class BatteryMessage(val battery: DeviceState, val code: Int, text: String): Message(text, typeId) {
    companion object {
        val typeId = Message.nextTypeId()
    }

    /**
     * Level and charging are read from battery once, at construction.
     */
    val level = battery.level
    val charging = battery.isCharging

    init {
        // Not charging raises severity to high, whatever the level.
        severity = if (battery.isCharging) Message.Severity.MESSAGE_SEVERITY_DEFAULT else Message.Severity.MESSAGE_SEVERITY_HIGH
    }

    override fun equals(other: Any?): Boolean {
        if (other is BatteryMessage) {
            // Differing level or charging makes two messages unequal; matching ones still need
            // super.equals to agree.
            if (level != other.level || charging != other.charging)
                return false
        }
        return super.equals(other)
    }
}
