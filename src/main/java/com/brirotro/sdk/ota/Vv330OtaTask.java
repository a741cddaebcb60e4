package com.brirotro.sdk.ota;

import android.content.Context;

import androidx.annotation.NonNull;

import com.brirotro.sdk.model.Device;

/**
 * Updates a patch that already runs BLE 4.2 firmware (2.0.0 and above): connected first, then DFU at its own address.
 */
public class Vv330OtaTask extends VvOtaTask {

    public Vv330OtaTask(@NonNull Context mContext, Device device) {
        super(mContext, device);
    }

    @Override
    public String getTaskName() {
        return "VV330_BLE42_to_BLE42";
    }
}
