/*
 * Buffers Parameter values under a ParameterKey made of a time bucket and a serial, stored in
 * RoomStorage or in memory, and hands them out in batches through fetch. addParameter turns a
 * timestamp into a bucket and stores the value. When storage reports true, it starts two repeating
 * calls: fetchCall keeps evicting buckets older than the threshold, and notifyCall tells the
 * listener once no data has arrived for staleAfter milliseconds. The polling and ready flags stop
 * each call from being started twice. While fetch runs, storage.stopRequested is set, and both
 * eviction and notification stand aside.
 */
package com.brirotro.sdk.cache

import android.content.Context
import com.dorsaza.app.digistatgateway.common.RepeatingCall
import com.dorsaza.app.digistatgateway.wearable.core.parameter.Parameter
import com.dorsaza.app.digistatgateway.wearable.core.parameter.cache.RoomStorage
import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.util5.Resolution
import com.brirotro.sdk.util5.TimeUtils2
import java.util.concurrent.atomic.AtomicBoolean

class ParametersCache(
    context: Context,
    val storageType: Int,
    val res: Resolution,
    samplePeriod: Long,
    thresholdSec: Long
) {
    private val storage: ParameterCache

    /**
     * Read by setThreshold, updateBucket and fetch to decide whether threshold still needs scaling
     * by the factor.
     */
    var period: Long

    private var interval: Long
    private var threshold: Long

    /**
     * @return indicates when cache is ready to be drained or not
     */
    private val ready: AtomicBoolean = AtomicBoolean(false)

    /**
     * @return indicates whether check call is issued or not
     */
    private val polling: AtomicBoolean = AtomicBoolean(false)

    /**
     * Repeating call that checks the cache
     */
    private var fetchCall: RepeatingCall

    /**
     * Time since the last update after which the listener is notified
     */
    private var staleAfter: Long

    /**
     * Repeating call that notifies the listener
     */
    private val notifyCall: RepeatingCall


    var listener: ((ParametersCache) -> Unit)? = null
    private var lastUpdateTime: Long = 0

    /**
     * Passes samplePeriod 1, so interval equals getFactor().
     */
    constructor(
        context: Context,
        cacheMode: Int,
        res: Resolution,
        thresholdSec: Long
    ) : this(context, cacheMode, res, 1, thresholdSec)

    init {
        // mode 2 stores on disk, every other mode in memory
        storage = if (storageType == 2) RoomStorage(context.applicationContext) else InMemoryParameterCache()
        period = samplePeriod
        // A non-positive period gives a width of 1, so the bucket divisions have a nonzero divisor
        // after construction.
        interval = if (samplePeriod > 0) res.getFactor() * samplePeriod else 1
        // With a period set, threshold is kept unscaled because updateBucket and fetch multiply it
        // at use; otherwise it is stored already scaled.
        threshold = if (samplePeriod > 0) thresholdSec else res.getFactor() * thresholdSec

        fetchCall = RepeatingCall(
            Math.max(interval, 0)
        ) { pollValidity(this) }
        // Stale delay with a 1000 ms margin; for example, thresholdSec 5 and a factor of 1000 give
        // 6000.
        staleAfter = (if (samplePeriod > 0) thresholdSec * res.getFactor() else thresholdSec) + 1000

        // triggerRefresh starts this call only when a listener is set.
        notifyCall = RepeatingCall(1000L) { checkStaleAndNotify(this) }
    }


    /**
     * The larger of bucket width and stale delay, for example max(1000, 6000) = 6000; used only as
     * the period of the restarted poll.
     */
    private fun getRepeatInterval(): Long {
        return Math.max(interval, staleAfter)
    }

    // driver methods

    fun restartWithInterval(intervalInSecond: Long) {
        // Only the width changes; entries already stored keep buckets computed with the old width.
        interval =
            res.getFactor() * intervalInSecond
        fetchCall.cancel()
        polling.set(false)
        // The replacement repeats at max(interval, staleAfter) and runs pollValidity, which
        // clears polling once nothing is left.
        fetchCall = RepeatingCall(
            getRepeatInterval()
        ) { pollValidity(this) }
        // polling was cleared above, so the new call starts here, evicting old buckets first.
        if (polling.compareAndSet(false, true)) {
            updateBucket()
            fetchCall.invoke()
        }
    }

    fun setThreshold(t: Long) {
        var t: Long = t
        // Follows the init rules: with no period the value is scaled now, otherwise at use, and
        // staleAfter is rebuilt from it with the same 1000 margin.
        if (period <= 0) {
            t *= res.getFactor()
        }
        threshold = t
        staleAfter = (if (period > 0) threshold * res.getFactor() else threshold) + 1000
    }

    fun getSize(): Int {
        return storage.sessionCount()
    }

    fun getCount(): Int {
        return storage.entryCount()
    }

    private fun updateBucket() {
        // Skipped while fetch holds stopRequested, so eviction does not run during a flush.
        if (storage.stopRequested.get()) {
            return
        }
        val t = if (period > 0) threshold * res.getFactor() else threshold
        // Highest expired bucket: with now at 100000, threshold 5, factor 1000 and interval 1000,
        // t is 5000 and maxBucket is 95.
        val maxBucket: Long = (TimeUtils2.getNowMillis() - t) / interval
        storage.evictExpired(maxBucket)
    }

    private fun triggerRefresh() {
        // Only the caller that flips polling from false starts fetchCall; later adds do nothing
        // until pollValidity clears the flag.
        if (polling.compareAndSet(false, true)) {
            fetchCall.invoke()
        }
        // ready stays true until checkStaleAndNotify finds no listener or no valid data.
        if (listener != null && ready.compareAndSet(false, true)) {
            notifyCall.invoke()
        }
    }

    fun release() {
        fetchCall.cancel()
        notifyCall.cancel()
        storage.clear()
    }

    fun bindSession(session: String) {
        storage.removeSession(session)
    }

    fun getSessionCount(session: String): Int {
        return storage.sessionSize(session)
    }

    fun hasData(): Boolean {
        return storage.hasPendingFlush()
    }

    fun logState() {
        Logs.debug(TAG, "ParametersCache:: resolution: ${interval} threshold ${threshold}")
        // Besides logging interval and threshold, this resets the storage.
        storage.reset()
    }

    fun clearStorage() {
        storage.markPendingFlush()
    }

    fun isEmpty(): Boolean {
        return storage.isEmpty
    }

    fun isValid(): Boolean {
        return storage.hasEntries()
    }

    fun fetch(callback: (String, Collection<Parameter>) -> Boolean): String {
        // Only one fetch runs at a time; a caller that loses the compareAndSet gets an empty
        // string and no callback.
        if (storage.stopRequested.compareAndSet(false, true)) {
            val t: Long = if (period > 0) threshold * res.getFactor() else threshold
            // Same cutoff as updateBucket.
            val maxBucket: Long = (TimeUtils2.getNowMillis() - t) / interval

            Logs.debug(TAG, "ParametersCache:: fetching data with bucket ${maxBucket}:: [${storage.entryCount()}]")

            try {
                return storage.flushToSession(maxBucket, callback)
            } finally {
                // Runs even if flushToSession or the callback throws, so eviction and notification
                // can resume.
                storage.stopRequested.set(false)
            }
        }
        return ""
    }

    /**
     * Given the key for storing data in the cache, this calculates the bucket, then calls the driver to insert it
     * @param serial device serial number
     * @param param Parameter to store
     */
    fun addParameter(serial: String, param: Parameter) {
        // Recorded before storing, so every call resets the stale timer, even one that storage
        // rejects.
        lastUpdateTime = TimeUtils2.getNowMillis()
        // For example, interval 1000 and timestamp 5500 give bucket 5; a non-positive interval
        // uses the raw timestamp.
        val bucket = if (interval > 0) param.timestamp / interval else param.timestamp
        if (storage.addParameter(ParameterKey(bucket, serial), param)) {
            triggerRefresh()
        }
    }

    companion object {
        val TAG = ParametersCache::class.java.simpleName

        private fun checkStaleAndNotify(cache: ParametersCache): Boolean {
            // The listener fires only when no fetch is running, entries exist, and nothing has
            // been added for at least staleAfter ms.
            if (!cache.storage.stopRequested.get() && cache.isValid() && TimeUtils2.getNowMillis() - cache.lastUpdateTime >= cache.staleAfter) {
                cache.listener?.invoke(cache)
            }

            // Recomputing ready lets triggerRefresh restart notifyCall once the flag is false; the
            // same value is returned.
            cache.ready.set(cache.listener != null && cache.isValid())
            return cache.ready.get()
        }

        private fun pollValidity(cache: ParametersCache): Boolean {
            cache.updateBucket()
            // polling stays true while entries remain; once it is false, the next addParameter
            // that storage accepts restarts fetchCall.
            cache.polling.set(cache.isValid())
            return cache.polling.get()
        }
    }
}
