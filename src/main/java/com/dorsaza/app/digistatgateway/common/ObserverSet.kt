package com.dorsaza.app.digistatgateway.common

import java.util.concurrent.CopyOnWriteArraySet

/**
 * A strong-reference observer list. Observers are kept in attach order; attaching one twice keeps
 * one entry.
 */
open class ObserverSet<T> {

    private val observerSet = CopyOnWriteArraySet<T>()

    fun getObservers(): Set<T> = observerSet

    fun observers(): Set<T> = observerSet

    fun attach(observer: T) {
        observerSet.add(observer)
    }

    fun detach(observer: T) {
        observerSet.remove(observer)
    }

    fun remove(observer: Any?) {
        observerSet.remove(observer)
    }

    open fun clear() {
        observerSet.clear()
    }

    /** The observers that are also of type L, for sets whose observers implement several roles. */
    inline fun <reified L> getAll(): List<L> = getObservers().filterIsInstance<L>()

    companion object {
        @JvmField
        val TAG: String = ObserverSet::class.java.simpleName
    }
}
