/*
 * Sends a ParaChangePayload to each ModeListener in the list returned by getBindListeners, with
 * the loop deferred into a Runnable handed to CallbackRegistry.runOnMainThread.
 */
package com.brirotro.sdk.callback4;

import com.brirotro.sdk.health3.ParaChangePayload;

import java.util.List;

public class ModeBroadcaster {
    public interface ModeListener {
        void onParaChange(ParaChangePayload modePayload);
    }

    public static void broadcastParaChange(final ParaChangePayload modePayload) {
        CallbackRegistry.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                List<ModeListener> listeners = CallbackRegistry.getInstance().getBindListeners();
                for (ModeListener listener : listeners) {
                    // A listener that throws stops delivery to the listeners after it.
                    listener.onParaChange(modePayload);
                }
            }
        });
    }
}
