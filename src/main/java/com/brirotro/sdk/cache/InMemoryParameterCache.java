/*
 * Keeps parameters in memory under a ParameterKey, with at most one Parameter per name for each
 * key, until they are flushed to a callback. flushToSession hands every non-empty entry at or
 * after a cutoff to the callback and moves delivered entries into a new session under a random id,
 * which it returns. Sessions stay stored until removeSession or clear. When a delivery is refused,
 * the pending flag is raised, and the next flush first resends the stored sessions. sortedKeys
 * keeps the keys in order so that evictExpired can drop old keys from the front.
 */
package com.brirotro.sdk.cache;

import com.dorsaza.app.digistatgateway.wearable.core.parameter.ParamName;
import com.dorsaza.app.digistatgateway.wearable.core.parameter.Parameter;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.jvm.functions.Function2;

import org.jetbrains.annotations.NotNull;

public final class InMemoryParameterCache extends ParameterCache {
   @NotNull
   public ConcurrentHashMap<ParameterKey, ConcurrentHashMap<ParamName, Parameter>> entries;
   @NotNull
   public ConcurrentHashMap<String, Map<ParameterKey, ConcurrentHashMap<ParamName, Parameter>>> sessions;
   @NotNull
   public TreeSet<ParameterKey> sortedKeys;

   public InMemoryParameterCache() {
      this.entries = new ConcurrentHashMap<>();
      this.sessions = new ConcurrentHashMap<>();
      this.sortedKeys = new TreeSet<>();
   }

   /**
    * For example, with key first parts 5, 8 and 12 and a cutoff of 10, keys 5 and 8 are removed
    * and 2 is returned.
    */
   @Override
   public int evictExpired(long cutoff) {
      synchronized (this.sortedKeys) {
         Iterator<ParameterKey> iterator = this.sortedKeys.iterator();
         int count = 0;
         // keys are sorted, so stop at the first one that is not older than the cutoff
         while (iterator.hasNext()) {
            ParameterKey key = iterator.next();
            // When stopRequested is set, this returns the count so far; the flag is cleared only
            // by flushToSession.
            if (this.getStopRequested().get() || key.getFirst() >= cutoff) {
               return count;
            }
            // Entries are removed here but sessions are not, so flushed data survives eviction.
            this.entries.remove(key);
            iterator.remove();
            count++;
         }
         return count;
      }
   }

   @Override
   public void clear() {
      this.entries.clear();
      synchronized (this.sortedKeys) {
         this.sortedKeys.clear();
      }
      this.sessions.clear();
   }

   @Override
   public void removeSession(@NotNull String session) {
      this.sessions.remove(session);
   }

   @Override
   public int sessionSize(@NotNull String session) {
      Map<ParameterKey, ConcurrentHashMap<ParamName, Parameter>> map = this.sessions.get(session);
      return map != null ? map.size() : 0;
   }

   @Override
   public int sessionCount() {
      return this.sessions.size();
   }

   /**
    * True only when sessions exist and the flag was raised by a refused flush or by
    * markPendingFlush.
    */
   @Override
   public boolean hasPendingFlush() {
      return this.sessions.size() > 0 && this.getFlushPending().get();
   }

   @Override
   public void reset() {
   }

   @Override
   public void markPendingFlush() {
      // With no sessions the flag stays as it is, so markPendingFlush alone does not trigger the
      // resend pass.
      if (this.sessions.size() > 0) {
         this.getFlushPending().set(true);
      }
   }

   @Override
   public boolean isEmpty() {
      // Counts only live entries; stored sessions are not included.
      return this.entries.size() == 0;
   }

   @Override
   public boolean hasEntries() {
      return this.entries.size() > 0;
   }

