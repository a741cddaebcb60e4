package com.dorsaza.app.digistatgateway.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Build;

import com.brirotro.sdk.core3.ScheduledTask;

import java.lang.ref.WeakReference;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * An exact alarm of the alarm manager under an action of its own: a subclass registers the
 * receiver and the pending intent in schedule(alarmMillis), and cancel() undoes both.
 */
public abstract class BaseAlarm implements ScheduledTask<Unit> {

    private final WeakReference<Context> contextRef;
    private final String action;
    private BroadcastReceiver receiver;
    private PendingIntent pendingIntent;

    protected BaseAlarm(Context ctx, String name, Function0<Unit> callback) {
        this.contextRef = new WeakReference<>(ctx);
        this.action = ctx.getPackageName() + ".alarm." + name;
    }

    /** Arms the alarm at alarmMillis, an epoch time in milliseconds. */
    public abstract void schedule(long alarmMillis);

    /** The schedulers of this app hand over the epoch time at which the alarm rings. */
    @Override
    public void scheduleAfter(long alarmMillis) {
        schedule(alarmMillis);
    }

    @Override
    public void cancel() {
        if (pendingIntent != null) {
            getAlarmManager().cancel(pendingIntent);
            pendingIntent = null;
        }
        Context context = contextRef.get();
        if (receiver != null && context != null) {
            context.unregisterReceiver(receiver);
        }
        receiver = null;
    }

    public WeakReference<Context> getContextRef() {
        return contextRef;
    }

    public String getAction() {
        return action;
    }

    public BroadcastReceiver getReceiver() {
        return receiver;
    }

    public void setReceiver(BroadcastReceiver receiver) {
        this.receiver = receiver;
    }

    public PendingIntent getPendingIntent() {
        return pendingIntent;
    }

    public void setPendingIntent(PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
    }

    public AlarmManager getAlarmManager() {
        return (AlarmManager) contextRef.get().getSystemService(Context.ALARM_SERVICE);
    }

    /** Exact alarms need the user's permission from Android 12 on. */
    public boolean isExact() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || getAlarmManager().canScheduleExactAlarms();
    }
}
