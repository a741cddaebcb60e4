package com.brirotro.sdk.ota;

import android.content.Context;

import androidx.annotation.NonNull;

import com.brirotro.sdk.model.Device;

/**
 * The first file of a two-step patch update, sent through the VV flow of VvOtaTask.
 */
public class DfuStepFirstOtaTask extends VvOtaTask {

    public DfuStepFirstOtaTask(@NonNull Context mContext, Device device) {
        super(mContext, device);
    }

    @Override
    public String getTaskName() {
        return "VV_DFU_step1";
    }
}
