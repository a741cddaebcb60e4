/*
 * Keeps a linked Device's connecting flag and status in step with device events and fans each
 * event out to the registered listeners. Each notify method rejects null arguments, returns early
 * for an unlinked device, and updates the device state where the event implies it. It then wraps
 * the event in a one-shot notifier Runnable per listener and hands that to the dispatcher's
 * executor. Status and measure events also go straight to the device's own observer sets on the
 * calling thread. With no listeners, the state update still happens and only delivery is skipped.
 */
package com.dorsaza.app.digistatgateway.wearable.core.device;

import com.dorsaza.app.digistatgateway.common.ObserverSet;
import com.dorsaza.app.digistatgateway.wearable.core.parameter.Parameter;
import com.brirotro.sdk.log.Logs;
import kotlin.jvm.internal.Intrinsics;
import com.brirotro.sdk.core3.EventDispatcher;
import com.brirotro.sdk.device8.DeviceMeasureListener;
import com.brirotro.sdk.device8.DeviceStatusUpdateListener;

import java.util.Collection;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

/**
 * Updates the device state and dispatches device events to the registered listeners.
 * Events for devices that are not linked are ignored.
 */
public class StateAwareDeviceObserver extends EventDispatcher<IDeviceListener> {

    /**
     * Marks the device as connecting but leaves its status untouched. notifyConnected,
     * notifyDisconnected or notifyConnectionError later reset the flag to false.
     */
    public final void notifyConnecting(@NotNull Device device) {
        Intrinsics.checkNotNullParameter(device, "device");
        // The linked check comes before any mutation, so an unlinked device keeps its flags as
        // well as being skipped for delivery.
        if (!device.getLinked()) {
            return;
        }
        device.setConnecting(true);
        // Each listener gets its own ConnectingNotifier. Whether it runs now on this thread or
        // later elsewhere is up to the executor from getExecutor.
        Iterator listeners = this.getListeners().iterator();
        while (listeners.hasNext()) {
            Object listener = listeners.next();
            try {
                this.getExecutor().execute(new ConnectingNotifier(listener, device));
            } catch (Exception exception) {
                // Only the execute call sits inside the try. A failed submission for one listener
                // is logged and the loop moves on to the next. An exception thrown inside the
                // Runnable reaches this catch only if the executor runs it on this thread.
                Logs.LogDispatcher.error(EventDispatcher.Companion.getTAG(), exception, "error while dispatching event");
            }
        }

    }

    /**
     * Clears connecting and sets CONNECTED before dispatch, so a listener reading the device sees
     * the new state. Example: notifyConnecting then notifyConnected leaves connecting false and
     * status CONNECTED.
     */
    public final void notifyConnected(@NotNull Device device) {
        Intrinsics.checkNotNullParameter(device, "device");
        if (!device.getLinked()) {
            return;
        }
        device.setConnecting(false);
        device.setStatus(Device.Status.CONNECTED);
        Iterator listeners = this.getListeners().iterator();
        while (listeners.hasNext()) {
            Object listener = listeners.next();
            try {
                this.getExecutor().execute(new ConnectedNotifier(listener, device));
            } catch (Exception exception) {
                Logs.LogDispatcher.error(EventDispatcher.Companion.getTAG(), exception, "error while dispatching event");
            }
        }

    }

    /**
     * Same steps as notifyConnected but with DISCONNECTED, and it then empties the device's
     * measure observers.
     */
    public final void notifyDisconnected(@NotNull Device device) {
        Intrinsics.checkNotNullParameter(device, "device");
        if (!device.getLinked()) {
            return;
        }
        device.setConnecting(false);
        device.setStatus(Device.Status.DISCONNECTED);
        Iterator listeners = this.getListeners().iterator();
        while (listeners.hasNext()) {
            Object listener = listeners.next();
            try {
                this.getExecutor().execute(new DisconnectedNotifier(listener, device));
            } catch (Exception exception) {
                Logs.LogDispatcher.error(EventDispatcher.Companion.getTAG(), exception, "error while dispatching event");
            }
        }

        // Cleared only after the listener tasks are submitted. Measure observers added for this
        // connection receive no later measure events and must be added again after a reconnect.
        // Status observers are not cleared here.
        device.getMeasureObservers().clear();
    }

