/*
 * Interceptor stage that admits only samples carrying a time, an activity flag and RRI values, and
 * feeds each processed sample into an EventHandler for AFib event handling, passing the sample on
 * unchanged.
 */
package com.brirotro.sdk.afib;

import com.brirotro.sdk.DataReceiveListener;
import com.brirotro.sdk.common.utils.ListUtils;
import com.brirotro.sdk.data.stream.afib.EventHandler;
import com.brirotro.sdk.interceptor.AbstractSampleInterceptor;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.SampleData;
import com.brirotro.sdk.model.common.DataType;

public class AfibEventProcessor extends AbstractSampleInterceptor {

    public DataReceiveListener listener;
    public EventHandler eventHandler;


    public AfibEventProcessor(Device mDevice, DataReceiveListener mListener, boolean flash) {
        super(mDevice, flash);
        this.listener = mListener;
        eventHandler = new EventHandler(flash);
    }


    /**
     * Rejects samples lacking any of the three fields before deferring to the superclass checks.
     */
    @Override
    public boolean isValidSample(SampleData data) {
        Long millis = data.getData(DataType.DataKey.time);
        int[] rriArray = data.getData(DataType.DataKey.rri);
        Boolean isActive = data.getData(DataType.DataKey.activity);
        if (millis == null) {
            return false;
        }
        if (isActive == null) {
            return false;
        }
        if (ListUtils.isEmpty(rriArray)) {
            return false;
        }
        return super.isValidSample(data);
    }

    /**
     * Returns the same sample so later stages still receive it.
     */
    @Override
    public SampleData processSample(SampleData data) {
        this.eventHandler.addEventData(this.device,data,listener);
        return data;
    }


}
