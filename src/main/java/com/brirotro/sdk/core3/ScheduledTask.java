/*
 * Declares a task that holds a value-returning callback and can be scheduled after a delay,
 * cancelled, or invoked directly.
 */
package com.brirotro.sdk.core3;

import kotlin.jvm.functions.Function0;

import org.jetbrains.annotations.NotNull;

public interface ScheduledTask<T> {
    @NotNull
    Function0<T> getCallback();

    void scheduleAfter(long delay);

    void cancel();

    void invoke();
}
