/*
 * Runnable that passes one connecting event for a Device to a single IDeviceListener.
 * StateAwareDeviceObserver submits one per listener.
 */
package com.dorsaza.app.digistatgateway.wearable.core.device;

public final class ConnectingNotifier implements Runnable {
    public final Object listener;
    public final Device device;
    public ConnectingNotifier(Object listener, Device device){
        this.listener = listener;
        this.device = device;
    }


    @Override
    public final void run() {
        ((IDeviceListener)listener).onDeviceConnecting(device);
    }
}
