/*
 * Keeps messages in a synchronized linked list, newest first, and informs weakly held
 * MessageListener observers of additions, replacements and removals. Each mutation changes the
 * list while holding the list's monitor, then hands the matching notify helper to
 * SchedulerHolder.execute outside that lock. push replaces a duplicate rather than adding a second
 * copy. A pushed DeviceAlertMessage also removes the other messages that share its device serial.
 * The notify helpers skip observers whose reference has been cleared, drop those afterwards, and
 * log a listener's exception so the remaining listeners still get the event.
 */
package com.brirotro.sdk.message2;

import com.dorsaza.app.digistatgateway.message.Message;
import com.brirotro.sdk.messages.DeviceAlertMessage;
import com.brirotro.sdk.messages.DeviceMessage;
import kotlin.collections.CollectionsKt;
import com.brirotro.sdk.core3.SchedulerHolder;
import com.brirotro.sdk.core3.WeakObserverSet;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import com.brirotro.sdk.log.Logs;
import com.brirotro.sdk.util5.EqualityWeakReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;

public final class ObservableMessageStore extends WeakObserverSet<MessageListener> implements MessageStore {

    /**
     * Iterating a synchronized list requires holding its monitor, which is why every method below
     * locks on this list. Index 0 is the newest message.
     */
    public final List<Message> messages = Collections.synchronizedList(new LinkedList<Message>());

    /**
     * Duplicate test used by remove: asks the stored element whether it duplicates the argument,
     * the same direction push uses.
     */
    public static final boolean isSameMessage(Message message, Message it) {
        return it.isDuplicateOf(message);
    }

    // Notifies live observers of a removal and drops references whose observer is gone.
    public static final Unit notifyRemoved(ObservableMessageStore store, Message message) {
        // Cleared references are gathered and removed after the loop, so the observer collection
        // is not modified while it is being iterated.
        ArrayList obsToRemove = new ArrayList();
        Iterator iterator = store.getObservers().iterator();

        while (iterator.hasNext()) {
            EqualityWeakReference wr = (EqualityWeakReference) iterator.next();

            try {
                Intrinsics.checkNotNull(wr);
                Object referent = wr.get();
                if (referent != null) {
                    MessageListener observer = (MessageListener) referent;
                    // The try sits inside the loop, so a listener that throws is logged and the
                    // next observer is still called.
                    observer.onMessageRemoved(message);
                } else {
                    obsToRemove.add(wr);
                }
            } catch (Exception e) {
                Logs.LogDispatcher.error(
                                WeakObserverSet.Companion.getTAG(),
                                e,
                                "error while dispatching event"
                        );
            }
        }

        store.getObservers().removeAll(obsToRemove);

        return Unit.INSTANCE;
    }

    /**
     * Same as notifyRemoved, but it reads the message from the holder that removeById fills under
     * the lock. The read happens when the scheduled task runs.
     */
    public static final Unit notifyRemovedHolder(ObservableMessageStore store, Ref.ObjectRef<Message> message) {
        ArrayList obsToRemove = new ArrayList();
        Iterator iterator = store.getObservers().iterator();

        while (iterator.hasNext()) {
            EqualityWeakReference wr = (EqualityWeakReference) iterator.next();

            try {
                Intrinsics.checkNotNull(wr);
                Object referent = wr.get();
                if (referent != null) {
                    MessageListener observer = (MessageListener) referent;
                    observer.onMessageRemoved(message.element);
                } else {
                    obsToRemove.add(wr);
                }
            } catch (Exception e) {
                Logs.LogDispatcher.error(
                                WeakObserverSet.Companion.getTAG(),
                                e,
                                "error while dispatching event"
                        );
            }
        }

        store.getObservers().removeAll(obsToRemove);

        return Unit.INSTANCE;
    }

    public static final Unit notifyUpdated(ObservableMessageStore store, Message prev, Message message) {
        ArrayList obsToRemove = new ArrayList();
        Iterator iterator = store.getObservers().iterator();
        while (iterator.hasNext()) {
            EqualityWeakReference wr = (EqualityWeakReference) iterator.next();
            try {
                Intrinsics.checkNotNull(wr);
                Object referent = wr.get();
                if (referent != null) {
                    MessageListener observer = (MessageListener) referent;
                    // prev is the stored duplicate that push replaced; message is its replacement.
                    observer.onMessageUpdated(prev, message);
                } else {
                    obsToRemove.add(wr);
                }
            } catch (Exception e) {
                Logs.LogDispatcher.error(WeakObserverSet.Companion.getTAG(), e, "error while dispatching event");
            }
        }

        store.getObservers().removeAll(obsToRemove);

        return Unit.INSTANCE;
    }

