/*
 * Results arrive asynchronously through listeners: CounterReadListener receives a long counter,
 * ParameterReadListener an int. GapResolver uses requestGap and requestGapStatus, and treats a
 * status of 0 as still pending.
 */
package com.quasanix.android.gaphandler;

/**
 * Requests counters, gaps and the gap status from the VSM.
 */

public interface VsmParametersReader {

    void requestLastCounter(int streamType, CounterReadListener listener);

    void requestEventsCount(int streamType, CounterReadListener listener);

    void requestGap(int streamType, long from, long length, ParameterReadListener listener);

    void requestGapStatus(ParameterReadListener listener);

    interface CounterReadListener {
        void onSuccess(long counter);

        void onFailure(int errorCode);
    }

    interface ParameterReadListener {
        void onSuccess(int counter);

        void onFailure(int errorCode);
    }
}
