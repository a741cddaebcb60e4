/*
 * Reads a settings response from an XML pull parser into public fields. These hold the settings
 * map, events, timed notification batches, a tree of manual parameters, per-device battery alarm
 * levels and enabled parameters per device type. fromXML passes each start tag to every parse
 * method, and each method acts only on the tag names it knows. A stack of open tag names, plus
 * stacks of open ManualParameter and ManualChoice objects that are popped on end tags, lets nested
 * parameters and choices attach to their enclosing element. EnabledParams is read from the
 * settings map only after the whole document has been walked. Most failures are caught and logged
 * in the method that hit them, so a bad element is skipped rather than ending the parse.
 */
package com.dorsaza.app.digistatgateway.communication.model

import com.dorsaza.app.digistatgateway.communication.MessageReceived
import com.dorsaza.app.digistatgateway.manager.userinput.model.BoolManualParameter
import com.dorsaza.app.digistatgateway.manager.userinput.model.ManualChoice
import com.dorsaza.app.digistatgateway.manager.userinput.model.ManualParameter
import com.dorsaza.app.digistatgateway.manager.userinput.model.NumericManualParameter
import com.dorsaza.app.digistatgateway.wearable.core.parameter.ParamName
import com.brirotro.sdk.error.ErrorInfo
import com.brirotro.sdk.config.AppInfo
import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.schedule.ScheduledNotification
import com.brirotro.sdk.schedule.TimedBatch
import com.brirotro.sdk.util5.TimeUtils2
import com.brirotro.sdk.util5.XmlParserHelper
import com.brirotro.sdk.util5.StringUtilsKt.base64Decode
import java.math.BigDecimal
import org.xmlpull.v1.XmlPullParser

/**
 * Fields are filled in place by fromXML. A second call appends to the lists and overwrites map
 * entries rather than starting fresh.
 */
class GetSettings_RS : MessageReceived() {

    /**
     * Taken from the text of the RequestTimestamp element; it stays 0 if that element is absent.
     */
    var requestTimestamp: Long = 0
    /**
     * Taken from the text of the ServerTimestamp element; it stays 0 if that element is absent.
     */
    var serverTimestamp: Long = 0
    /**
     * Holds one entry per Event element whose text ErrorInfo accepts; rejected texts are logged
     * and dropped.
     */
    val events = mutableListOf<ErrorInfo>()
    /**
     * Each Notification element opens a new batch, and the NotificationMessage elements after it
     * go into the last batch.
     */
    val notifications = mutableListOf<TimedBatch>()
    /**
     * Raw name/value pairs from Setting elements; a repeated name keeps its last value.
     */
    val settings = mutableMapOf<String, String>()
    /**
     * Receives the eventText attribute and only those ManualParameter elements that sit directly
     * inside ManualParameters.
     */
    val manualParamConfig =ManualParamConfig()
    /**
     * Low-priority battery level, keyed by the uppercased device attribute.
     */
    val wearableBatteryAlarms = mutableMapOf<String, Int>()
    /**
     * Keyed by uppercased device type and filled by parseEnabledParams after the walk ends.
     */
    val enabledParams = mutableMapOf<String, Set<ParamName>>()
    var activityEventText = ""

    /**
     * Stack of ManualParameter elements that are currently open, pushed in parseManualMessage and
     * popped in onEnd, so the last entry is the innermost one.
     */
    private val parsedParams = mutableListOf<ManualParameter>()
    /**
     * Stack of open ManualChoice elements, kept in step with end tags like parsedParams.
     */
    private val parsedChoices = mutableListOf<ManualChoice>()


