package com.brirotro.sdk.interceptor;

import com.brirotro.sdk.model.SampleData;

/** One step of a DataChain. */
public interface SampleInterceptor {

    /** Whether the step works on this sample; a sample it refuses passes on unchanged. */
    boolean accept(SampleData sampleData);

    /** The step's result, or null when it holds the sample back. */
    SampleData process(SampleData sampleData);

    void setBaselineOpen(boolean baselineOpen);

    void clear();

    void destroy();
}
