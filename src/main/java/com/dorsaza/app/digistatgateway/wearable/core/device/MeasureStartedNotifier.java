/*
 * Runnable that delivers a measure-started event to one listener. StateAwareDeviceObserver sets
 * the device to SAMPLING before submitting it.
 */
package com.dorsaza.app.digistatgateway.wearable.core.device;

public final class MeasureStartedNotifier implements Runnable {
    public final Object listener;
    public final Device device;

    public MeasureStartedNotifier(Object listener, Device device){
         this.listener = listener;
         this.device = device;
    }

    @Override
    public final void run() {
        ((IDeviceListener)this.listener).onDeviceMeasureStarted(this.device);
    }
}
