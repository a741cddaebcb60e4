/*
 * Holds a time, which ScheduleItem reads as epoch milliseconds, and a mutable list of
 * notifications created fresh for each batch.
 */
package com.brirotro.sdk.schedule;

import kotlin.jvm.internal.Intrinsics;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class TimedBatch {
    public final long time;
    @NotNull
    public final List<ScheduledNotification> items;

    @NotNull
    public final List<ScheduledNotification> getItems() {
        // Returns the internal list itself, so changes made through it alter the batch.
        return this.items;
    }

    @SuppressWarnings("WeakerAccess")
    public final long getTime() {
        return this.time;
    }

    public TimedBatch(long time, @NotNull List<ScheduledNotification> items) {
        this(time);
        Intrinsics.checkNotNullParameter(items, "items");
        // Copies the caller's elements in order, so later changes to the passed list don't reach
        // this batch.
        this.items.addAll(items);
    }

    public TimedBatch(long time) {
        this.time = time;
        this.items = new ArrayList<>();
    }
}