    /**
     * Ends a connecting attempt without touching status: a DISCONNECTED device stays DISCONNECTED,
     * with connecting now false. Code is passed through unchanged, and the device's observers are
     * not called for this event.
     */
    public final void notifyConnectionError(@NotNull Device device, int code, @NotNull String msg) {
        Intrinsics.checkNotNullParameter(device, "device");
        Intrinsics.checkNotNullParameter(msg, "msg");
        if (!device.getLinked()) {
            return;
        }
        device.setConnecting(false);
        Iterator listeners = this.getListeners().iterator();
        while (listeners.hasNext()) {
            Object listener = listeners.next();
            try {
                this.getExecutor().execute(new ConnectionErrorNotifier(listener, device, code, msg));
            } catch (Exception exception) {
                Logs.LogDispatcher.error(EventDispatcher.Companion.getTAG(), exception, "error while dispatching event");
            }
        }
    }

    /**
     * Pure fan-out with no state change and no device observer call. Each listener gets a
     * PairingStatusNotifier holding the same Device.
     */
    public final void notifyPairingStatus(@NotNull Device device) {
        Intrinsics.checkNotNullParameter(device, "device");
        if (!device.getLinked()) {
            return;
        }
        Iterator listeners = this.getListeners().iterator();
        while (listeners.hasNext()) {
            Object listener = listeners.next();
            try {
                this.getExecutor().execute(new PairingStatusNotifier(listener, device));
            } catch (Exception exception) {
                Logs.LogDispatcher.error(EventDispatcher.Companion.getTAG(), exception, "error while dispatching event");
            }
        }
    }

    /**
     * Leaves the device unchanged. Listeners get StatusUpdateNotifier tasks, and after that the
     * device's status observers are called.
     */
    public final void notifyStatusUpdate(@NotNull Device device) {
        Intrinsics.checkNotNullParameter(device, "device");
        if (!device.getLinked()) {
            return;
        }
        Iterator listeners = this.getListeners().iterator();
        while (listeners.hasNext()) {
            Object listener = listeners.next();
            try {
                this.getExecutor().execute(new StatusUpdateNotifier(listener, device));
            } catch (Exception exception) {
                Logs.LogDispatcher.error(EventDispatcher.Companion.getTAG(), exception, "error while dispatching event");
            }
        }
        // Status observers are called directly in this method, not handed to the executor, and
        // each failure is logged under the ObserverSet tag.
        Iterator obs = device.getStatusObservers().getObservers().iterator();
        while (obs.hasNext()) {
            Object next = obs.next();
            // Each status observer is cast to DeviceStatusUpdateListener inside the try, so a
            // wrong type is caught and logged like any other failure.
            try {
                ((DeviceStatusUpdateListener) next).onDeviceStatusUpdate(device);
            } catch (Exception exception) {
                Logs.LogDispatcher.error(ObserverSet.TAG, exception, "error while dispatching event");
            }
        }
    }

    /**
     * Sets status to SAMPLING whatever it was before and leaves the connecting flag alone.
     * notifyMeasureStopped later sets it back to CONNECTED.
     */
    public final void notifyMeasureStarted(@NotNull Device device) {
        Intrinsics.checkNotNullParameter(device, "device");
        if (!device.getLinked()) {
            return;
        }
        device.setStatus(Device.Status.SAMPLING);
        Iterator listeners = this.getListeners().iterator();
        while (listeners.hasNext()) {
            Object listener = listeners.next();
            try {
                this.getExecutor().execute(new MeasureStartedNotifier(listener, device));
            } catch (Exception exception) {
                Logs.LogDispatcher.error(EventDispatcher.Companion.getTAG(), exception, "error while dispatching event");
            }
        }
        // Called directly here rather than through the executor. A failing observer is logged and
        // the rest still run.
        Iterator obs = device.getMeasureObservers().getObservers().iterator();
        while (obs.hasNext()) {
            Object next = obs.next();
            try {
                ((DeviceMeasureListener) next).onDeviceMeasureStarted(device);
            } catch (Exception exception) {
                Logs.LogDispatcher.error(ObserverSet.TAG, exception, "error while dispatching event");
            }
        }
    }

