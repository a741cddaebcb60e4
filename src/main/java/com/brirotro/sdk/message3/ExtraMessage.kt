/*
 * Defines a high-severity message subtype that carries an extra string and has its own type id,
 * taken once for the class.
 */
package com.brirotro.sdk.message3

import com.dorsaza.app.digistatgateway.message.Message

class ExtraMessage(text: String, override var extra: String) : Message(text, typeId) {
    companion object {
        val typeId: Long = Message.nextTypeId()
    }
    init {
        severity = Message.Severity.MESSAGE_SEVERITY_HIGH
    }
}
