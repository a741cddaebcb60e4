/*
 * Backs ScheduleTask with a SingleAlarm built from an Android Context, and returns that alarm as
 * the task's timer.
 */
package com.brirotro.sdk.schedule;

import android.content.Context;

import com.dorsaza.app.digistatgateway.common.SingleAlarm;
import kotlin.jvm.internal.Intrinsics;
import org.jetbrains.annotations.NotNull;

public final class AlarmScheduler extends ScheduleTask {
    @NotNull
    public final SingleAlarm alarm;

    @Override
    @NotNull
    public SingleAlarm getTimer() {
        return this.alarm;
    }

    public AlarmScheduler(@NotNull Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        // Hands the inherited tick task to the alarm; the superclass constructor has already run
        // by this point.
        this.alarm = new SingleAlarm(ctx, "Scheduler.alarm", this.getTickTask());
    }
}
