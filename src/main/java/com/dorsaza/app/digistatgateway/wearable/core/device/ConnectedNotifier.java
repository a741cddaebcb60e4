/*
 * One-shot Runnable that tells one listener a Device connected. run casts the listener to
 * IDeviceListener, so any other type fails with ClassCastException.
 */
package com.dorsaza.app.digistatgateway.wearable.core.device;

public final class ConnectedNotifier implements Runnable {
    public final Object listener;
    public final Device device;
    public ConnectedNotifier(Object listener, Device device){
        this.listener = listener;
        this.device = device;
    }


    @Override
    public final void run() {
        ((IDeviceListener)listener).onDeviceConnected(device);
    }
}