    /**
     * Sets CONNECTED even if no measurement was started. Example: CONNECTED, then
     * notifyMeasureStarted gives SAMPLING, then notifyMeasureStopped gives CONNECTED again.
     */
    public final void notifyMeasureStopped(@NotNull Device device) {
        Intrinsics.checkNotNullParameter(device, "device");
        if (!device.getLinked()) {
            return;
        }
        device.setStatus(Device.Status.CONNECTED);
        Iterator listeners = this.getListeners().iterator();
        while (listeners.hasNext()) {
            Object listener = listeners.next();
            try {
                this.getExecutor().execute(new MeasureStoppedNotifier(listener, device));
            } catch (Exception exception) {
                Logs.LogDispatcher.error(EventDispatcher.Companion.getTAG(), exception, "error while dispatching event");
            }
        }
        // These observers run on the calling thread after every listener task has been submitted,
        // so with an asynchronous executor they can finish before the listeners run.
        Iterator obs = device.getMeasureObservers().getObservers().iterator();
        while (obs.hasNext()) {
            Object next = obs.next();
            try {
                ((DeviceMeasureListener) next).onDeviceMeasureStopped(device);
            } catch (Exception exception) {
                Logs.LogDispatcher.error(ObserverSet.TAG, exception, "error while dispatching event");
            }
        }
    }

    /**
     * Listeners and measure observers receive only the Device, with no separate value, and status
     * is left as it is.
     */
    public final void notifyMeasure(@NotNull Device device) {
        Intrinsics.checkNotNullParameter(device, "device");
        if (!device.getLinked()) {
            return;
        }
        Iterator listeners = this.getListeners().iterator();
        while (listeners.hasNext()) {
            Object listener = listeners.next();
            try {
                this.getExecutor().execute(new MeasureNotifier(listener, device));
            } catch (Exception exception) {
                Logs.LogDispatcher.error(EventDispatcher.Companion.getTAG(), exception, "error while dispatching event");
            }
        }
        Iterator obs = device.getMeasureObservers().getObservers().iterator();
        while (obs.hasNext()) {
            Object next = obs.next();
            try {
                ((DeviceMeasureListener) next).onDeviceMeasure(device);
            } catch (Exception exception) {
                Logs.LogDispatcher.error(ObserverSet.TAG, exception, "error while dispatching event");
            }
        }
    }

    /**
     * Reports an error without changing status, so a SAMPLING device stays SAMPLING until
     * notifyMeasureStopped. The same code and msg reach every listener and every measure observer.
     */
    public final void notifyMeasureError(@NotNull Device device, int code, @NotNull String msg) {
        Intrinsics.checkNotNullParameter(device, "device");
        Intrinsics.checkNotNullParameter(msg, "msg");
        if (!device.getLinked()) {
            return;
        }
        Iterator listeners = this.getListeners().iterator();
        while (listeners.hasNext()) {
            Object listener = listeners.next();
            try {
                this.getExecutor().execute(new MeasureErrorNotifier(listener, device, code, msg));
            } catch (Exception exception) {
                Logs.LogDispatcher.error(EventDispatcher.Companion.getTAG(), exception, "error while dispatching event");
            }
        }
        Iterator obs = device.getMeasureObservers().getObservers().iterator();
        while (obs.hasNext()) {
            Object next = obs.next();
            try {
                ((DeviceMeasureListener) next).onDeviceMeasureError(device, code, msg);
            } catch (Exception exception) {
                Logs.LogDispatcher.error(ObserverSet.TAG, exception, "error while dispatching event");
            }
        }
    }

    /**
     * Delivers offline data to listeners only. No device observer set is called and the device
     * state is unchanged.
     */
    public final void notifyOfflineData(@NotNull Device device, @NotNull Collection<? extends Parameter> offlineData) {
        Intrinsics.checkNotNullParameter(device, "device");
        Intrinsics.checkNotNullParameter(offlineData, "offlineData");
        if (!device.getLinked()) {
            return;
        }
        Iterator listeners = this.getListeners().iterator();
        while (listeners.hasNext()) {
            Object listener = listeners.next();
            try {
                // Every notifier holds the same offlineData reference, since no copy is made here.
                // If the collection is mutable, a change made by one listener is visible to the
                // others.
                this.getExecutor().execute(new OfflineDataNotifier(listener, device, offlineData));
            } catch (Exception exception) {
                Logs.LogDispatcher.error(EventDispatcher.Companion.getTAG(), exception, "error while dispatching event");
            }
        }

    }
}
