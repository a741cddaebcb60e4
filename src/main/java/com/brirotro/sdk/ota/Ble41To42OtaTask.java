package com.brirotro.sdk.ota;

import android.content.Context;

import androidx.annotation.NonNull;

import com.brirotro.sdk.model.Device;

/**
 * Moves a patch from BLE 4.1 to BLE 4.2 firmware. The device still runs 4.1 firmware, so the update takes the 4.1 way of Vv310OtaTask.
 */
public class Ble41To42OtaTask extends Vv310OtaTask {

    public Ble41To42OtaTask(@NonNull Context mContext, Device device) {
        super(mContext, device);
    }

    @Override
    public String getTaskName() {
        return "VV_BLE41_to_BLE42";
    }
}
