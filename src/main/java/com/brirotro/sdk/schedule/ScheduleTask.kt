/*
 * Drives a Scheduler with a timer supplied by the subclass. Attaching arms the timer for the next
 * action. Each tick either re-arms or runs one due action and then arms for the following one.
 * cancel() detaches the scheduler, so any later tick does nothing.
 */
package com.brirotro.sdk.schedule

import com.brirotro.sdk.core3.ScheduledTask
import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.util5.TimeUtils2
import java.time.Instant

abstract class ScheduleTask() {

    var scheduler: Scheduler? = null
    val tickTask: () -> Unit = {
        scheduler?.let {
            // reschedule if minute not correct
            val earliestActionTime = it.getEarliestTime()
            // Times are compared in whole minutes. A tick in an earlier minute than the action
            // only re-arms, while a tick in the same minute runs it even if seconds early. For
            // example, an action in epoch minute 10000 with now in minute 9999 re-arms.
            if (earliestActionTime != 0L && earliestActionTime / (1000 * 60) > TimeUtils2.getNowMillis() / (1000 * 60)) {
                getTimer().scheduleAfter(earliestActionTime)
            } else {
                // run actions
                it.runNextDue { act ->
                    act.callback(act)
                }
                // reschedule
                val nextActionTime = it.getEarliestTime()
                if (nextActionTime != 0L) {
                    Logs.debug(TAG, "Scheduler: run at ${Instant.ofEpochMilli(nextActionTime)}")
                    getTimer().scheduleAfter(nextActionTime)
                }
            }
        }
    }

    abstract fun getTimer(): ScheduledTask<Unit>

    fun armNext() {
        val schedulerInt = scheduler
        if (schedulerInt != null) {
            val nextActionTime = schedulerInt.getNextActionTime()
            if (nextActionTime != 0L) {
                Logs.debug(TAG, "Scheduler: run at ${Instant.ofEpochMilli(nextActionTime)}")
                getTimer().scheduleAfter(nextActionTime)
            }
        }
    }

    fun cancel() {
        this.scheduler = null
        getTimer().cancel()
    }

    fun attachScheduler(
        scheduler: Scheduler
    ) {
        this.scheduler = scheduler
        armNext()
    }

    companion object {

        val TAG = ScheduleTask::class.java.simpleName

    }

}
