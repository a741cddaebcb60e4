/*
 * Sets a one-shot wake-up alarm through AlarmManager and runs the stored callback when its
 * broadcast arrives. schedule calls the base cancel first, then registers a fresh receiver for the
 * action string and wraps that action in a broadcast PendingIntent. It then sets an RTC_WAKEUP
 * alarm, exact or inexact, that may fire while the device idles. The receiver is an inner class,
 * so its onReceive reaches back into the enclosing alarm's callback.
 */
package com.dorsaza.app.digistatgateway.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.legacy.content.WakefulBroadcastReceiver;

import kotlin.NotImplementedError;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.jetbrains.annotations.NotNull;

public final class SingleAlarm extends BaseAlarm {

    @NotNull
    public final Function0<Unit> callback;

    public SingleAlarm(@NotNull Context ctx, @NotNull String name, @NotNull Function0<Unit> callback) {
        super(ctx, name, callback);
        this.callback = callback;
    }

    @Override
    @NotNull
    public Function0<Unit> getCallback() {
        return callback;
    }

    @Override
    public void invoke() {
        throw new NotImplementedError();
    }

    @Override
    public void schedule(long alarmMillis) {
        cancel();

        // The context comes from a reference held by the base class; if it yields null, nothing is
        // registered or scheduled.
        Context context = getContextRef().get();
        if (context == null) {
            return;
        }

        setReceiver(new SingleAlarmReceiver());
        // The RECEIVER_NOT_EXPORTED constant exists only from API 33, so older versions use the
        // two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(getReceiver(), new IntentFilter(getAction()), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(getReceiver(), new IntentFilter(getAction()));
        }
        // The intent carries only the action, so it reaches whichever receiver was registered with
        // a matching IntentFilter above; FLAG_IMMUTABLE stops the intent's contents from being
        // changed after creation.
        setPendingIntent(PendingIntent.getBroadcast(
                context,
                0,
                new Intent(getAction()),
                PendingIntent.FLAG_IMMUTABLE
        ));

        // alarmMillis is wall-clock epoch milliseconds because of RTC_WAKEUP; the exact variant
        // fires at that time even in Doze, while the other lets the system defer delivery.
        if (isExact()) {
            getAlarmManager().setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmMillis, getPendingIntent());
        } else {
            getAlarmManager().setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmMillis, getPendingIntent());
        }
    }

    public final class SingleAlarmReceiver extends WakefulBroadcastReceiver {

        @Override
        public void onReceive(@NotNull Context context, @NotNull Intent intent) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(intent, "intent");

            SingleAlarm.this.getCallback().invoke();
        }
    }
}
