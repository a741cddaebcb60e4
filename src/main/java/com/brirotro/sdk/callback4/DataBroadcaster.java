/*
 * Fans out raw byte payloads and four-integer range results to each DataListener2 in the list
 * returned by getScanResultListeners. Both methods wrap their listener loop in a Runnable handed
 * to CallbackRegistry.runOnMainThread, so listeners are called when that Runnable runs, not inside
 * the caller.
 */
package com.brirotro.sdk.callback4;

import java.util.List;

public class DataBroadcaster {
    public interface DataListener2 {
        void onBytes(byte[] payload, int scanSource, int type);
        void onRange(int success, int version, int protocol, int firmware);
    }
    
    public static void broadcastBytes(final byte[] payload, final int scanSource, final int type) {
        CallbackRegistry.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The list is read when run() executes, so it reflects registrations made after
                // broadcastBytes returned; every listener gets the same array reference.
                List<DataListener2> listeners = CallbackRegistry.getInstance().getScanResultListeners();
                for (DataListener2 listener : listeners) {
                    listener.onBytes(payload, scanSource, type);
                }
            }
        });
    }
    
    public static void broadcastRange(final int success, final int version, final int protocol, final int firmware) {
        CallbackRegistry.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                List<DataListener2> listeners = CallbackRegistry.getInstance().getScanResultListeners();
                for (DataListener2 listener : listeners) {
                    listener.onRange(success, version, protocol, firmware);
                }
            }
        });
    }
}
