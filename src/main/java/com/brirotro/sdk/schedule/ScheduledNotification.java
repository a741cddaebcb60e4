package com.brirotro.sdk.schedule;

import org.jetbrains.annotations.NotNull;

/**
 * A reminder that the server schedules: its type (the kind of measurement, upper case) and the
 * text shown to the patient.
 */
public final class ScheduledNotification {
    @NotNull private final String type;
    @NotNull private final String text;

    public ScheduledNotification(@NotNull String type, @NotNull String text) {
        this.type = type;
        this.text = text;
    }

    @NotNull
    public String getType() {
        return type;
    }

    @NotNull
    public String getText() {
        return text;
    }
}
