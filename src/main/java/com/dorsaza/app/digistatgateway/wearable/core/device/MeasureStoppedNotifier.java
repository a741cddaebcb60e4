/*
 * Runnable that delivers a measure-stopped event to one listener. It is submitted after
 * StateAwareDeviceObserver has set the device back to CONNECTED.
 */
package com.dorsaza.app.digistatgateway.wearable.core.device;

public final class MeasureStoppedNotifier implements Runnable {
    public final Object listener;
    public final Device device;

    public MeasureStoppedNotifier(Object listener, Device device){
        this.listener = listener;
        this.device = device;
    }

    @Override
    public final void run() {
       ((IDeviceListener)this.listener).onDeviceMeasureStopped(device);
    }
}
