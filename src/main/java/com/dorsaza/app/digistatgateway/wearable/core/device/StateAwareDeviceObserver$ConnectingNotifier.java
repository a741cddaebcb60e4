package com.dorsaza.app.digistatgateway.wearable.core.device;

/**
 * Delivers one connecting event; the listener is cast to IDeviceListener only when run.
 */
public final class StateAwareDeviceObserver$ConnectingNotifier implements Runnable {
    public final Object listener;
    public final Device device;
    public StateAwareDeviceObserver$ConnectingNotifier(Object listener, Device devices){
        this.listener = listener;
        this.device = devices;
    }


    @Override
    public final void run() {
        ((IDeviceListener)listener).onDeviceConnecting(device);
    }
}
