/*
 * Declares running a no-argument callback either right away or after a given delay.
 */
package com.brirotro.sdk.core3;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.jetbrains.annotations.NotNull;

public interface TaskExecutor {
    void execute(@NotNull Function0<Unit> work);

    void executeAfter(long delay, @NotNull Function0<Unit> work);
}
