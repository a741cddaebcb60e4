/*
 * Keeps a thread-safe set of listeners and hands each dispatched callback to every listener on one
 * background thread. Callbacks therefore run one at a time, in the order they were submitted, and
 * never on the caller's thread.
 */
package com.brirotro.sdk.core3

import com.dorsaza.app.digistatgateway.common.ObserverSet
import com.brirotro.sdk.log.Logs
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

open class EventDispatcher<V>  {

    companion object {
        val TAG: String = ObserverSet::class.java.simpleName

    }

    val listeners: ConcurrentHashMap.KeySetView<V, Boolean> = ConcurrentHashMap.newKeySet()

    val executor: ExecutorService = Executors.newSingleThreadExecutor()

    fun clear() {
        listeners.clear()
    }

    fun listenerCount(): Int {
        return listeners.size
    }

    /**
     * Binds one listener to the callback, and logs any exception it throws instead of letting it
     * reach the executor.
     */
    class DispatchTask<T>(private val callback: (T) -> Unit, private val value: T) : Runnable {
        override fun run() {
            try {
                this.callback.invoke(this.value)
            } catch (e: Exception) {
                Logs.error(TAG, e, "error while running event callback")
            }
        }
    }

    fun dispatch(callback: (V) -> Unit) {
        // Each listener gets its own task, and a failure to submit one is logged and skipped.
        listeners.forEach {
            try {
                executor.execute(DispatchTask(callback, it))
            } catch (e: Exception) {
                Logs.error(TAG, e, "error while dispatching event")
            }
        }
    }

    fun register(o: V) {
        listeners.add(o)
    }

    fun unregister(o: V) {
        listeners.remove(o)
    }

}
