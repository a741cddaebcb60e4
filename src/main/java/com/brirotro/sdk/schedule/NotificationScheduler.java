/*
 * Declares scheduling one notification for a date-time given as a long.
 */
package com.brirotro.sdk.schedule;

import org.jetbrains.annotations.NotNull;

public interface NotificationScheduler {
    void schedule(long dateTime, @NotNull ScheduledNotification notification);
}
