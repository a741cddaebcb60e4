/*
 * Base class that ties a broadcast receiver for one action to a weak set of observers. A subclass
 * names the action in getAction and handles matching intents in onIntentReceived. register
 * subscribes the receiver with a filter for that action; unregister removes it and clears the
 * observers.
 */
package com.dorsaza.app.digistatgateway.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import kotlin.jvm.internal.Intrinsics;
import com.brirotro.sdk.core3.WeakObserverSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class IntentReceiver<T>
        extends WeakObserverSet<T> {

    /**
     * register, unregister and abort all act on this one object, so it must not be replaced
     * between register and unregister.
     */
    @NotNull
    public BroadcastReceiver broadcastReceiver =
            new BroadcastReceiver() {
                @Override // android.content.BroadcastReceiver
                public void onReceive(Context context, Intent intent) {
                    if (intent != null) {
                        IntentReceiver<T> intentReceiver = IntentReceiver.this;
                        // This repeats the filter check, so a null intent or one with another
                        // action never reaches onIntentReceived.
                        if (Intrinsics.areEqual(intent.getAction(), intentReceiver.getAction())) {
                            intentReceiver.onIntentReceived(intent);
                        }
                    }
                }
            };

    @NotNull
    public abstract String getAction();

    public abstract void onIntentReceived(@Nullable Intent intent);

    public final void abort() {
        // abortBroadcast only affects an ordered broadcast that is being delivered to this
        // receiver.
        this.broadcastReceiver.abortBroadcast();
    }

    public final void register(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // From API 33, registerReceiver takes a flags argument.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // RECEIVER_EXPORTED lets broadcasts sent by other apps reach the receiver.
            context.registerReceiver(this.broadcastReceiver, new IntentFilter(getAction()), Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(
                    this.broadcastReceiver,
                    new IntentFilter(getAction()));
        }
    }

    public final void unregister(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");

        // clear runs even when unregisterReceiver throws, for example for a receiver that was never
        // registered.
        try {
            context.unregisterReceiver(this.broadcastReceiver);
        } finally {
            clear();
        }
    }
}
