/*
 * Fans a true/false outcome out to every registered ResultListener on the main thread, calling
 * onSuccess for true and onFailed for false.
 */
package com.brirotro.sdk.callback4;

public class BooleanResultCallbacks {
    public static final void notifyResult(Boolean result) {
        CallbackRegistry.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (BooleanResultCallbacks.ResultListener resultListener : CallbackRegistry.getInstance().getResultListeners()) {
                    // Unboxing happens here, once per listener, so a null result throws
                    // NullPointerException only when at least one listener is registered.
                    if (result) {
                        resultListener.onSuccess();
                    } else {
                        resultListener.onFailed();
                    }
                }
            }
        });
    }
    public interface ResultListener {
        void onSuccess();
        void onFailed();
    }
}
