package com.brirotro.sdk.schedule;

import org.jetbrains.annotations.NotNull;

/**
 * Accepts one notification together with the long dateTime it is scheduled for.
 */
public interface Scheduler2 {
    void schedule(long dateTime, @NotNull ScheduledNotification notification);
}
