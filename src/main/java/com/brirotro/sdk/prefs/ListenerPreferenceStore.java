/*
 * Extends the preference store so that each typed write, once stored, is pushed to listeners
 * subscribed under that key and then to those subscribed under "*". Subscriptions go through
 * addListener and removeListener into the EventBus a subclass supplies from getListeners, and
 * every write override reads that bus's per-key sets of weak references directly. Each dispatch
 * runs two passes, exact key first and wildcard second, pruning references whose listener has been
 * collected. A listener that throws is logged and skipped, so the rest of the pass still runs and
 * the stored value is unaffected.
 */
package com.brirotro.sdk.prefs;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;
import com.brirotro.sdk.log.Logs;
import com.brirotro.sdk.util5.EqualityWeakReference;
import com.brirotro.sdk.core3.EventBus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Abstract only because the listener bus is left to subclasses; all storage is inherited, and the
 * overrides below only add notification after it.
 */
public abstract class ListenerPreferenceStore extends PreferenceStore {

    /**
     * Should hand back the same bus on every call: addListener, removeListener and each write
     * fetch it separately, so a fresh bus per call would lose every subscription.
     */
    @NotNull
    public abstract EventBus<ValueListener> getListeners();

    public final void addListener(@NotNull String key, @NotNull ValueListener listener) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(listener, "listener");
        // The key selects which writes reach the listener; subscribing under "*" reaches writes
        // under every key, since each write looks that set up after the exact key.
        getListeners().subscribe(key, listener);
    }

    public final void removeListener(@NotNull String key, @NotNull ValueListener listener) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(listener, "listener");
        // Needed only for early removal; once a listener has been garbage-collected its cleared
        // reference is dropped during the next write that walks its set.
        getListeners().unsubscribe(key, listener);
    }

    public ListenerPreferenceStore(@NotNull Context ctx, @NotNull String bucket) {
        super(ctx, bucket);
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(bucket, "bucket");
    }

    @Override
    public void writeBool(@NotNull String key, boolean value) {
        Intrinsics.checkNotNullParameter(key, "key");
        // Storage happens before any listener runs, so a listener that reads the key back sees the
        // new value; SharedPreferences apply updates memory at once and defers only the disk
        // write.
        super.writeBool(key, value);
        EventBus<ValueListener> eventBus = getListeners();

        // A null set means nobody ever subscribed to this key, and the key's pass is skipped.
        HashSet<EqualityWeakReference<ValueListener>> known = eventBus.getListeners().get(key);
        if (known != null) {
            // Cleared references are gathered here and removed after the loop, because removing
            // from the HashSet while the for-each walks it would raise
            // ConcurrentModificationException.
            List<EqualityWeakReference<ValueListener>> toRemove = new ArrayList<>();
            for (EqualityWeakReference<ValueListener> wr : known) {
                // get returns null once the listener has been garbage-collected; that reference is
                // queued for removal instead of being called.
                ValueListener listener = wr.get();
                if (listener != null) {
                    try {
                        // The boolean is boxed to a Boolean to fit the Object parameter.
                        listener.onValueChanged(key, value);
                    } catch (Exception e) {
                        // Catching per listener keeps one failure from stopping the others; only
                        // Exception is caught, so an Error still propagates out of the write,
                        // after the value is already stored.
                        Logs.LogDispatcher.error(EventBus.Companion.getTAG(), e, "error while dispatching event");
                    }
                } else {
                    toRemove.add(wr);
                }
            }
            // With three references of which one is cleared, two calls are made and the set is
            // left holding two.
            known.removeAll(toRemove);
        }

        // listeners registered under "*" are notified for every key
        HashSet<EqualityWeakReference<ValueListener>> wildCardListeners = eventBus.getListeners().get("*");
        // A listener subscribed under both the key and "*" is called twice per write, and a write
        // under the key "*" itself fetches this same set in both passes, so each wildcard listener
        // hears it twice.
        if (wildCardListeners != null) {
            List<EqualityWeakReference<ValueListener>> toRemove = new ArrayList<>();
            for (EqualityWeakReference<ValueListener> wr : wildCardListeners) {
                ValueListener listener = wr.get();
                if (listener != null) {
                    try {
                        listener.onValueChanged(key, value);
                    } catch (Exception e) {
                        Logs.LogDispatcher.error(EventBus.Companion.getTAG(), e, "error while dispatching event");
                    }
                } else {
                    toRemove.add(wr);
                }
            }
            wildCardListeners.removeAll(toRemove);
        }
    }

    @Override
    public void writeString(@NotNull String key, @NotNull String value) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(value, "value");
        // A null string throws here, so nothing is stored and no listener is notified.
        super.writeString(key, value);
        EventBus<ValueListener> eventBus = getListeners();

        HashSet<EqualityWeakReference<ValueListener>> known = eventBus.getListeners().get(key);
        if (known != null) {
            List<EqualityWeakReference<ValueListener>> toRemove = new ArrayList<>();
            for (EqualityWeakReference<ValueListener> wr : known) {
                ValueListener listener = wr.get();
                if (listener != null) {
                    try {
                        // Listeners get the string exactly as written; an empty string is still
                        // dispatched even though readString later turns it into the caller's
                        // default.
                        listener.onValueChanged(key, value);
                    } catch (Exception e) {
                        Logs.LogDispatcher.error(EventBus.Companion.getTAG(), e, "error while dispatching event");
                    }
                } else {
                    toRemove.add(wr);
                }
            }
            known.removeAll(toRemove);
        }

        HashSet<EqualityWeakReference<ValueListener>> wildCardListeners = eventBus.getListeners().get("*");
        if (wildCardListeners != null) {
            List<EqualityWeakReference<ValueListener>> toRemove = new ArrayList<>();
            for (EqualityWeakReference<ValueListener> wr : wildCardListeners) {
                ValueListener listener = wr.get();
                if (listener != null) {
                    try {
                        listener.onValueChanged(key, value);
                    } catch (Exception e) {
                        Logs.LogDispatcher.error(EventBus.Companion.getTAG(), e, "error while dispatching event");
                    }
                } else {
                    toRemove.add(wr);
                }
            }
            wildCardListeners.removeAll(toRemove);
        }
    }

    @Override
    public void writeFloat(@NotNull String key, float value) {
        Intrinsics.checkNotNullParameter(key, "key");
        // Same two-pass dispatch as writeBool, with the float boxed to a Float.
        super.writeFloat(key, value);
        EventBus<ValueListener> eventBus = getListeners();

        HashSet<EqualityWeakReference<ValueListener>> known = eventBus.getListeners().get(key);
        if (known != null) {
            List<EqualityWeakReference<ValueListener>> toRemove = new ArrayList<>();
            for (EqualityWeakReference<ValueListener> wr : known) {
                ValueListener listener = wr.get();
                if (listener != null) {
                    try {
                        // writeFloat(key, 1.5f) hands listeners a boxed Float 1.5, so a listener
                        // casts the Object by the type it expects for that key.
                        listener.onValueChanged(key, value);
                    } catch (Exception e) {
                        Logs.LogDispatcher.error(EventBus.Companion.getTAG(), e, "error while dispatching event");
                    }
                } else {
                    toRemove.add(wr);
                }
            }
            known.removeAll(toRemove);
        }

        HashSet<EqualityWeakReference<ValueListener>> wildCardListeners = eventBus.getListeners().get("*");
        if (wildCardListeners != null) {
            List<EqualityWeakReference<ValueListener>> toRemove = new ArrayList<>();
            for (EqualityWeakReference<ValueListener> wr : wildCardListeners) {
                ValueListener listener = wr.get();
                if (listener != null) {
                    try {
                        listener.onValueChanged(key, value);
                    } catch (Exception e) {
                        Logs.LogDispatcher.error(EventBus.Companion.getTAG(), e, "error while dispatching event");
                    }
                } else {
                    toRemove.add(wr);
                }
            }
            wildCardListeners.removeAll(toRemove);
        }
    }

    @Override
    public void writeInt(@NotNull String key, int value) {
        Intrinsics.checkNotNullParameter(key, "key");
        // The generic write in the superclass lands here for an Integer, so generic and typed
        // writes notify the same listeners.
        super.writeInt(key, value);
        EventBus<ValueListener> eventBus = getListeners();

        HashSet<EqualityWeakReference<ValueListener>> known = eventBus.getListeners().get(key);
        if (known != null) {
            List<EqualityWeakReference<ValueListener>> toRemove = new ArrayList<>();
            for (EqualityWeakReference<ValueListener> wr : known) {
                ValueListener listener = wr.get();
                if (listener != null) {
                    try {
                        listener.onValueChanged(key, value);
                    } catch (Exception e) {
                        Logs.LogDispatcher.error(EventBus.Companion.getTAG(), e, "error while dispatching event");
                    }
                } else {
                    toRemove.add(wr);
                }
            }
            // The exact-key set is pruned only by writes under that key, so cleared references for
            // a key that is never written again stay in it.
            known.removeAll(toRemove);
        }

        HashSet<EqualityWeakReference<ValueListener>> wildCardListeners = eventBus.getListeners().get("*");
        if (wildCardListeners != null) {
            List<EqualityWeakReference<ValueListener>> toRemove = new ArrayList<>();
            for (EqualityWeakReference<ValueListener> wr : wildCardListeners) {
                ValueListener listener = wr.get();
                if (listener != null) {
                    try {
                        listener.onValueChanged(key, value);
                    } catch (Exception e) {
                        Logs.LogDispatcher.error(EventBus.Companion.getTAG(), e, "error while dispatching event");
                    }
                } else {
                    toRemove.add(wr);
                }
            }
            wildCardListeners.removeAll(toRemove);
        }
    }

    @Override
    public void writeLong(@NotNull String key, long value) {
        Intrinsics.checkNotNullParameter(key, "key");
        // writeLong(key, 5L) passes a Long, and Long.equals matches only another Long, so a
        // listener testing value.equals(5) gets false.
        super.writeLong(key, value);
        EventBus<ValueListener> eventBus = getListeners();

        HashSet<EqualityWeakReference<ValueListener>> known = eventBus.getListeners().get(key);
        if (known != null) {
            List<EqualityWeakReference<ValueListener>> toRemove = new ArrayList<>();
            for (EqualityWeakReference<ValueListener> wr : known) {
                ValueListener listener = wr.get();
                if (listener != null) {
                    try {
                        listener.onValueChanged(key, value);
                    } catch (Exception e) {
                        Logs.LogDispatcher.error(EventBus.Companion.getTAG(), e, "error while dispatching event");
                    }
                } else {
                    toRemove.add(wr);
                }
            }
            known.removeAll(toRemove);
        }

        HashSet<EqualityWeakReference<ValueListener>> wildCardListeners = eventBus.getListeners().get("*");
        if (wildCardListeners != null) {

            List<EqualityWeakReference<ValueListener>> toRemove = new ArrayList<>();
            for (EqualityWeakReference<ValueListener> wr : wildCardListeners) {
                ValueListener listener = wr.get();
                if (listener != null) {
                    try {
                        listener.onValueChanged(key, value);
                    } catch (Exception e) {
                        Logs.LogDispatcher.error(EventBus.Companion.getTAG(), e, "error while dispatching event");
                    }
                } else {
                    toRemove.add(wr);
                }
            }
            // Every write prunes this set, so a cleared wildcard reference lasts no longer than
            // the next write under any key.
            wildCardListeners.removeAll(toRemove);
        }
    }
}
