/*
 * Runs a task over and over on its own thread, waiting periodMillis after each run finishes, until
 * cancel() is called. The target is handed to Thread, so super.run() invokes it. cancel() sets a
 * flag and signals the condition so that a pending wait ends early.
 */
package com.brirotro.sdk.core3

import com.brirotro.sdk.log.Logs
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock

class PeriodicTaskThread(private val periodMillis: Long, target: () -> Unit) : Thread({
    target()
}) {

    private val cancelled = AtomicBoolean(false)
    private val lock: Lock = ReentrantLock()
    private val condition: Condition = lock.newCondition()

    override fun run() {
        // Resetting the flag here undoes a cancel() made before the thread started, so cancel only
        // after start.
        cancelled.set(false)
        while (!cancelled.get()) {
            try {
                super.run()
            } catch (e: Exception) {
                Logs.error(TAG, e, "task execution error")
            }
            lock.lock()
            try {
                try {
                    // The flag check and the await happen under the lock that cancel() must take
                    // to signal. A cancel therefore cannot slip in between them unseen.
                    if (!cancelled.get()) {
                        condition.await(periodMillis, TimeUnit.MILLISECONDS)
                    }
                } catch (e: InterruptedException) {
                }
            } finally {
                lock.unlock()
            }
        }
    }

    fun cancel() {
        cancelled.set(true)
        lock.lock()
        try {
            condition.signal()
        } finally {
            lock.unlock()
        }
    }

    companion object {

        val TAG = PeriodicTaskThread::class.java.simpleName

    }

}
