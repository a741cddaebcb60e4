/*
 * Time helpers whose "now" values all come from one replaceable ElapsedTimer in the companion.
 * setClockImpl swaps that timer, and setTime and setNow adjust it. The remaining methods convert
 * epoch milliseconds to ISO strings, whole minutes, hours or days, relative spans and localized
 * time text.
 */
package com.brirotro.sdk.util5

import android.text.format.DateUtils
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.temporal.ChronoUnit

class TimeUtils2 {
	companion object {
		/**
		 * The timer is shared process-wide, so swapping it affects every later call of every
		 * caller.
		 */
		private var clock : ElapsedTimer = ElapsedTimerImpl()
		fun setTime(startTime: Long) { clock.setStartMillis(startTime) }
		fun Long.toIsoString(): String = Instant.ofEpochMilli(this).toString()
		@JvmName("isoStringOf") fun toIsoString(millis: Long): String = millis.toIsoString()
		fun getNowString() = getNowMillis().toIsoString()
		fun getCurrentSeconds() = clock.elapsedMillis / 1000
		fun getEpochSeconds() = getNowMillis() / 1000
		fun setClockImpl(impl : ElapsedTimer) { clock = impl }
		fun setNow(startTime : Long) = clock.reset(startTime)
		fun getNowMillis() = clock.elapsedMillis
		fun getMinutesSinceEpoch() = (getNowMillis() / DateUtils.MINUTE_IN_MILLIS).toInt()
		fun getHoursSinceEpoch() = (getNowMillis() / DateUtils.HOUR_IN_MILLIS).toInt()
		/**
		 * The division is in UTC milliseconds, so the day number changes at UTC midnight rather
		 * than local midnight.
		 */
		fun getDaysSinceEpoch() = (getNowMillis() / DateUtils.DAY_IN_MILLIS).toInt()
		fun getRelativeTimeSpan(time: Long) = DateUtils.getRelativeTimeSpanString(time).toString()
		/**
		 * Unlike the other getters, this reads the system clock rather than the ElapsedTimer, and
		 * it rounds to whole minutes with abbreviated units.
		 */
		fun getRelativeTimeWithResolution(time: Long)
				= DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString()
		fun formatTime(epochMillis: Long, style : FormatStyle = FormatStyle.SHORT) = LocalDateTime.ofInstant(Instant.ofEpochMilli(epochMillis), ZoneId.systemDefault())
			.format(DateTimeFormatter.ofLocalizedTime(style))
		fun formatDateTime(epochMillis: Long, style: FormatStyle = FormatStyle.SHORT) = LocalDateTime.ofInstant(Instant.ofEpochMilli(epochMillis), ZoneId.systemDefault())
				.format(DateTimeFormatter.ofLocalizedDateTime(style))
		fun convertToLocal(timeStamp: Long) = clock.getElapsedMillisAt(timeStamp)
		/**
		 * Starts from LocalDateTime.now(), not the ElapsedTimer. For example, (9, 30) gives
		 * today's local 09:30 in the system zone as epoch millis.
		 */
		fun todayAtMillis(hour: Int, minutes : Int = 0) : Long =
			LocalDateTime
					.now()
					.truncatedTo(ChronoUnit.DAYS)
					.plusHours(hour.toLong())
					.plusMinutes(minutes.toLong())
					.asEpochMillis()
					?: 0L

		private fun LocalDateTime.asEpochMillis(): Long? = atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
	}
}
