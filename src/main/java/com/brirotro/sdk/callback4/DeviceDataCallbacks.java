/*
 * Hands each received Packet to every listener registered via addRecordListener, on the main
 * thread and in registration order.
 */
package com.brirotro.sdk.callback4;

import com.brirotro.sdk.packet.Packets.Packet;

public class DeviceDataCallbacks {
    public interface DeviceDataListener {
        void onDataReceived(Packet data);
    }
    public static final void notifyDataReceived(Packet data) {
        CallbackRegistry.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The same Packet reference goes to each listener in turn; nothing here copies it.
                for (DeviceDataListener receivedListener : CallbackRegistry.getInstance().getRecordListeners()) {
                    receivedListener.onDataReceived(data);
                }
            }
        });
    }
}