    /////////////////////////
    ///// PRIVATE APIs //////
    /////////////////////////
    private fun parseEnabledParams() {
        // The value is base64 text wrapping a nested XML document of Device elements; nothing is
        // done if the setting is missing.
        val devicesValue = settings["EnabledParams"]
        if (devicesValue != null) {
            try {
                XmlParserHelper.parseStringCallback(base64Decode(devicesValue)) { tagName, eventType, xmlPullParser ->
                    if (eventType == XmlPullParser.START_TAG && tagName == "Device") {
                        val type = xmlPullParser.getAttributeValue("", "type") ?: ""
                        val paramStr = xmlPullParser.getAttributeValue("", "params") ?: ""
                        // Device elements without a type are skipped.
                        if (type.isNotEmpty()) {
                            val params = HashSet<ParamName>()
                            // Splitting on commas turns "a,b" into two tokens and an empty
                            // attribute into one empty token. Tokens for which fromString returns
                            // null are dropped, so the set may be empty.
                            paramStr.split(",").forEach {
                                ParamName.fromString(it)?.let { param ->
                                    params.add(param)
                                }
                            }
                            // A repeated type replaces the earlier set; for example type "watch"
                            // is stored under "WATCH".
                            enabledParams[type.uppercase()] = params
                        }
                    }
                }
            } catch (e: Exception) {
                // Entries stored before a decode or parse failure stay in enabledParams.
                Logs.error(TAG, e, "cannot parse enabled params")
            }
        }
    }

    private fun parseEvents(tagName: String, xmlPullParser: XmlPullParser) {
        try {
            if (tagName == "Events") {
                activityEventText = xmlPullParser.getAttributeValue("", "activityText") ?: ""
            } else if (tagName == "Event") {
                val attrValue = xmlPullParser.getAttributeValue("", "text") ?: ""
                // Under runtime protocol code 1 the text attribute is base64-decoded; otherwise it
                // is used as it arrives.
                val eventValue = if (AppInfo.instance.runtime.protocol.code == 1) {
                    base64Decode(attrValue)
                } else {
                    attrValue
                }
                try {
                    // Text that ErrorInfo cannot take throws here, so only that one event is
                    // logged and skipped.
                    ErrorInfo(eventValue).let {
                        events.add(it)
                    }
                } catch (e: Exception) {
                    Logs.error(TAG, e, "invalid event text: $attrValue")
                }
            }
        } catch (e: Exception) {
            Logs.error(TAG, e, "parseEvents err")
        }
    }

