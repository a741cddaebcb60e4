/*
 * Routes five payload kinds (notify, setting, mode, camera and status) to each SignalListener in
 * the list returned by getOtaListeners, with one static method per kind. Each method defers its
 * loop into a Runnable given to CallbackRegistry.runOnMainThread. When that runs, it calls the
 * single matching callback on each listener in list order. No state is kept here; the list and the
 * scheduling belong to CallbackRegistry.
 */
package com.brirotro.sdk.callback4;

import com.brirotro.sdk.health3.CameraPayload;
import com.brirotro.sdk.health3.ModePayload;
import com.brirotro.sdk.health3.NotifyPayload;
import com.brirotro.sdk.health3.SettingPayload;
import com.brirotro.sdk.health3.StatusPayload;

import java.util.List;

public class SignalBroadcaster {
    /**
     * All five kinds travel through one listener list, so each implementer must provide every
     * method even if it handles only one kind.
     */
    public interface SignalListener {
        void onNotify(NotifyPayload payload);
        void onSetting(SettingPayload payload);
        void onMode(ModePayload payload);
        void onStatus(StatusPayload payload);
        void onCamera(CameraPayload payload);
    }
    
    public static void broadcastNotify(final NotifyPayload payload) {
        CallbackRegistry.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Fetched inside run(), so the listeners are those present when the Runnable
                // executes; each one gets the same payload reference.
                List<SignalListener> listeners = CallbackRegistry.getInstance().getOtaListeners();
                for (SignalListener listener : listeners) {
                    listener.onNotify(payload);
                }
            }
        });
    }
    
    public static void broadcastSetting(final SettingPayload payload) {
        CallbackRegistry.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                List<SignalListener> listeners = CallbackRegistry.getInstance().getOtaListeners();
                for (SignalListener listener : listeners) {
                    listener.onSetting(payload);
                }
            }
        });
    }
    
    public static void broadcastMode(final ModePayload payload) {
        CallbackRegistry.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                List<SignalListener> listeners = CallbackRegistry.getInstance().getOtaListeners();
                for (SignalListener listener : listeners) {
                    listener.onMode(payload);
                }
            }
        });
    }
    
    public static void broadcastCamera(final CameraPayload payload) {
        CallbackRegistry.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                List<SignalListener> listeners = CallbackRegistry.getInstance().getOtaListeners();
                for (SignalListener listener : listeners) {
                    listener.onCamera(payload);
                }
            }
        });
    }
    
    /**
     * broadcastStatus mirrors the others: a listener that throws ends delivery of this status to
     * the remaining listeners.
     */
    public static void broadcastStatus(final StatusPayload payload) {
        CallbackRegistry.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                List<SignalListener> listeners = CallbackRegistry.getInstance().getOtaListeners();
                for (SignalListener listener : listeners) {
                    listener.onStatus(payload);
                }
            }
        });
    }
}
