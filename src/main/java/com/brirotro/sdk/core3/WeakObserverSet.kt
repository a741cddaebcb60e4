/*
 * Holds observers through weak references in a concurrent set and calls a callback on each live
 * one, pruning references whose referents are gone. A failing callback is logged and the other
 * observers still run.
 */
package com.brirotro.sdk.core3

import com.dorsaza.app.digistatgateway.common.ObserverSet
import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.util5.EqualityWeakReference
import java.util.concurrent.ConcurrentHashMap

open class WeakObserverSet<V>() {

    val observers: ConcurrentHashMap.KeySetView<EqualityWeakReference<V>, Boolean> = ConcurrentHashMap.newKeySet()

    open fun clear() {
        observers.clear()
    }

    fun count(): Int {
        // Also counts cleared references that notifyObservers has not yet pruned.
        return observers.size
    }

    fun notifyObservers(
        callback: (V) -> Unit
    ) {
        val toRemove = mutableListOf<EqualityWeakReference<V>>()
        // The concurrent set's iterator tolerates adds and removes made by callbacks during the
        // loop.
        for (ref in observers) {
            try {
                val observer = ref.get()
                if (observer != null) {
                    callback(observer)
                } else {
                    toRemove.add(ref)
                }
            } catch (e: Exception) {
                Logs.error(TAG, e, "error while dispatching event")
            }
        }
        observers.removeAll(toRemove)
    }

    fun addObserver(v: V) {
        observers.add(EqualityWeakReference(v))
    }

    fun removeObserver(v: V) {
        observers.remove(EqualityWeakReference(v))
    }

    companion object {

        /**
         * The log tag comes from ObserverSet, not from this class.
         */
        val TAG = ObserverSet::class.java.simpleName

    }

}
