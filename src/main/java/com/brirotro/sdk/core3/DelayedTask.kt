/*
 * Runs a callback on the Android main looper after a delay, allowing at most one pending post at a
 * time. invoke uses the fixed delay, scheduleAfter turns an absolute time into a delay, and cancel
 * drops the pending post.
 */
package com.brirotro.sdk.core3

import android.os.Handler
import android.os.Looper
import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.util5.TimeUtils2
import java.util.concurrent.atomic.AtomicInteger

class DelayedTask(
    private var delayMillis: Long,
    private val task: () -> Unit
) : ScheduledTask<Unit> {

    companion object {
        val TAG: String = DelayedTask::class.java.simpleName
    }

    private var scheduled = false
    private var pendingCount = AtomicInteger(0)
    private var maxPending = 1

    private val handler = Handler(Looper.getMainLooper())

    override fun getCallback(): () -> Unit = task

    override fun cancel() {
        // The posted runnable is removed so it does not fire.
        scheduled = false
        handler.removeCallbacksAndMessages(null)
        pendingCount.set(0)
    }

    override fun invoke() {
        postDelayed(delayMillis)
    }

    override fun scheduleAfter(atMillis: Long) {
        try {
            // For example, an atMillis 500 ms later than the current time gives a delay of 500.
            postDelayed(atMillis - TimeUtils2.getNowMillis())
        } catch (e: Throwable) {
            Logs.error(TAG, e, "")
        }
    }

    private fun postDelayed(delay: Long) {
        // Extra calls are dropped while a post is still waiting, since maxPending is 1.
        if (pendingCount.get() >= maxPending) {
            return
        }

        this.scheduled = true
        pendingCount.incrementAndGet()

        handler.postDelayed({
            if (scheduled) {
                try {
                    // The count drops before the task runs, so the task can post itself again.
                    pendingCount.decrementAndGet()
                    task.invoke()
                } catch (e: Exception) {
                    // Failures of the callback are ignored.
                }
            }
        }, delay)
    }

}
