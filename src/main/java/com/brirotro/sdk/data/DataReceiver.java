package com.brirotro.sdk.data;

import com.brirotro.sdk.DataReceiveListener;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.SampleData;

/**
 * Assembles a patch's decrypted data frames into samples for the listener.
 */
public interface DataReceiver {

    void onFrame(Device device, byte[] frame, DataReceiveListener listener);

    /** Frees what the receiver holds; receivers that hold nothing keep this. */
    default void destroy() {
    }

    /** Receives the samples that the frame protocols parse, and their errors. */
    interface SampleCallback {

        void onStart();

        /** Whether the samples were taken. */
        boolean onSamples(SampleData... samples);

        void onError(int code, String msg);
    }
}
