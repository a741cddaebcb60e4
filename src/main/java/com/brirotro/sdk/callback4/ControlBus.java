/*
 * Each public method captures its arguments in a Delivery lambda and passes it to post, which runs
 * it on the main thread for every LogListener in the registry. Callers on any thread can therefore
 * report watch events, and listeners always receive them on the main thread.
 */
package com.brirotro.sdk.callback4;

/**
 * Control keys pressed on the watch, and the music, recording and find-phone states it reports,
 * told to the LogListeners of CallbackRegistry on the main thread.
 */
public class ControlBus {
    public interface LogListener {
        void onControl(ControlType type);

        void onPlayingState(boolean playing, long time);

        void onRecordingState(boolean recording, long time);

        void onFindingState(boolean finding, long time);
    }

    /**
     * These are the key actions that dispatchControl can report to onControl.
     */
    public enum ControlType {
        START, PAUSE, STOP, PREVIOUS, NEXT, TAKE_ONE_PHOTO, TAKE_MULTI_PHOTO, VOLUME_UP, VOLUME_DOWN,
        OPEN_CAMERA, CLOSE_CAMERA, ANSWER_PHONE, REJECT_PHONE
    }

    private interface Delivery {
        void deliver(LogListener listener);
    }

    /**
     * The listener list is fetched inside run, so it reflects the registry when the main thread
     * gets to it, not when post was called.
     */
    private static void post(final Delivery delivery) {
        CallbackRegistry.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (LogListener listener : CallbackRegistry.getInstance().getLogListeners()) {
                    delivery.deliver(listener);
                }
            }
        });
    }

    /**
     * type is captured by the lambda, so every listener receives the same value.
     */
    public static void dispatchControl(final ControlType type) {
        post(listener -> listener.onControl(type));
    }

    /**
     * playing and time are passed through unchanged; the other two state methods work the same
     * way.
     */
    public static void setPlayingState(final boolean playing, final long time) {
        post(listener -> listener.onPlayingState(playing, time));
    }

    public static void setRecordingState(final boolean recording, final long time) {
        post(listener -> listener.onRecordingState(recording, time));
    }

    public static void setFindingState(final boolean finding, final long time) {
        post(listener -> listener.onFindingState(finding, time));
    }
}
