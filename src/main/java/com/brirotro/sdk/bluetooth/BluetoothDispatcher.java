/*
 * Relays Bluetooth adapter state to a set of weakly held BluetoothListener observers and keeps a
 * ready flag. The dispatcher constructs its BluetoothHandler with itself as the listener argument,
 * so what that handler reports through the interface arrives in onBluetoothReady and
 * onBluetoothDown here. Both set ready, forward the event to each live observer and drop observers
 * whose references were cleared. Going down also pushes a disabled message onto the MessageBus,
 * and coming back removes it. start asks the handler to reset, and release unregisters it.
 */
package com.brirotro.sdk.bluetooth;

import android.content.Context;

import com.dorsaza.app.digistatgateway.manager.bluetooth.BluetoothHandler;
import com.brirotro.sdk.battery.ManagerLifecycle;
import com.brirotro.sdk.core3.WeakObserverSet;
import com.brirotro.sdk.log.Logs;
import com.brirotro.sdk.message2.MessageBus;
import com.brirotro.sdk.util5.EqualityWeakReference;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class BluetoothDispatcher extends WeakObserverSet<BluetoothListener> implements ManagerLifecycle, BluetoothListener {

    /**
     * Holds the application context weakly, so this object does not keep it alive.
     */
    @NotNull
    public final WeakReference<Context> contextRef;
    @NotNull
    public BluetoothHandler bluetoothHandler;
    @NotNull
    public BluetoothDeviceListener listenerHolder;
    /**
     * False until the first onBluetoothReady; it can also be written through setReady.
     */
    public boolean ready;
    @NotNull
    public final BluetoothDisabledMessage bluetoothDisabledMessage;

    public BluetoothDispatcher(@NotNull Context ctx) {
        super();
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(ctx, "ctx");
        this.contextRef = new WeakReference<>(ctx.getApplicationContext());
        Object companion = BluetoothHandler.Companion;
        Context applicationContext = ctx.getApplicationContext();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
        this.bluetoothHandler = new BluetoothHandler(applicationContext, this);
        this.listenerHolder = new BluetoothDeviceListener(this);
        this.bluetoothDisabledMessage = new BluetoothDisabledMessage(ctx);
    }

    @Override
    public void onBluetoothDown() {
        // Set before observers are told, so an observer that calls isReady during its callback
        // already sees the new state.
        ready = false;
        // Cleared references are gathered here and removed after the loop, since removing them
        // inside it would change the collection being iterated.
        List<EqualityWeakReference<BluetoothListener>> toRemove = new ArrayList<>();

        for (EqualityWeakReference<BluetoothListener> ob : getObservers()) {
            final BluetoothListener item = ob.get();
            try {
                if (item != null) {
                    item.onBluetoothDown();
                } else {
                    toRemove.add(ob);
                }
            } catch (Exception e) {
                // A throwing observer is logged and skipped; the remaining observers still get the
                // event.
                Logs.LogDispatcher.error(WeakObserverSet.Companion.getTAG(), e, "error while dispatching event");
            }
        }
        getObservers().removeAll(toRemove);
        // Pushed after all observers have run; onBluetoothReady removes this same instance.
        MessageBus.Companion.push(bluetoothDisabledMessage);
    }

    @Override
    public void onBluetoothReady() {
        ready = true;
        List<EqualityWeakReference<BluetoothListener>> toRemove = new ArrayList<>();

        for (EqualityWeakReference<BluetoothListener> ob : getObservers()) {
            final BluetoothListener item = ob.get();
            try {
                if (item != null) {
                    item.onBluetoothReady();
                } else {
                    toRemove.add(ob);
                }
            } catch (Exception e) {
                Logs.LogDispatcher.error(WeakObserverSet.Companion.getTAG(), e, "error while dispatching event");
            }
        }
        getObservers().removeAll(toRemove);
        MessageBus.Companion.remove(bluetoothDisabledMessage);
    }

    @Override
    public void release() {
        bluetoothHandler.unregister();
    }

    /**
     * Starting reports the adapter state through a reset of the handler.
     */
    @Override
    public void start() {
        resetBluetooth();
    }

    public void resetBluetooth() {
        bluetoothHandler.reset();
    }

    public final boolean isReady() {
        return ready;
    }

    @NotNull
    public final BluetoothHandler getBluetoothHandler() {
        return bluetoothHandler;
    }

    @NotNull
    public final WeakReference<Context> getContextRef() {
        return contextRef;
    }

    @NotNull
    public final BluetoothDeviceListener getListenerHolder() {
        return listenerHolder;
    }

    public final void setReady(boolean ready) {
        this.ready = ready;
    }

    public final void setBluetoothHandler(@NotNull BluetoothHandler handler) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(handler, "<set-?>");
        bluetoothHandler = handler;
    }

    public final void setListenerHolder(@NotNull BluetoothDeviceListener listener) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(listener, "<set-?>");
        listenerHolder = listener;
    }
}
