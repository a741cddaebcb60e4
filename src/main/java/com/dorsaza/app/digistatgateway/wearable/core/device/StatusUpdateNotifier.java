/*
 * Runnable that delivers a status update for a Device to one listener cast to IDeviceListener.
 * notifyStatusUpdate submits one per listener before calling the device's status observers.
 */
package com.dorsaza.app.digistatgateway.wearable.core.device;

public final class StatusUpdateNotifier implements Runnable {
    public final Object listener;
    public final Device device;

    public StatusUpdateNotifier(Object listener, Device device){
        this.listener = listener;
        this.device = device;
    }

    @Override
    public final void run() {
        ((IDeviceListener)this.listener).onDeviceStatusUpdate(this.device);
    }
}
