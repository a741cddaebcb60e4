/*
 * Keeps named sample interceptors in insertion order and runs each sample through them. It also
 * passes baseline, profile, clear and destroy calls to each one. add only records an interceptor
 * in the map. build copies the map's values into steps, and every other method iterates only
 * steps. Interceptors added after the last build therefore take no part until build runs again.
 * Re-adding an existing key replaces its interceptor but keeps its first position.
 */
package com.brirotro.sdk.chain;

import com.brirotro.sdk.interceptor.AbstractSampleInterceptor;
import com.brirotro.sdk.interceptor.ProfileListener;
import com.brirotro.sdk.model.Profile;
import com.brirotro.sdk.model.SampleData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The data handlers' processing steps, run in the order they were added; a step that holds a
 * sample back (null) ends the run for that sample.
 */
public class DataChain {

    private final Map<String, AbstractSampleInterceptor> interceptors = new LinkedHashMap<>();
    /**
     * Starts empty, so process before any build returns the input unchanged.
     */
    private List<AbstractSampleInterceptor> steps = new ArrayList<>();

    public DataChain add(String key, AbstractSampleInterceptor interceptor) {
        interceptors.put(key, interceptor);
        return this;
    }

    public DataChain addInterceptor(String key, AbstractSampleInterceptor interceptor) {
        return add(key, interceptor);
    }

    public DataChain build() {
        steps = new ArrayList<>(interceptors.values());
        return this;
    }

    /**
     * A step that returns null ends the loop before the next step runs. If the last step returns
     * null, that null is returned as is. A null input with at least one step returns null without
     * calling any step.
     */
    public SampleData process(SampleData sampleData) {
        SampleData out = sampleData;
        for (AbstractSampleInterceptor step : steps) {
            if (out == null) {
                return null;
            }
            out = step.intercept(out);
        }
        return out;
    }

    public void setBaselineOpen(boolean baselineOpen) {
        for (AbstractSampleInterceptor step : steps) {
            step.setBaselineOpen(baselineOpen);
        }
    }

    /**
     * Steps that do not implement ProfileListener are skipped.
     */
    public void setProfile(Profile profile) {
        for (AbstractSampleInterceptor step : steps) {
            if (step instanceof ProfileListener) {
                ((ProfileListener) step).setProfile(profile);
            }
        }
    }

    public void clear() {
        for (AbstractSampleInterceptor step : steps) {
            step.clear();
        }
    }

    /**
     * Same as destroy; nothing else is released.
     */
    public void stop() {
        destroy();
    }

    public void destroy() {
        for (AbstractSampleInterceptor step : steps) {
            step.destroy();
        }
    }
}