    public static final Unit notifyAdded(ObservableMessageStore store, Message message) {
        ArrayList obsToRemove = new ArrayList();
        Iterator iterator = store.getObservers().iterator();
        while (iterator.hasNext()) {
            EqualityWeakReference wr = (EqualityWeakReference) iterator.next();
            try {
                Intrinsics.checkNotNull(wr);
                Object referent = wr.get();
                if (referent != null) {
                    MessageListener observer = (MessageListener) referent;
                    // Sent only when push found no duplicate in the list.
                    observer.onMessageAdded(message);
                } else {
                    obsToRemove.add(wr);
                }
            } catch (Exception e) {
                Logs.LogDispatcher.error(WeakObserverSet.Companion.getTAG(), e, "error while dispatching event");
            }
        }

        store.getObservers().removeAll(obsToRemove);

        return Unit.INSTANCE;
    }

    public static final boolean testPredicate(Function1 function, Object value) {
        // Unboxes the predicate's Boolean result; a null result would throw NullPointerException
        // here.
        return (Boolean) function.invoke(value);
    }

    @Override
    @NotNull
    public List<Message> all() {
        List<Message> lock = this.messages;
        Intrinsics.checkNotNullExpressionValue(lock, "messages");
        synchronized (lock) {
            List it = this.messages;
            Intrinsics.checkNotNullExpressionValue(it, "messages");
            // Returns a copy taken under the lock, so callers can iterate without locking and
            // later changes do not show in it.
            return CollectionsKt.toList((Iterable) it);
        }
    }

    @Override
    public boolean remove(@NotNull final Message message) {
        Intrinsics.checkNotNullParameter(message, "message");
        List<Message> lock = this.messages;
        Intrinsics.checkNotNullExpressionValue(lock, "messages");
        boolean removed;
        synchronized (lock) {
            Collection<Message> collection = this.messages;
            Function1 function = (Function1<? super Message, Boolean>) (it -> {
                return isSameMessage(message, it);
            });
            // removeIf drops every stored duplicate, not just the first, and removed is true if
            // any were dropped.
            removed = collection.removeIf(it -> testPredicate(function, it));
        }

        if (removed) {
            // A single removal event carries the argument message, not the stored instances that
            // were removed. It is scheduled after the lock is released.
            SchedulerHolder.Companion.execute(()
                    ->
                    notifyRemoved(this, message)
            );
        }

        return removed;
    }

    @Override
    public boolean removeById(long id) {
        // Holder lets the scheduled lambda read the message found inside the synchronized block.
        Ref.ObjectRef<Message> message = new Ref.ObjectRef<>();
        List<Message> lock = this.messages;
        Intrinsics.checkNotNullExpressionValue(lock, "messages");
        boolean removed;
        synchronized (lock) {
            List<Message> list = this.messages;
            Intrinsics.checkNotNullExpressionValue(list, "messages");
            Iterator<Message> iterator = list.iterator();

            Message found = null;
            // The loop stops at the first message with this id, so any later entries with the same
            // id stay in the list.
            while (iterator.hasNext()) {
                Message candidate = iterator.next();
                if (candidate.getId() == id) {
                    found = candidate;
                    break;
                }
            }

            if (found != null) {
                removed = this.messages.remove(found);
                if (removed) {
                    message.element = found;
                }
            } else {
                removed = false;
            }
        }

        if (removed) {
            SchedulerHolder.Companion.execute(()
                    ->
                    notifyRemovedHolder(this, message)
            );
        }

        return removed;
    }

