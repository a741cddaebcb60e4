/*
 * Runnable that hands a Device and its offline data collection to one listener cast to
 * IDeviceListener. The collection is held as a raw Collection and passed on unchanged, and
 * StateAwareDeviceObserver gives every listener the same reference.
 */
package com.dorsaza.app.digistatgateway.wearable.core.device;

import java.util.Collection;

public final class OfflineDataNotifier implements Runnable {
    public final Object listener;
     public final Device device;
    public final Collection offlineData;

    public OfflineDataNotifier(Object listener, Device device, Collection offlineData){
        this.listener = listener;
        this.device = device;
        this.offlineData = offlineData;
    }


    @Override
    public final void run() {
          ((IDeviceListener)this.listener).onDeviceOfflineDataReceived(this.device, this.offlineData);
    }
}
