/*
 * Keeps actions sorted by timestamp and treats each one as daily: running or skipping the first
 * action puts its nextDay() copy back in. peekNext first rolls over any action more than ten
 * minutes overdue, so stale actions are skipped rather than run. A time of 0 stands for an empty
 * schedule.
 */
package com.brirotro.sdk.schedule

import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.util5.TimeUtils2
import java.time.Instant
import java.util.TreeMap

class Scheduler {

    private val actions = TreeMap<Long, ScheduleItem>()

    fun schedule(
        action: ScheduleItem
    ) {
        Logs.debug(TAG, "Scheduler: new action at ${Instant.ofEpochMilli(action.timestamp)}")
        // Only one action is kept per timestamp, so a second action with the same timestamp
        // replaces the first.
        actions.put(action.timestamp, action)
    }

    private fun execute(
        action: ScheduleItem,
        callback: (ScheduleItem) -> Unit
    ) {
        // The next-day copy is stored before the callback runs, so the action recurs even when the
        // callback throws.
        val newAction = action.nextDay()
        actions.put(newAction.timestamp, newAction)
        try {
            Logs.debug(TAG, "Scheduler: exec action at ${Instant.ofEpochMilli(action.timestamp)}")
            callback(action)
        } catch (e: Exception) {
            Logs.error(TAG, e, "cannot exec")
        }
    }

    fun runNextDue(
        callback: (ScheduleItem) -> Unit
    ) {
        if (peekNext() != null) {
            // This polls the first action without checking its time, so callers must invoke it
            // only once that action is due.
            actions.pollFirstEntry()
                ?.value
                ?.let {
                    execute(it, callback)
                }
        }
    }

    fun getEarliestTime(): Long {
        return try {
            actions.firstKey()
        } catch (e: Exception) {
            0
        }
    }

    fun getActionCount(): Int {
        return actions.size
    }

    fun peekNext(): ScheduleItem? {
        // drop old actions
        while (
            getEarliestTime() != 0L
            && TimeUtils2.getNowMillis() - getEarliestTime() > 10 * 60 * 1000
        ) {
            rescheduleNext()
        }
        // return next
        return actions.firstEntry()?.value
    }

    fun rescheduleNext() {
        actions.pollFirstEntry()
            ?.value
            ?.let {
                // reschedule for tomorrow
                val newAction = it.nextDay()
                actions.put(newAction.timestamp, newAction)
            }
    }

    fun getNextActionTime(): Long {
        return peekNext()?.timestamp ?: 0
    }

    companion object {

        val TAG = Scheduler::class.java.simpleName

    }

}
