/*
 * A Message with its own type id whose detail shows the given timestamp, such as "1500ms", marked
 * high severity and important.
 */
package com.brirotro.sdk.message5

import com.dorsaza.app.digistatgateway.message.Message

class TimedMessage @JvmOverloads constructor(
		timeStampMillis: Long,
		text: String
)
	: Message(text, typeId) {

	companion object {
		val typeId = Message.nextTypeId()
	}

	init {
		detail = "${timeStampMillis}ms"
		severity = Message.Severity.MESSAGE_SEVERITY_HIGH
		important = true
	}

}
