/*
 * Runnable that forwards a connection error, with its code and message, to one listener cast to
 * IDeviceListener. StateAwareDeviceObserver builds one per listener, each with the same code and
 * msg.
 */
package com.dorsaza.app.digistatgateway.wearable.core.device;

public final class ConnectionErrorNotifier implements Runnable {
    public final Object listener;
    public final Device device;
    public final int code;
    public final String msg;

    public ConnectionErrorNotifier(Object listener, Device device, int code, String msg) {
        this.listener = listener;
        this.device = device;
        this.code = code;
        this.msg = msg;
    }

    @Override
    public final void run() {
        ((IDeviceListener)this.listener).onDeviceConnectionError(this.device, this.code, this.msg);
    }
}