   @NotNull
   @Override
   public String flushToSession(long cutoff,
         @NotNull Function2<? super String, ? super Collection<? extends Parameter>, Boolean> callback) {
      try {
         Map<ParameterKey, ConcurrentHashMap<ParamName, Parameter>> flushed = new LinkedHashMap<>();
         if (this.getFlushPending().get()) {
            // deliver the entries of the pending sessions again
            for (Map.Entry<String, Map<ParameterKey, ConcurrentHashMap<ParamName, Parameter>>> sessionEntry : this.sessions.entrySet()) {
               for (Map.Entry<ParameterKey, ConcurrentHashMap<ParamName, Parameter>> entry : sessionEntry.getValue().entrySet()) {
                  // Resent entries must also pass the cutoff; older ones are skipped and then
                  // dropped with their session below.
                  if (entry.getKey().getFirst() >= cutoff && !entry.getValue().isEmpty()) {
                     Collection<Parameter> values = entry.getValue().values();
                     // A refusal here returns "" with the sessions and the flag left untouched, so
                     // the whole resend is retried next time, including entries already accepted.
                     if (!callback.invoke(entry.getKey().getSecond(), values)) {
                        return "";
                     }
                     flushed.put(entry.getKey(), entry.getValue());
                  }
               }
            }
            // The old sessions are replaced: resent entries now live only in flushed, which
            // becomes the new session.
            this.sessions.clear();
            this.getFlushPending().set(false);
         }

         String sessionId = UUID.randomUUID().toString();
         // The session is stored before delivery and flushed is filled in place, so the stored
         // session grows as entries are accepted.
         this.sessions.put(sessionId, flushed);
         for (Map.Entry<ParameterKey, ConcurrentHashMap<ParamName, Parameter>> entry : this.entries.entrySet()) {
            if (entry.getKey().getFirst() >= cutoff && !entry.getValue().isEmpty()) {
               Collection<Parameter> values = entry.getValue().values();
               if (!callback.invoke(entry.getKey().getSecond(), values)) {
                  // On refusal the session keeps the entries accepted so far, and those entries
                  // are already gone from entries, so they come back only through the resend pass.
                  this.getFlushPending().set(true);
                  return "";
               }
               flushed.put(entry.getKey(), entry.getValue());
            }
            // Every visited entry is removed, delivered or not, so entries below the cutoff or
            // with no parameters are dropped here.
            this.entries.remove(entry.getKey());
         }

         // When nothing was delivered, the empty session is discarded and "" is returned, the same
         // value as a refusal.
         if (flushed.isEmpty()) {
            this.sessions.remove(sessionId);
            return "";
         }

         // Only delivered keys leave sortedKeys; keys dropped at the removal above without
         // delivery stay in the set.
         for (Map.Entry<ParameterKey, ConcurrentHashMap<ParamName, Parameter>> entry : flushed.entrySet()) {
            synchronized (this.sortedKeys) {
               this.sortedKeys.remove(entry.getKey());
            }
         }

         return sessionId;
      } finally {
         // stopRequested is cleared on every exit, including a refusal or an exception.
         this.getStopRequested().set(false);
      }
   }

   @Override
   public boolean addParameter(@NotNull ParameterKey key, @NotNull Parameter param) {
      ConcurrentHashMap<ParamName, Parameter> newMap = new ConcurrentHashMap<>();
      // putIfAbsent makes the first add for a key atomic: the new map is installed only when none
      // exists, and otherwise the existing map is used.
      ConcurrentHashMap<ParamName, Parameter> existing = this.entries.putIfAbsent(key, newMap);
      if (existing == null) {
         newMap.put(param.getName(), param);
         synchronized (this.sortedKeys) {
            this.sortedKeys.add(key);
         }
         return true;
      }
      // A second parameter with an already-stored name is not added and false is returned, so the
      // first one is kept.
      if (existing.putIfAbsent(param.getName(), param) == null) {
         synchronized (this.sortedKeys) {
            // Adding a key that is already in the set leaves the set unchanged.
            this.sortedKeys.add(key);
         }
         return true;
      }
      return false;
   }

   @Override
   public int entryCount() {
      return this.entries.size();
   }

   @NotNull
   public final ConcurrentHashMap<String, Map<ParameterKey, ConcurrentHashMap<ParamName, Parameter>>> getSessions() {
      return this.sessions;
   }

   @NotNull
   public final ConcurrentHashMap<ParameterKey, ConcurrentHashMap<ParamName, Parameter>> getEntries() {
      return this.entries;
   }

   @NotNull
   public final TreeSet<ParameterKey> getSortedKeys() {
      return this.sortedKeys;
   }

   public final void setSessions(@NotNull ConcurrentHashMap<String, Map<ParameterKey, ConcurrentHashMap<ParamName, Parameter>>> sessions) {
      this.sessions = sessions;
   }

   public final void setEntries(@NotNull ConcurrentHashMap<ParameterKey, ConcurrentHashMap<ParamName, Parameter>> entries) {
      this.entries = entries;
   }

   public final void setSortedKeys(@NotNull TreeSet<ParameterKey> sortedKeys) {
      this.sortedKeys = sortedKeys;
   }
}
