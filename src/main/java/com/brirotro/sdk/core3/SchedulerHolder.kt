/*
 * Forwards execute and executeAfter to a replaceable scheduler, which by default runs callbacks on
 * the main thread.
 */
package com.brirotro.sdk.core3

class SchedulerHolder {

    companion object : TaskExecutor {
        var scheduler: TaskExecutor = MainThreadScheduler()

        override fun executeAfter(delay: Long, callback: () -> Unit) {
            scheduler.executeAfter(delay, callback)
        }

        override fun execute(callback: () -> Unit) {
            scheduler.execute(callback)
        }
    }

}
