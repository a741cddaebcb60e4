/*
 * Wraps ETEManagerImpl behind ETEOperation so callers keep one working object even when the engine
 * could not be created. Each method forwards to impl when it exists. The extra five-argument
 * analyzerData first rescales acceleration the same way the impl does for SampleData input.
 * getResultSync pairs the engine's raw results with a timestamp supplied by the caller.
 */
package com.brirotro.sdk.vital.ete;

import com.brirotro.sdk.model.Motion;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.SampleData;

import fi.lorvonix.ete.ETEresults;

/**
 * Delegates to ETEManagerImpl. If the constructor throws, the exception is swallowed and impl
 * stays null. Guarded calls then fall back to 0 for analysis, null for the version and result, -1 for
 * parameters, and do nothing otherwise.
 */
public class ETEManager implements ETEOperation {
    public static final String TAG = "ETEManagerProxy";
    public ETEManagerImpl impl;

    /**
     * Passes a null device and a null flash flag to the impl.
     */
    public ETEManager(){
        this(null, null);
    }

    public ETEManager(Device device, Boolean flash) {
        try {
            impl = new ETEManagerImpl(device, flash);
        } catch (Exception e){
            //nothing
        }
    }


    /**
     * Divides each axis by accAccuracy/1024 and rounds to the nearest integer, so with accAccuracy
     * 2048 a reading of 1001 becomes 500.5 and then 501. The scaling runs before the impl check
     * and needs a non-null accList with non-null entries.
     */
    public int analyzerData(long time, int[] rriList, Motion[] accList, boolean leadOn, boolean flash,
                            int accAccuracy) {
        Motion[] newAccList = new Motion[accList.length];
        float dataRate = accAccuracy/1024f;
        for (int i=0; i<accList.length; i++) {
            float newX = accList[i].getX()/dataRate;
            float newY = accList[i].getY()/dataRate;
            float newZ = accList[i].getZ()/dataRate;
            newAccList[i] = new Motion(Math.round(newX), Math.round(newY), Math.round(newZ));
        }
        if (impl != null) {
            return impl.analyzerData(time, rriList, newAccList, leadOn, flash);
        }

        return 0;
    }

    /**
     * Forwards the whole sample; the impl does its own validation and scaling.
     */
    @Override
    public int analyzerData(SampleData data) {
        if (impl != null) {
            return impl.analyzerData(data);
        }

        return 0;
    }

    @Override
    public String getETEVersion() {
        if (impl != null) {
            return impl.getETEVersion();
        }
        return null;
    }

    /**
     * Pairs the impl's result with the caller's timestamp. The impl returns null when the engine's
     * GetResult does not return 1, and that null is passed to ETEResult unchanged.
     */
    public ETEResult getResultSync(long timeMills){
        if (impl == null) {
            return null;
        }
        ETEresults results = impl.getETEResultSync();
        return new ETEResult(results,timeMills);
    }

    @Override
    public void registerETEDataReceiveListener(ETEDataReceiveListener listener) {
        if (impl != null) {
            impl.registerETEDataReceiveListener(listener);
        }
    }

    @Override
    public void reset() {
        if (impl != null) {
            impl.reset();
        }
    }

    @Override
    public int setETEParameters(ETEParameter parameter) {
        if (impl != null) {
            return impl.setETEParameters(parameter);
        }
        return -1;
    }

    @Override
    public void unregisterETEDataReceiveListener() {
        if (impl != null) {
            impl.unregisterETEDataReceiveListener();
        }
    }

    /**
     * Forwards with the arguments in the impl's own order. The engine is polled at most once per
     * 5-second slot, so repeated calls within a slot have no further effect.
     */
    public final void checkResult(boolean flash, long time) {
        if (impl != null) {
            impl.checkETEResult( flash, time);
        }
    }

}
