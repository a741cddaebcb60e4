/*
 * Pairs a TimedBatch of notifications with a callback that takes the item itself. The item's
 * timestamp is the batch time, and nextDay builds a copy one calendar day later that keeps the
 * same callback.
 */
package com.brirotro.sdk.schedule;

import kotlin.jvm.internal.Intrinsics;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;

public final class ScheduleItem {
    @NotNull
    public final TimedBatch data;
    @NotNull
    public final Function1<ScheduleItem, Unit> callback;

    public final long getTimestamp() {
        return this.data.getTime();
    }

    @NotNull
    public final ScheduleItem nextDay() {
        // Adds one calendar day in the system zone rather than 86,400,000 ms, so across a
        // daylight-saving change the gap is 23 or 25 hours. The new batch gets its own list that
        // holds the same notifications.
        return new ScheduleItem(new TimedBatch(Instant.from(ZonedDateTime.ofInstant(Instant.ofEpochMilli(this.data.getTime()), ZoneId.systemDefault()).plusDays(1L)).toEpochMilli(),
                this.data.getItems()), this.callback
        );
    }

    @NotNull
    public final TimedBatch getData() {
        return this.data;
    }

    @NotNull
    public final Function1<ScheduleItem, Unit> getCallback() {
        return this.callback;
    }

    public ScheduleItem(@NotNull TimedBatch data, @NotNull Function1<? super ScheduleItem, Unit> callback) {
        Intrinsics.checkNotNullParameter(data, "data");
        Intrinsics.checkNotNullParameter(callback, "callback");
        this.data = data;
        this.callback = (Function1<ScheduleItem, Unit>) callback;
    }
}
