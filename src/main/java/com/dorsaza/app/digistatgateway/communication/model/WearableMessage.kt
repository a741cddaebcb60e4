/*
 * Wraps a command body in a WearableMessage envelope for sending and reads one back from XML.
 * Outgoing messages take the command from the body's name and the serial from PreferenceStore.
 * Incoming ones fill the header fields from the root tag and then build the body by reflection
 * from that command, so the root must be parsed before Body.
 */
package com.dorsaza.app.digistatgateway.communication.model

import com.dorsaza.app.digistatgateway.communication.IWearableMessage
import com.dorsaza.app.digistatgateway.communication.IXmlWearableMessage
import com.dorsaza.app.digistatgateway.preference.PreferenceStore
import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.util5.TimeUtils2
import com.brirotro.sdk.util5.XmlParserHelper
import org.xmlpull.v1.XmlPullParser

class WearableMessage : IXmlWearableMessage {
    companion object {
        val TAG: String = WearableMessage::class.java.simpleName

        private val PACKAGE = WearableMessage::class.java.`package`.name

        const val OK = "OK"
        const val KO = "KO"
    }

    var command: String = ""
    var guid: String = ""
    /**
     * Defaults to the current time in milliseconds as text, and status to OK, so a locally built
     * message counts as successful.
     */
    var timestamp = TimeUtils2.getNowMillis().toString()
    var status: String = OK
    var error: String = ""
    var body: IWearableMessage? = null

    override fun toXML(): String {
        // The guid attribute appears only when non-empty, and a null body gives an empty Body
        // element.
        return "<WearableMessage" +
                "${if(guid.isNotEmpty()) " guid='$guid' " else " "}" +
                "command='$command' " +
                "timestamp='$timestamp' " +
                "serial='${PreferenceStore.serial}'>" +
                "<Body>" +
                (body?.toXML() ?: "") +
            "</Body>" +
        "</WearableMessage>"
    }

    override fun fromXML(message: String) {
        Logs.verbose(TAG, message)
        XmlParserHelper.parseStringCallback(message) { name, type, parser ->
            if (type == XmlPullParser.START_TAG) {
                if (name == "WearableMessage") {
                    // A missing attribute becomes an empty string, so a reply with no status is
                    // not treated as OK.
                    command = parser.getAttributeValue("", "command") ?: ""
                    guid = parser.getAttributeValue("", "guid") ?: ""
                    status = parser.getAttributeValue("", "status") ?: ""
                    timestamp = parser.getAttributeValue("", "timestamp") ?: ""
                    error = parser.getAttributeValue("", "error") ?: ""

                    if (status == KO) return@parseStringCallback
                } else if (name == "Body") {
                    try {
                        // the body class is resolved from the command name within this package
                        body = Class.forName("$PACKAGE.$command").getConstructor().newInstance() as IWearableMessage
                        body?.fromXML(parser)
                    } catch (e: Exception) {
                        Logs.warn(TAG, "unknown command $command")
                    }
                }
            }
        }
    }

    constructor()

    constructor(command: String, guid: String, body: IWearableMessage) : this() {
        this.command = command
        this.body = body
        this.guid = guid
    }

    /**
     * The guid is left empty here, so toXML omits it.
     */
    constructor(body: IWearableMessage) : this(body.name, "", body)

    constructor(guid: String, body: IWearableMessage) : this(body.name, guid, body)

    inline fun <reified T> onSuccessful(callback: (T) -> Unit): T? {
        return with(body) {
            // The callback runs, and the body is returned as T, only when status is OK and the
            // body is a T; otherwise null is returned.
            if (status == OK && this is T) {
                callback(this)
                this
            } else null
        }
    }

    inline fun <reified T> isSuccessful() = status == OK && body is T

    val success
        get() = status == OK
}