    private fun parseManualMessage(tagName: String, parentTag: String, xmlPullParser: XmlPullParser) {
        try {
            if (tagName == "ManualParameters") {
                val eventTxt = xmlPullParser.getAttributeValue("", "eventText") ?: ""
                manualParamConfig.eventTxt = eventTxt
            } else if (tagName == "ManualParameter") {
                val id = xmlPullParser.getAttributeValue("", "id") ?: ""
                val labelValue = xmlPullParser.getAttributeValue("", "label") ?: ""
                val type = xmlPullParser.getAttributeValue("", "type") ?: ""
                // decode base64 if the runtime protocol code is 1
                val label = if (AppInfo.instance.runtime.protocol.code == 1) {
                    base64Decode(labelValue)
                } else {
                    labelValue
                }
                // Which of the subtype branches below runs depends on the subtype newParam returns
                // for type.
                val parsedParam = ManualParameter.newParam(id, label, type)
                // It is pushed before any nested ManualChoice is read, so those choices attach to
                // this parameter.
                parsedParams.add(parsedParam)
                val keep = xmlPullParser.getAttributeValue("", "keep") ?: ""
                // Holds the lowercased keep attribute, or an empty string when it is absent.
                parsedParam.persist = keep.lowercase()
                if (parsedParam is NumericManualParameter) {
                    val min = xmlPullParser.getAttributeValue("", "min") ?: ""
                    val max = xmlPullParser.getAttributeValue("", "max") ?: ""
                    try {
                        // An empty or non-numeric bound makes BigDecimal throw, which leaves min
                        // unchanged; max below works the same way.
                        parsedParam.min = BigDecimal(min)
                    } catch (_: Exception){
                    }
                    try {
                        parsedParam.max = BigDecimal(max)
                    } catch (_: Exception){
                    }
                } else if (parsedParam is BoolManualParameter) {
                    parsedParam.config = xmlPullParser.getAttributeValue("", "style") ?: ""
                    parsedParam.positive = xmlPullParser.getAttributeValue("", "true") ?: ""
                    parsedParam.negative = xmlPullParser.getAttributeValue("", "false") ?: ""
                    // Choices "1" and "0" are built from the style labels only when both are
                    // given; nested ManualChoice elements can add more choices.
                    if (parsedParam.positive.isNotEmpty() && parsedParam.negative.isNotEmpty()) {
                        parsedParam.choices.add(ManualChoice(parsedParam.positive, "1"))
                        parsedParam.choices.add(ManualChoice(parsedParam.negative, "0"))
                    }
                }
                // parentTag names the enclosing element. Directly under ManualParameters the
                // parameter is top level. Otherwise it becomes a child of the innermost open
                // ManualChoice, and it is dropped if no choice is open or that choice's childs is
                // null.
                if (parentTag == "ManualParameters") {
                    manualParamConfig.manualParams.add(parsedParam)
                } else {
                    parsedChoices.lastOrNull()?.let { choice ->
                        choice.childs?.add(parsedParam)
                    }
                }
            } else if (tagName == "ManualChoice") {
                // A choice belongs to the innermost open ManualParameter; if none is open, the
                // choice is ignored.
                parsedParams.lastOrNull()?.let { parsedParam ->
                    // ManualParameter
                    val label = xmlPullParser.getAttributeValue("", "label") ?: ""
                    val value = xmlPullParser.getAttributeValue("", "value") ?: ""
                    // For boolean parameters, value "0" or "false" sets the negative label and "1"
                    // or "true" sets the positive one; "True" lowercases to "true". Choices
                    // already built from the style attributes keep their earlier labels.
                    if (parsedParam.isBoolean && parsedParam is BoolManualParameter) {
                        val boolParam = parsedParam
                        when (value.lowercase()) {
                            "0" -> boolParam.negative = label
                            "1" -> boolParam.positive = label
                            "true" -> boolParam.positive = label
                            "false" -> boolParam.negative = label
                        }
                    }
                    val manualChoice = ManualChoice(label, value)
                    // It is pushed so that ManualParameter elements nested inside this choice find
                    // it as their parent.
                    parsedChoices.add(manualChoice)
                    parsedParam.choices.add(manualChoice)
                }
            }
        } catch (e: Exception) {
            Logs.error(TAG, e, "parseManualMessage err")
        }
    }

    private fun parseNotifications(tagName: String, xmlPullParser: XmlPullParser) {
        try {
            if (tagName == "Notification") {
                val time = xmlPullParser.getAttributeValue("", "time") ?: ""
                try {
                    val timeSeg = time.split(":")
                    // "8:30" becomes todayAtMillis(8, 30) and "8" becomes todayAtMillis(8).
                    // Any other shape throws, and this Notification is skipped after logging.
                    val scheduledTime = if (timeSeg.size == 2) {
                        TimeUtils2.todayAtMillis(timeSeg[0].toInt(), timeSeg[1].toInt())
                    } else if (timeSeg.size == 1) {
                        TimeUtils2.todayAtMillis(timeSeg[0].toInt())
                    } else {
                        throw IllegalArgumentException("invalid time format")
                    }
                    // The batch time is today at the parsed hour and minute, as todayAtMillis
                    // returns it.
                    val timedBatch = TimedBatch(scheduledTime)
                    notifications.add(timedBatch)
                } catch (e: Exception) {
                    Logs.error(TAG, e, "invalid time: $time")
                }
            } else if (tagName == "NotificationMessage") {
                val type = xmlPullParser.getAttributeValue("", "type") ?: ""
                val messageValue = xmlPullParser.getAttributeValue("", "text") ?: ""
                try {
                    val messageText = if (AppInfo.instance.runtime.protocol.code == 1) {
                        base64Decode(messageValue)
                    } else {
                        messageValue
                    }
                    // type is uppercased, and under protocol code 1 the text is base64-decoded
                    // first.
                    val notification = ScheduledNotification(type.uppercase(), messageText)
                    // last() throws when no batch exists yet, so a message before any Notification
                    // is logged and dropped. A message after a Notification with an invalid time
                    // joins the batch before it.
                    notifications.last().items.add(notification)
                } catch (e: Exception) {
                    Logs.error(TAG, e, "invalid notification data")
                }
            }
        } catch (e: Exception) {
            Logs.error(TAG, e, "parseNotifications err")
        }
    }

