/*
 * Runnable that tells one IDeviceListener a Device produced a measurement event. It carries
 * nothing besides the Device.
 */
package com.dorsaza.app.digistatgateway.wearable.core.device;

public final class MeasureNotifier implements Runnable {
    public final Object listener;
    public final Device device;

    public MeasureNotifier(Object listener, Device device){
        this.listener = listener;
        this.device = device;
    }

    @Override
    public final void run() {
        ((IDeviceListener)this.listener).onDeviceMeasure(device);
    }
}
