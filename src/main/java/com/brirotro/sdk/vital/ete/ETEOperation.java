package com.brirotro.sdk.vital.ete;

import com.brirotro.sdk.model.SampleData;

/**
 * The ETE analytics: samples are fed in, results go to the registered listener.
 */
public interface ETEOperation {

    /** Feeds one sample; 1 when it was taken. */
    int analyzerData(SampleData data);

    String getETEVersion();

    void registerETEDataReceiveListener(ETEDataReceiveListener listener);

    void unregisterETEDataReceiveListener();

    /** Drops the buffered input and applies the last parameters again. */
    void reset();

    /** 1 when the library took the parameters. */
    int setETEParameters(ETEParameter parameter);
}
