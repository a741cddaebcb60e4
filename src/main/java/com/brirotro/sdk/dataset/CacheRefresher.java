/*
 * Keeps one ParametersCache in step with the cache id. When refreshCache runs, it creates a cache
 * if the id is nonzero and none exists. It replaces the cache when its storage type differs from
 * the id, copying the old cache's parameters into the new one before releasing the old one. It
 * releases and clears the cache when the id is 0. scheduleRefresh and dispatchCallback both queue
 * work on one single-thread executor, so refreshes and callback deliveries run one at a time, in
 * the order they were submitted. The Context is held weakly, so creating or switching a cache does
 * nothing once it has been collected.
 */
package com.brirotro.sdk.dataset;

import android.content.Context;

import com.dorsaza.app.digistatgateway.wearable.core.parameter.Parameter;
import com.brirotro.sdk.cache.ParametersCache;
import kotlin.jvm.internal.Intrinsics;
import com.brirotro.sdk.log.Logs;
import com.brirotro.sdk.util5.Resolution;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Class responsible of refreshing the Wearable Cache using a WeakReference in
 * order to avoid memory leaks.
 */
public final class CacheRefresher {

    /**
     * Weak so this object never keeps the Context alive; when it has been cleared, the create and
     * switch branches of refreshCache skip without changing the cache.
     */
    @NotNull
    public final WeakReference<Context> contextRef;

    /**
     * Volatile because refreshCache writes it on the executor thread while getters and
     * dispatchCallback read it from other threads.
     */
    @Nullable
    public volatile ParametersCache cache;

    /**
     * A single worker thread, so a refresh and a callback delivery never overlap and they run in
     * submission order.
     */
    @NotNull
    public final ExecutorService executor;

    /**
     * Multiplied by 60 when a cache is built, so 30 minutes becomes 1800 seconds of retention.
     */
    public int retentionMinutes;

    public int intervalSeconds;

    /**
     * 0 means caching is disabled; any other value is compared with the storage type of the
     * current cache to decide whether to switch.
     */
    public int cacheId;

    /**
     * Installed as the listener of every cache this class builds, and also invoked directly with
     * the outgoing cache during a switch.
     */
    @NotNull
    public Function1<? super ParametersCache, Unit> callback;

    @Nullable
    public final ParametersCache getCache() {
        return this.cache;
    }

    public final boolean hasCache() {
        return this.cache != null;
    }

    public final boolean isEnabled() {
        return cacheId != 0;
    }

    public final int getRetentionMinutes() {
        return this.retentionMinutes;
    }

    public final int getIntervalSeconds() {
        return this.intervalSeconds;
    }

    public final int getCacheId() {
        return this.cacheId;
    }

    @NotNull
    @SuppressWarnings("unchecked")
    public final Function1<ParametersCache, Unit> getCallback() {
        return (Function1<ParametersCache, Unit>) this.callback;
    }

    /**
     * Posts the callback to the executor with the cache as it is at call time, and does nothing
     * when there is no cache. Only exceptions thrown while submitting are caught and logged; an
     * exception thrown by the callback itself happens later on the executor thread.
     */
    public final void dispatchCallback(@NotNull final Function1<? super ParametersCache, Unit> callback) {
        Intrinsics.checkNotNullParameter(callback, "callback");

        try {
            ParametersCache cache = this.cache;
            if (cache != null) {
                executor.execute(() -> invokeCallback(callback, cache));
            }
        } catch (Exception e) {
            Logs.LogDispatcher.error(WearableDatasetSender.Companion.getTAG(), e, "error while dispatching event");
        }
    }

    /**
     * None of these setters rebuilds anything by itself; new values take effect only on the next
     * refreshCache. A changed interval or retention is not applied to an existing cache whose
     * storage type still equals cacheId.
     */
    public final void setCache(@Nullable final ParametersCache cache) {
        this.cache = cache;
    }

    public final void setRetentionMinutes(final int retentionMinutes) {
        this.retentionMinutes = retentionMinutes;
    }

    public final void setIntervalSeconds(final int intervalSeconds) {
        this.intervalSeconds = intervalSeconds;
    }

    public final void setCacheId(final int cacheId) {
        this.cacheId = cacheId;
    }

    public final void setCallback(@NotNull final Function1<? super ParametersCache, Unit> callback) {
        Intrinsics.checkNotNullParameter(callback, "<set-?>");
        this.callback = callback;
    }

