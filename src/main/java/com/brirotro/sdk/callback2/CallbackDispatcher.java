/*
 * Delivers DFU progress and lifecycle events to registered listeners on the Android main thread.
 * One process-wide instance is created lazily by getInstance. Callers register and unregister
 * listeners on a shared list. Each notify method wraps a loop over a copy of that list in a
 * Runnable and hands it to runOnMainThread, which runs it inline on the main thread or posts it to
 * a main-looper Handler. Several notify methods call a callback with a different name:
 * notifyStatus calls onError, notifyFinished calls onDfuModeEntered, notifyStarted calls
 * onPrepared and notifyPaused calls onFailed.
 */
package com.brirotro.sdk.callback2;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CallbackDispatcher {
    /**
     * Shared instance, set on the first getInstance call and returned by every later call.
     */
    public static CallbackDispatcher instance;
    /**
     * Listeners are called in the order they were added. Adding the same listener twice makes it
     * receive each event twice, and removeListener drops only the first matching entry.
     */
    public List<DfuEvents.DfuListener> listeners;
    public Handler handler;

    public CallbackDispatcher() {
        this.listeners = new ArrayList();
    
        // Bound to the main looper, so a posted Runnable runs on the main thread whatever thread
        // posted it.
        this.handler = new Handler(Looper.getMainLooper());
    }
    
    public static CallbackDispatcher getInstance() {
        if (instance == null) {
            instance = new CallbackDispatcher();
        }
    
        return instance;
    }
    
    public void addListener(DfuEvents.DfuListener dfuListener) {
        this.listeners.add(dfuListener);
    }
    
    public void runOnMainThread(Runnable runnable) {
        // On the main thread the callbacks finish before the notify method returns. From any other
        // thread they are queued, and the notify method returns at once.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            this.handler.post(runnable);
        }
    
    }
    
    public void notifyProgress(final int progress) {
        this.runOnMainThread(new Runnable() {
        
            public void run() {
                // Iterates a fresh copy, so a listener that adds or removes listeners inside its
                // callback does not change the loop in progress.
                Iterator iterator = CallbackDispatcher.snapshotListeners(CallbackDispatcher.this).iterator();
            
                while (iterator.hasNext()) {
                    DfuEvents.DfuListener dfuListener = (DfuEvents.DfuListener) iterator.next();
                    dfuListener.onProgress(progress);
                }
            
            }
        });
    }
    
    /**
     * Static route to getListeners, so every dispatch loop gets its own copy of the list.
     */
    public static List snapshotListeners(CallbackDispatcher dispatcher) {
        return dispatcher.getListeners();
    }

    /**
     * The retry count goes to onRetry unchanged.
     */
    public void notifyRetry(final int retryCount) {
        this.runOnMainThread(new Runnable() {
            
            public void run() {
                Iterator iterator = CallbackDispatcher.snapshotListeners(CallbackDispatcher.this).iterator();
                
                while (iterator.hasNext()) {
                    DfuEvents.DfuListener dfuListener = (DfuEvents.DfuListener) iterator.next();
                    dfuListener.onRetry(retryCount);
                }
                
            }
        });
    }
    
    /**
     * Despite the method name, each listener receives the error through onError.
     */
    public void notifyStatus(final DfuEvents.DfuError error) {
        this.runOnMainThread(new Runnable() {
        
            public void run() {
                Iterator iterator = CallbackDispatcher.snapshotListeners(CallbackDispatcher.this).iterator();
            
                while (iterator.hasNext()) {
                    DfuEvents.DfuListener listener = (DfuEvents.DfuListener) iterator.next();
                    listener.onError(error);
                }
            
            }
        });
    }
    
    public void notifyCanceled() {
        this.runOnMainThread(new Runnable() {
        
            public void run() {
                Iterator iterator = CallbackDispatcher.snapshotListeners(CallbackDispatcher.this).iterator();
            
                while (iterator.hasNext()) {
                    DfuEvents.DfuListener dfuListener = (DfuEvents.DfuListener) iterator.next();
                    dfuListener.onCanceled();
                }
            
            }
        });
    }
    
    /**
     * Copies the list into a new ArrayList. Changes made during a dispatch then cannot cause a
     * ConcurrentModificationException in the loop.
     */
    public final List<DfuEvents.DfuListener> getListeners() {
        ArrayList<DfuEvents.DfuListener> listeners = new ArrayList();
        listeners.addAll(this.listeners);
        return listeners;
    }
    
    public void removeListener(DfuEvents.DfuListener listener) {
        this.listeners.remove(listener);
    }
    
    /**
     * Delivers this event as onDfuModeEntered.
     */
    public void notifyFinished() {
        this.runOnMainThread(new Runnable() {
            public void run() {
                Iterator iterator = CallbackDispatcher.snapshotListeners(CallbackDispatcher.this).iterator();
                
                while (iterator.hasNext()) {
                    DfuEvents.DfuListener listener = (DfuEvents.DfuListener) iterator.next();
                    listener.onDfuModeEntered();
                }
                
            }
        });
    }
    
    /**
     * Delivers this event as onPrepared.
     */
    public void notifyStarted() {
        this.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Iterator iterator = CallbackDispatcher.snapshotListeners(CallbackDispatcher.this).iterator();
                
                while (iterator.hasNext()) {
                    DfuEvents.DfuListener listener = (DfuEvents.DfuListener) iterator.next();
                    listener.onPrepared();
                }
                
            }
        });
    }
    
    /**
     * Delivers this event as onSuccess.
     */
    public void notifySuccess() {
        this.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Iterator iterator = CallbackDispatcher.snapshotListeners(CallbackDispatcher.this).iterator();
            
                while (iterator.hasNext()) {
                    DfuEvents.DfuListener listener = (DfuEvents.DfuListener) iterator.next();
                    listener.onSuccess();
                }
            
            }
        });
    }
    
    /**
     * Delivers this event as onFailed, not as a pause callback.
     */
    public void notifyPaused() {
        this.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Iterator iterator = CallbackDispatcher.snapshotListeners(CallbackDispatcher.this).iterator();
                
                while (iterator.hasNext()) {
                    DfuEvents.DfuListener listener = (DfuEvents.DfuListener) iterator.next();
                    listener.onFailed();
                }
                
            }
        });
    }
}
