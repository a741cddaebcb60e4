package com.brirotro.sdk.common.ble.poster;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the posters that hand each event to every registered callback on the main thread.
 */
public abstract class AbsPoster<T> {
    protected final CopyOnWriteArrayList<T> callbackList = new CopyOnWriteArrayList<>();
    protected final Handler handler = new Handler(Looper.getMainLooper());

    public void registerCallback(T callback) {
        if (callback != null && !callbackList.contains(callback)) {
            callbackList.add(callback);
        }
    }

    public void unregisterCallbackAll() {
        callbackList.clear();
    }
}
