/*
 * Runnable that passes a pairing status event, carrying only the Device, to one listener cast to
 * IDeviceListener.
 */
package com.dorsaza.app.digistatgateway.wearable.core.device;

public final class PairingStatusNotifier implements Runnable {
    public final Object listener;
    public final Device device;

    public PairingStatusNotifier(Object listener, Device device) {
        this.listener = listener;
        this.device = device;
    }


    @Override
    public final void run() {
       ((IDeviceListener)listener).onDevicePairingStatus(device);
    }
}
