/*
 * Keeps gateway settings and clock in step with a server. onConnected and onDisconnected hold the
 * current IWriter, requestSettings sends a GetSettings_RQ through it and onSuccess handles the
 * reply. A successful GetSettings_RS adjusts the TimeUtils2 offset and copies known keys from its
 * settings map into the PreferenceStore. SettingsBootstrap calls this onSuccess before telling its
 * listener, so stored values are in place first.
 */
package com.brirotro.sdk.settings

import android.content.Context
import com.dorsaza.app.digistatgateway.communication.model.GetSettings_RQ
import com.dorsaza.app.digistatgateway.communication.model.GetSettings_RS
import com.dorsaza.app.digistatgateway.communication.model.WearableMessage
import com.dorsaza.app.digistatgateway.network.channel.IWriter
import com.dorsaza.app.digistatgateway.preference.PreferenceStore
import com.brirotro.sdk.battery.ManagerLifecycle
import com.brirotro.sdk.channel.MessageCallback
import com.brirotro.sdk.channel.WriterListener
import com.brirotro.sdk.event2.ChannelListener
import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.util5.TimeUtils2

open class SettingsBase(ctx: Context) : ManagerLifecycle, WriterListener, ChannelListener {
    companion object {
        val TAG: String = SettingsBase::class.java.simpleName
    }

    var preferences = PreferenceStore(ctx)
    var writer: IWriter? = null

    override fun start() { }

    override fun onConnected(chan: IWriter) {
        writer = chan
    }

    override fun onFailure(command: String, wm: WearableMessage) {}

    override fun onDisconnected(chan: IWriter) { writer = null }

    override fun release() { }

    /**
     * With no writer nothing is sent, so wl is never called back for this request.
     */
    fun requestSettings(wl: MessageCallback) {
        writer?.send(WearableMessage(GetSettings_RQ()).toXML(), wl)
    }

    override fun onSuccess(command: String, wm: WearableMessage) {
        // now is read first, so the parsing below does not count toward the measured round trip.
        val now = TimeUtils2.getNowMillis()

        try {
            if (wm.success && wm.body is GetSettings_RS) {
                val body = wm.body as GetSettings_RS

                // calculate network timing issues
                if (body.serverTimestamp > 0) {
                    // Take requestTimestamp 1000, serverTimestamp 5100, wm.timestamp 5140 and now
                    // 1300. Processing is 40, transmission is (1300 - 1000 - 40) / 2 = 130 with
                    // integer division, corrected now is 1130 and the offset is 1130 - 5100 =
                    // -3970.
                    val processingTime = wm.timestamp.toLong() - body.serverTimestamp
                    val requestTransmissionTime = (now - body.requestTimestamp - processingTime) / 2
                    val correctedNow = body.requestTimestamp + requestTransmissionTime
                    val timeOffset = correctedNow -  body.serverTimestamp
                    // The timestamps are on the corrected clock: the offset adds to the
                    // correction in force, the start that convertToLocal takes off.
                    TimeUtils2.setTime(timeOffset - TimeUtils2.convertToLocal(0))
                    Logs.verbose(TAG, "TIMING:: ${body.requestTimestamp} -> ${body.serverTimestamp} -> ${wm.timestamp} -> ${now}")
                    Logs.verbose(TAG, "TIMING:: processing: $processingTime transmission $requestTransmissionTime")
                    Logs.info(TAG, "TIMING:: Server time: ${TimeUtils2.run { convertToLocal(getNowMillis()).toIsoString() }} - compensating $timeOffset ms")
                }

                // A missing key leaves that preference unchanged. A value that is not a String
                // throws ClassCastException, and non-numeric text makes toInt throw. Either one
                // stops the copying: keys already written stay and later ones are skipped.
                val wearableBatteryAlarmLevel = body.settings["WearableBatteryAlarmLevel"] as String?
                if (wearableBatteryAlarmLevel != null) {
                    preferences.writeInt(
                        "WearableBatteryAlarmLevel",
                        wearableBatteryAlarmLevel.toInt()
                    )
                }

                val gatewayBatteryAlarmLevel = body.settings["GatewayBatteryAlarmLevel"] as String?
                if (gatewayBatteryAlarmLevel != null) {
                    preferences.writeInt(
                        "GatewayBatteryAlarmLevel",
                        gatewayBatteryAlarmLevel.toInt()
                    )
                }

                val sendWaveforms = body.settings["SendWaveforms"] as String?
                if (sendWaveforms != null) {
                    // toBoolean gives true only for "true" in any letter case, so any other text
                    // stores false.
                    preferences.writeBool("SendWaveforms", sendWaveforms.toBoolean())
                }

                val dataRate = body.settings["DataRate"] as String?
                if (dataRate != null) {
                    preferences.writeInt("DataRate", dataRate.toInt())
                }

                val cachingType = body.settings["CachingType"] as String?
                if (cachingType != null) {
                    preferences.writeInt("CachingType", cachingType.toInt())
                }

                val cachingInterval = body.settings["CachingInterval"] as String?
                if (cachingInterval != null) {
                    preferences.writeInt("CachingInterval", cachingInterval.toInt())
                }

                val cachingExpiration = body.settings["CachingExpiration"] as String?
                if (cachingExpiration != null) {
                    preferences.writeInt("CachingExpiration", cachingExpiration.toInt())
                }

                val enabledParams = body.settings["EnabledParams"] as String?
                if (enabledParams != null) {
                    // EnabledParams is stored as the raw string, with no parsing.
                    preferences.writeString("EnabledParams", enabledParams)
                }

                val enableRegulatoryApproval = body.settings["EnableRegulatoryApproval"] as String?
                if (enableRegulatoryApproval != null) {
                    preferences.writeBool("EnableRegulatoryApproval", enableRegulatoryApproval.toBoolean())
                }

                val everionMode = body.settings["EverionMode"] as String?
                if (everionMode != null) {
                    preferences.writeInt("EverionMode", everionMode.toInt())
                }

                val demoMode = body.settings["DemoMode"] as String?
                if (demoMode != null) {
                    preferences.writeBool("DemoMode", demoMode.toBoolean())
                }

                wm.body as GetSettings_RS
            }
        } catch (ex: Exception) {
            // The error is only logged, so SettingsBootstrap still goes on to check the reply
            // after a failed copy.
            Logs.error(TAG, ex, "error reading settings")
        }
    }
}
