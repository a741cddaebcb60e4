/*
 * Declares the contract of a parameter cache that gathers parameters under keys, evicts them below
 * a cutoff and flushes them to a callback in sessions identified by strings. The two shared flags
 * live here, so every subclass inherits them. In InMemoryParameterCache, stopRequested cuts an
 * eviction short and flushPending makes the next flush resend stored sessions.
 */
package com.brirotro.sdk.cache;

import com.dorsaza.app.digistatgateway.wearable.core.parameter.Parameter;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.functions.Function2;

import org.jetbrains.annotations.NotNull;

public abstract class ParameterCache {
   @NotNull
   public final AtomicBoolean stopRequested = new AtomicBoolean(false);
   @NotNull
   public final AtomicBoolean flushPending = new AtomicBoolean(false);

   public abstract boolean addParameter(@NotNull ParameterKey key, @NotNull Parameter param);

   public abstract void clear();

   public abstract int entryCount();

   public abstract int evictExpired(long cutoff);

   @NotNull
   public abstract String flushToSession(long cutoff,
         @NotNull Function2<? super String, ? super Collection<? extends Parameter>, Boolean> callback);

   public abstract boolean hasEntries();

   public abstract boolean hasPendingFlush();

   public abstract boolean isEmpty();

   public abstract void markPendingFlush();

   public abstract void removeSession(@NotNull String session);

   public abstract void reset();

   public abstract int sessionCount();

   public abstract int sessionSize(@NotNull String session);

   @NotNull
   public final AtomicBoolean getStopRequested() {
      return this.stopRequested;
   }

   @NotNull
   public final AtomicBoolean getFlushPending() {
      return this.flushPending;
   }
}
