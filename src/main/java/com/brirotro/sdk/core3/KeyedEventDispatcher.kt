/*
 * Maps event names to sets of listeners. Dispatching a name calls the callback for each listener
 * of that name, then for each listener under the wildcard. Each set is locked on itself when it
 * changes and is copied before it is iterated.
 */
package com.brirotro.sdk.core3

import com.brirotro.sdk.log.Logs
import java.util.concurrent.ConcurrentHashMap

open class KeyedEventDispatcher<V> {

    companion object {
        val TAG: String = KeyedEventDispatcher::class.java.simpleName
        const val WILDCARD = "*"

    }

    val listenersByEvent: ConcurrentHashMap<String, HashSet<V>> = ConcurrentHashMap()

    fun clear() {
        listenersByEvent.clear()
    }

    fun dispatch(target: String, callback:(String, V) -> Unit) {
        // The copy lets callbacks subscribe or unsubscribe without changing the set being
        // iterated.
        listenersByEvent[target]?.let { synchronized(it) { it.toList() } }?.forEach {
            try {
                callback.invoke(target, it)
            } catch (e: Exception) {
                Logs.error(TAG, e, "error while dispatching event")
            }
        }

        // A listener in both sets is called twice, and dispatching "*" calls the wildcard
        // listeners twice.
        listenersByEvent[WILDCARD]?.let { synchronized(it) { it.toList() } }?.forEach {
            try {
                callback.invoke(target, it)
            } catch (e: Exception) {
                Logs.error(TAG, e, "error while dispatching event")
            }
        }
    }

    fun countListeners(event: String): Int {
        // Counts only listeners of the exact name, not wildcard listeners.
        return listenersByEvent[event]?.size ?: 0
    }

    fun subscribe(event: String, o: V) {
        val listeners = listenersByEvent.computeIfAbsent(event) { HashSet<V>() }
        synchronized(listeners) { listeners.add(o) }
        listenersByEvent[event] = listeners
    }

    fun unsubscribe(event: String, o: V) {
        val listeners = listenersByEvent[event]
        listeners?.let { synchronized(it) { it.remove(o) } }
    }

}
