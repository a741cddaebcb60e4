/*
 * Broadcasts a bare success or failure to every SimpleResultListener registered in
 * CallbackRegistry, on the main thread. Unlike BooleanResultCallbacks it takes no flag; callers
 * pick notifySuccess or notifyFailed directly.
 */
package com.brirotro.sdk.callback4;

public class SimpleResultCallbacks {
    public interface SimpleResultListener {
        void onSuccess();

        void onFailed();
    }

    /**
     * No state is kept, so calling both, or either twice, delivers each call to listeners as made.
     */
    public static void notifyFailed() {
        CallbackRegistry.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (SimpleResultCallbacks.SimpleResultListener simpleResultListener : CallbackRegistry.getInstance().getSimpleResultListeners()) {
                    simpleResultListener.onFailed();
                }
            }
        });
    }

    public static void notifySuccess() {
        CallbackRegistry.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (SimpleResultCallbacks.SimpleResultListener simpleResultListener : CallbackRegistry.getInstance().getSimpleResultListeners()) {
                    simpleResultListener.onSuccess();
                }
            }
        });
    }
}
