/*
 * Keeps weak subscriber references per event name and calls a caller-supplied callback on each
 * live one when an event is dispatched. Subscribers register either for one name or for WILDCARD.
 * WILDCARD subscribers get every dispatched event, after the subscribers of that name. References
 * whose referents are gone are pruned only during dispatch.
 */
package com.brirotro.sdk.core3

import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.util5.EqualityWeakReference
import java.util.concurrent.ConcurrentHashMap

open class EventBus<V>() {

    val listeners: ConcurrentHashMap<String, HashSet<EqualityWeakReference<V>>> =
        ConcurrentHashMap()

    fun clearAll() {
        listeners.clear()
    }

    /**
     * The count still includes references whose referents were collected but not yet pruned by
     * dispatch.
     */
    fun getListenerCount(event: String): Int {
        val subscribers = listeners[event]
        if (subscribers != null) {
            return subscribers.size
        }
        return 0
    }

    fun subscribeAll(v: V) {
        listeners.computeIfAbsent(WILDCARD) { HashSet() }.add(EqualityWeakReference(v))
    }

    fun subscribe(event: String, v: V) {
        listeners.computeIfAbsent(event) { HashSet() }.add(EqualityWeakReference(v))
    }

    fun unsubscribeAll(v: V) {
        // Removal builds a new reference, so it matches a stored one only if EqualityWeakReference
        // equality compares referents.
        listeners[WILDCARD]?.remove(EqualityWeakReference(v))
    }

    fun unsubscribe(event: String, v: V) {
        listeners[event]?.remove(EqualityWeakReference(v))
    }

    fun dispatch(
        target: String,
        callback: (String, V) -> Unit
    ) {
        listeners[target]?.let { subscribers ->
            val toRemove = mutableListOf<EqualityWeakReference<V>>()
            // Iterating a snapshot lets callbacks subscribe or unsubscribe without disturbing this
            // loop. A throwing callback is logged and the remaining subscribers are still called.
            for (ref in subscribers.toList()) {
                val subscriber = ref.get()
                if (subscriber != null) {
                    try {
                        callback(target, subscriber)
                    } catch (e: Exception) {
                        Logs.error(TAG, e, "error while dispatching event")
                    }
                } else {
                    toRemove.add(ref)
                }
            }
            subscribers.removeAll(toRemove)
        }
        listeners[WILDCARD]?.let { subscribers ->
            val toRemove = mutableListOf<EqualityWeakReference<V>>()
            for (ref in subscribers.toList()) {
                val subscriber = ref.get()
                if (subscriber != null) {
                    try {
                        callback(target, subscriber)
                    } catch (e: Exception) {
                        Logs.error(TAG, e, "error while dispatching event")
                    }
                } else {
                    toRemove.add(ref)
                }
            }
            subscribers.removeAll(toRemove)
        }
    }

    companion object {

        val TAG: String = EventBus::class.java.simpleName

        const val WILDCARD: String = "*"

    }

}
