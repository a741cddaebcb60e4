/*
 * Passes a blood-pressure measure reply to each MeasureReplyListener in the list returned by
 * getWriteListeners, through a Runnable given to CallbackRegistry.runOnMainThread.
 */
package com.brirotro.sdk.callback4;

import com.brirotro.sdk.health3.BloodPressureMeasureReplyData;

import java.util.List;

public class MeasureReplyBroadcaster {
    public interface MeasureReplyListener {
        void onMeasureReply(BloodPressureMeasureReplyData reply);
    }
    
    public static void broadcastMeasureReply(final BloodPressureMeasureReplyData reply) {
        CallbackRegistry.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Read at run time; each listener receives the same reply object, in list order.
                List<MeasureReplyListener> listeners = CallbackRegistry.getInstance().getWriteListeners();
                for (MeasureReplyListener listener : listeners) {
                    listener.onMeasureReply(reply);
                }
            }
        });
    }
}
