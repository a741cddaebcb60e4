package com.brirotro.sdk.demo2

import com.dorsaza.app.digistatgateway.message.Message

/** A demo-mode entry of the message area; its action text says what a tap on it does. */
abstract class DemoModeMessage(text: String, typeId: Long) : Message(text, typeId) {

    var actionText: String = ""
}
