package com.brirotro.sdk.driver2

import com.dorsaza.app.digistatgateway.wearable.core.parameter.Parameter
import com.brirotro.sdk.log.LogLevel.Level as LogLevel
import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.model.SampleData
import com.brirotro.sdk.parameter.HrParameter
import com.brirotro.sdk.parameter.RriArrayParameter
import com.brirotro.sdk.parameter.RrParameter
import com.brirotro.sdk.parameter.SkinTempParameter
import com.brirotro.sdk.util5.TimeUtils2
import java.time.Instant

class Ecg330Data(
    val device: EcgDevice,
    data: SampleData
) {

    companion object {
        /**
         * Class simple name, passed as the tag for every verbose log line written during
         * construction.
         */
        val tag: String = Ecg330Data::class.java.simpleName
    }


    val deviceId: String = device.info.source
    /**
     * A missing sample time becomes 0, which makes the age computed in init huge, so such samples
     * are always marked offline.
     */
    val timestamp: Long = data.time ?: 0

    // Is this data off-line stored data.
    var offline: Boolean = false

    // RR-E (Respiratory Rate).
    val rr: RrParameter?

    // HR (Heart Rate)
    val hr: HrParameter?

    // Temperature
    val temperature: SkinTempParameter?

    // bbi
    val rrIntervals = mutableListOf<Int>()
    val rrInterval: RriArrayParameter?


    override fun toString(): String {
        return "ECG-330 [${Instant.ofEpochMilli(timestamp)}]" + ":: rr(${rr?.value}) hr(${hr?.value})"
    }

    init {
        val isFlash = data.isFlash ?: false
        val isLeadOn = data.isLeadOn ?: false
        val dateDiff = (TimeUtils2.getNowMillis() - timestamp)
        // A sample counts as offline when the device flags it as flash data or it is at least 2500
        // ms old; e.g. now 10000, timestamp 7000 gives diff 3000, so offline.
        this.offline = (isFlash || dateDiff >= 2500)

        // Debug output goes to every registered logger that accepts the debug level
        if (Logs.level <= LogLevel.D) {
            val message = "VV330Data:: receiving attached: leadOn: ${isLeadOn} flash: ${isFlash}"
            for ((_, logger) in Logs.loggers) {
                if (logger.config <= LogLevel.D) {
                    logger.logVerbose(tag, message)
                }
            }
        }
        // Logs the offline decision with the raw time and the computed age, through the same level
        // checks as the block above.
        if (Logs.level <= LogLevel.D) {
            val message = "VV330Data:: isOffline: ${offline} :: date: ${data.time} diff: ${dateDiff}"
            for ((_, logger) in Logs.loggers) {
                if (logger.config <= LogLevel.D) {
                    logger.logVerbose(tag, message)
                }
            }
        }

        // Respiratory rate is kept only when present and positive after truncation to Int; each
        // parameter built here carries the sample time and is marked dirty when offline.
        this.rr = data.getRR()?.toInt()?.takeIf { it > 0 }?.let {
            RrParameter(it, deviceId).apply {
                this.timestamp = this@Ecg330Data.timestamp
                this.dirty = this@Ecg330Data.offline
            }
        }

        this.hr = data.getHR()?.toInt()?.takeIf { it > 0 }?.let {
            HrParameter(it, deviceId).apply {
                this.timestamp = this@Ecg330Data.timestamp
                this.dirty = this@Ecg330Data.offline
            }
        }

        // Temperature uses the same positive-only rule but keeps the Float value.
        this.temperature = data.temperature?.toFloat()?.takeIf { it > 0 }?.let {
            SkinTempParameter(it, deviceId).apply {
                this.timestamp = this@Ecg330Data.timestamp
                this.dirty = this@Ecg330Data.offline
            }
        }

        // Zero intervals are dropped, so the list holds only non-zero entries from the sample.
        data.rri.forEach {
            if (it != 0) {
                this.rrIntervals.add(it)
            }
        }

        // Stays null when every interval was zero; otherwise wraps the same list held in
        // rrIntervals.
        this.rrInterval = this.rrIntervals.takeIf { it.size > 0 }?.let {
            RriArrayParameter(it, deviceId).apply {
                this.timestamp = this@Ecg330Data.timestamp
                this.dirty = this@Ecg330Data.offline
            }
        }
    }

    /**
     * Collects the present parameters in the order rr, hr, rrInterval, temperature; the result may
     * be empty.
     */
    fun getParameters(): List<Parameter> {
        val params = mutableListOf<Parameter>()
        rr?.let {
            params.add(it)
        }

        hr?.let {
            params.add(it)
        }

        rrInterval?.let {
            params.add(it)
        }

        temperature?.let {
            params.add(it)
        }
        return params
    }

    val isValid: Boolean
        get() {
            if (rr == null || hr == null) {
                return false
            }
            val h = hr.value as Int
            val r = rr.value as Int
            // Valid needs hr in [40, 300), non-zero rr, and either no intervals or a first
            // interval of at most 2500; e.g. hr 72, rr 16, intervals [830] is valid, hr 35 is not.
            return if (h < 40 || h >= 300 || r == 0) false else rrIntervals.isEmpty() || rrIntervals[0] != 0 && rrIntervals[0] <= 2500
        }
}