    /**
     * No cache is built here; the first refreshCache creates it when the initial id is nonzero.
     */
    public CacheRefresher(@NotNull final Context ctx, int initialCacheId, final int initialIntervalsSeconds, final int retentionMinutes,
                          @NotNull final Function1<? super ParametersCache, Unit> callback) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(callback, "callback");

            this.cacheId = initialCacheId;
            this.intervalSeconds = initialIntervalsSeconds;
            this.retentionMinutes = retentionMinutes;
            this.callback = callback;
            this.contextRef = new WeakReference<>(ctx);
            ExecutorService service = Executors.newSingleThreadExecutor();
            Intrinsics.checkNotNullExpressionValue(service, "newSingleThreadExecutor(...)");
            this.executor = service;
    }

    /**
     * Queues refreshCache behind any callback deliveries already submitted, instead of running it
     * on the caller's thread.
     */
    public final void scheduleRefresh() {
        this.executor.execute(() -> refreshCacheAsync(CacheRefresher.this));
    }

    /**
     * Creates, switches or releases the cache according to the current cache id.
     */
    public final void refreshCache() {
        if (this.isEnabled() && this.cache == null) {
            Context context = this.contextRef.get();
            if (context != null) {
                Logs.LogDispatcher.info(WearableDatasetSender.Companion.getTAG(), "WearableDatasetSender:: initializing cache:" + cacheId);
                Context appContext = context.getApplicationContext();
                Intrinsics.checkNotNullExpressionValue(appContext, "getApplicationContext(...)");
                // Resolution.SECOND with the interval in seconds and the retention in seconds; for
                // example, interval 10 with retention 60 minutes gives arguments 10 and 3600.
                ParametersCache cache = new ParametersCache(appContext, cacheId, Resolution.SECOND, intervalSeconds, this.retentionMinutes * 60);
                cache.setListener(this.callback);
                this.cache = cache;
            }
        } else if (this.isEnabled() && this.cache != null) {
            ParametersCache current = this.cache;
            // A switch happens only on a mismatch; for example, a cache with storage type 3 and
            // cacheId set to 5 is replaced, while an unchanged id leaves the cache as it is.
            if (current == null || current.getStorageType() != cacheId) {
                Context context = this.contextRef.get();
                if (context != null) {
                    ParametersCache old = this.cache;
                    current = this.cache;
                    Integer oldStorageType = current != null ? Integer.valueOf(current.getStorageType()) : null;
                    Logs.LogDispatcher.info(WearableDatasetSender.Companion.getTAG(),
                            "WearableDatasetSender:: switch from cache:" + oldStorageType + " to cache:" + cacheId);
                    Context appContext = context.getApplicationContext();
                    Intrinsics.checkNotNullExpressionValue(appContext, "getApplicationContext(...)");
                    ParametersCache newCache = new ParametersCache(appContext, cacheId, Resolution.SECOND, intervalSeconds, this.retentionMinutes * 60);
                    newCache.setListener(this.callback);
                    // The new cache must be installed before the old one is drained, because
                    // forwardParameters adds to whatever refresher.cache holds at that moment.
                    this.cache = newCache;
                    if (old != null) {
                        // Listeners see the outgoing cache on the executor thread before it is
                        // drained and released.
                        this.callback.invoke(old);
                    }

                    if (old != null) {
                        // move the parameters still held by the old cache into the new one
                        old.fetch((serial, param) -> forwardParameters(CacheRefresher.this, serial, param));
                        // Released only after fetch has handed over its parameters.
                        old.release();
                    }
                }
            }
        } else if (!this.isEnabled() && this.cache != null) {
            // The disable branch releases the cache and then drops the reference, so a later
            // nonzero id builds a fresh cache.
            ParametersCache current = this.cache;
            if (current != null) {
                Logs.LogDispatcher.info(WearableDatasetSender.Companion.getTAG(),
                        "WearableDatasetSender:: disabling cache:" + current.getStorageType() + "..");
                current.release();
            }

            this.cache = null;
        }

    }

    public static final void refreshCacheAsync(CacheRefresher refresher) {
        refresher.refreshCache();
    }

    @SuppressWarnings("unchecked")
    public static final boolean forwardParameters(CacheRefresher refresher, String serial, Collection param) {
        Intrinsics.checkNotNullParameter(serial, "serial");
        Intrinsics.checkNotNullParameter(param, "param");
        for (Parameter parameter : (Collection<Parameter>) param) {
            ParametersCache cache = refresher.cache;
            if (cache != null) {
                cache.addParameter(serial, parameter);
            }
        }

        return true;
    }

    public static final void invokeCallback(Function1 callback, ParametersCache cache) {
        callback.invoke(cache);
    }

}