    @Override
    public void push(@NotNull Message message) {

        Intrinsics.checkNotNullParameter(message, "message");

        Ref.ObjectRef<Message> prevMessage = new Ref.ObjectRef<>();

        List<Message> lock = this.messages;
        Intrinsics.checkNotNullExpressionValue(lock, "messages");
        synchronized (lock) {
            List<Message> list = this.messages;
            Intrinsics.checkNotNullExpressionValue(list, "messages");
            Iterator<Message> iterator = list.iterator();

            Message existing = null;
            while (iterator.hasNext()) {
                Message candidate = iterator.next();
                // Only the first duplicate is replaced. For example, pushing C onto [A, B] when B
                // duplicates C gives [C, A] and an update event (B, C).
                if (candidate.isDuplicateOf(message)) {
                    existing = candidate;
                    break;
                }
            }

            prevMessage.element = existing;
            if (existing != null) {
                this.messages.remove(existing);
            }

            // Newest messages are kept at the head of the list.
            this.messages.add(0, message);
        }

        Message prev = prevMessage.element;
        if (prev != null) {
            // When the replaced message equals the new one, no event fires, but the message still
            // moves to the head of the list.
            if (!Intrinsics.areEqual(prev, message)) {
                SchedulerHolder.Companion.execute(() -> notifyUpdated(this, prev, message));
            }
        } else {
            SchedulerHolder.Companion.execute(() -> notifyAdded(this, message));
        }

        // Runs after the new message is in the list; findRelated excludes the alert itself by
        // equality, so the alert is not removed.
        removeRelated(message);
    }

    @Override
    public void clear() {
        // Runs the base clear, then empties the list under its lock; no removal events are sent
        // for the cleared messages.
        super.clear();
        List<Message> lock = this.messages;
        Intrinsics.checkNotNullExpressionValue(lock, "messages");
        synchronized (lock) {
            this.messages.clear();
        }
    }

    public final boolean anyMatch(@NotNull Function1<? super Message, Boolean> predicate) {
        Intrinsics.checkNotNullParameter(predicate, "predicate");
        List<Message> lock = this.messages;
        Intrinsics.checkNotNullExpressionValue(lock, "messages");
        synchronized (lock) {
            List<Message> list = this.messages;
            Intrinsics.checkNotNullExpressionValue(list, "messages");
            Iterable<Message> iterable = list;
            // An empty list skips the loop and returns false.
            if (!(iterable instanceof Collection) || !((Collection) iterable).isEmpty()) {
                Iterator<Message> iterator = iterable.iterator();

                while (iterator.hasNext()) {
                    Message it = iterator.next();
                    // The predicate runs while the list lock is held, so a slow predicate blocks
                    // every other store operation.
                    if (predicate.invoke(it)) {
                        return true;
                    }
                }
            }

            return false;
        }

    }

    // An alert supersedes the other messages of the same device.
    public final void removeRelated(@NotNull final Message message) {
        Intrinsics.checkNotNullParameter(message, "message");
        // Only alerts trigger cleanup. For an alert with serial S, each other DeviceMessage with
        // serial S goes through remove, which fires its own removal event.
        if (message instanceof DeviceAlertMessage) {
            Iterator<Message> iterator = this.findRelated(message).iterator();

            while (iterator.hasNext()) {
                Message it = iterator.next();
                // remove matches by isDuplicateOf, so stored duplicates of a related message are
                // dropped too.
                this.remove(it);
            }
        }

    }

    @NotNull
    public final List<Message> findRelated(@NotNull final Message message) {
        Intrinsics.checkNotNullParameter(message, "message");
        // Messages that are not DeviceMessage have no related messages, so an empty list is
        // returned.
        if (message instanceof DeviceMessage) {
            List<Message> lock = this.messages;
            Intrinsics.checkNotNullExpressionValue(lock, "messages");
            synchronized (lock) {
                List<Message> list = this.messages;
                Intrinsics.checkNotNullExpressionValue(list, "messages");
                Collection<Message> destination = new ArrayList<>();

                for (Message it : list) {
                    // Serials are compared with areEqual, so two null serials count as the same
                    // device.
                    if (!Intrinsics.areEqual(it, message)
                            && it instanceof DeviceMessage
                            && Intrinsics.areEqual(((DeviceMessage) it).getSerial(), ((DeviceMessage) message).getSerial())) {
                        destination.add(it);
                    }
                }

                return CollectionsKt.toList(destination);
            }
        } else {
            return CollectionsKt.emptyList();
        }
    }

}
