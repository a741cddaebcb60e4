/*
 * Delivers eight kinds of health payloads to each EventListener in the list returned by
 * getHistoryListeners, with one static broadcast method per kind. Each method captures its payload
 * in an anonymous Runnable and hands it to CallbackRegistry.runOnMainThread. Inside run() it
 * fetches the list and calls the one matching callback on each listener in list order. No state is
 * kept here; the listener list and the scheduling both belong to CallbackRegistry.
 */
package com.brirotro.sdk.callback4;

import com.brirotro.sdk.health3.AlarmPayload;
import com.brirotro.sdk.health3.ConfigPayload;
import com.brirotro.sdk.health3.FilePayload;
import com.brirotro.sdk.health3.PlaybackPayload;
import com.brirotro.sdk.health3.RecordStatePayload;
import com.brirotro.sdk.health3.ReportPayload;
import com.brirotro.sdk.health3.SensorPayload;
import com.brirotro.sdk.health3.SessionPayload;

import java.util.List;

public class EventBroadcaster {
    /**
     * Implementers must provide all eight callbacks even if they care about one kind, because each
     * broadcast method below calls exactly one of them per event.
     */
    public interface EventListener {
        void onPlayback(PlaybackPayload payload);
        void onReport(ReportPayload payload);
        void onSensor(SensorPayload payload);
        void onFile(FilePayload payload);
        void onAlarm(AlarmPayload payload);
        void onRecordState(RecordStatePayload payload);
        void onSession(SessionPayload payload);
        void onConfig(ConfigPayload payload);
    }
    
    /**
     * The payload is final because the anonymous Runnable captures it; the same object reference
     * reaches every listener, so a listener that mutates it changes what later listeners see.
     */
    public static void broadcastSession(final SessionPayload payload) {
        CallbackRegistry.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Fetched inside run(), so a listener added or removed after broadcastSession
                // returns but before the Runnable runs is already reflected.
                List<EventListener> listeners = CallbackRegistry.getInstance().getHistoryListeners();
                // Nothing catches exceptions here: if one listener throws, run() ends and the
                // remaining listeners in the list are not called for this event.
                for (EventListener listener : listeners) {
                    listener.onSession(payload);
                }
            }
        });
    }
    
    public static void broadcastConfig(final ConfigPayload payload) {
        CallbackRegistry.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                List<EventListener> listeners = CallbackRegistry.getInstance().getHistoryListeners();
                for (EventListener listener : listeners) {
                    listener.onConfig(payload);
                }
            }
        });
    }
    
    /**
     * The alarm, record-state, file, playback, sensor and report broadcasts follow the same shape
     * as broadcastSession, differing only in payload type and callback.
     */
    public static void broadcastAlarm(final AlarmPayload payload) {
        CallbackRegistry.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                List<EventListener> listeners = CallbackRegistry.getInstance().getHistoryListeners();
                for (EventListener listener : listeners) {
                    listener.onAlarm(payload);
                }
            }
        });
    }
    
    public static void broadcastRecordState(final RecordStatePayload payload) {
        CallbackRegistry.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                List<EventListener> listeners = CallbackRegistry.getInstance().getHistoryListeners();
                for (EventListener listener : listeners) {
                    listener.onRecordState(payload);
                }
            }
        });
    }
    
    public static void broadcastFile(final FilePayload payload) {
        CallbackRegistry.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                List<EventListener> listeners = CallbackRegistry.getInstance().getHistoryListeners();
                for (EventListener listener : listeners) {
                    listener.onFile(payload);
                }
            }
        });
    }
    
    public static void broadcastPlayback(final PlaybackPayload payload) {
        CallbackRegistry.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                List<EventListener> listeners = CallbackRegistry.getInstance().getHistoryListeners();
                for (EventListener listener : listeners) {
                    listener.onPlayback(payload);
                }
            }
        });
    }
    
    public static void broadcastSensor(final SensorPayload payload) {
        CallbackRegistry.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                List<EventListener> listeners = CallbackRegistry.getInstance().getHistoryListeners();
                for (EventListener listener : listeners) {
                    listener.onSensor(payload);
                }
            }
        });
    }
    
    /**
     * Adding another payload kind after broadcastReport means a new EventListener method, which
     * every existing implementer must then provide.
     */
    public static void broadcastReport(final ReportPayload payload) {
        CallbackRegistry.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                List<EventListener> listeners = CallbackRegistry.getInstance().getHistoryListeners();
                for (EventListener listener : listeners) {
                    listener.onReport(payload);
                }
            }
        });
    }
}