    private fun parseSettings(tagName: String, xmlPullParser: XmlPullParser) {
        try {
            if (tagName == "Setting") {
                val name = xmlPullParser.getAttributeValue("", "name") ?: ""
                val value = xmlPullParser.getAttributeValue("", "value") ?: ""
                // A missing name is stored under the empty key, and a repeated name overwrites the
                // earlier value.
                settings[name] = value
            }
        } catch (e: Exception) {
            Logs.error(TAG, e, "parseSettings err")
        }
    }

    private fun parseWearableBatteryAlarm(tagName: String, xmlPullParser: XmlPullParser) {
        try {
            if (tagName == "WearableBatteryAlarm") {
                val device = xmlPullParser.getAttributeValue("", "device") ?: ""
                val lowpriority = xmlPullParser.getAttributeValue("", "lowpriority") ?: ""
                try {
                    // A blank level is skipped and a non-integer one throws in toInt and is
                    // logged; for example device "band" with "20" stores "BAND" to 20.
                    if (lowpriority.isNotBlank()) {
                        wearableBatteryAlarms[device.uppercase()] = lowpriority.toInt()
                    }
                } catch (e: Exception) {
                    Logs.error(TAG, e, "parseWearableBatteryAlarm: invalid value ")
                }
            }
        } catch (e: Exception) {
            Logs.error(TAG, e, "parseWearableBatteryAlarm err")
        }
    }

    ////////////////////////
    //// IMPLEMENTATION ////
    ////////////////////////
    override fun fromXML(parser: XmlPullParser) {
        try {
            XmlParserHelper.parseParserListener(parser, object : XmlParserHelper.XmlTagListener {
                // Names of the currently open elements, with the innermost last.
                val parents = mutableListOf<String>()
                override fun onStart(tag: String, parser: XmlPullParser) {
                    // Every start tag goes to every parse method, and each one filters by tag
                    // name.
                    parseSettings(tag, parser)
                    parseEvents(tag, parser)
                    parseNotifications(tag, parser)
                    // This is read before the current tag is pushed, so it gives the enclosing
                    // element's name, or an empty string at the root.
                    parseManualMessage(tag, parents.lastOrNull() ?: "", parser)
                    parseWearableBatteryAlarm(tag, parser)
                    // timestamps
                    if (tag == "RequestTimestamp") {
                        // nextText reads the element's text content. A non-numeric value throws
                        // NumberFormatException, and nothing inside onStart catches it.
                        requestTimestamp = parser.nextText().toLong()
                    } else if (tag == "ServerTimestamp") {
                        serverTimestamp = parser.nextText().toLong()
                    }

                    // parent tag
                    parents.add(tag)
                }

                override fun onEnd(tag: String, parser: XmlPullParser) {
                    // Pops once for each end tag, matching the push made in onStart.
                    parents.removeLastOrNull()
                    if (tag == "ManualParameter") {
                        // Popping on the matching end tag keeps the top of the stack as the
                        // innermost open parameter.
                        parsedParams.removeLastOrNull()
                    } else if (tag == "ManualChoice") {
                        parsedChoices.removeLastOrNull()
                    }
                }
            })
            // This must run after the walk because it reads the EnabledParams entry of the
            // completed settings map.
            parseEnabledParams()
        } catch (e: Exception) {
            Logs.error(TAG, e, "fromXML err")
        }
    }

    /// companion
    companion object {
        /**
         * Log tag used by every Logs.error call in this class.
         */
        val TAG = GetSettings_RS::class.java.simpleName
    }
}
