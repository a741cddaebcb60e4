/*
 * Runs the base OTA flow unchanged and only replaces the task name shown in its log lines.
 */
package com.brirotro.sdk.ota;

import android.content.Context;

import androidx.annotation.NonNull;

import com.brirotro.sdk.model.Device;

public class StandardBle42OtaTask extends OtaTask {

    public StandardBle42OtaTask(@NonNull Context mContext, Device device) {
        super(mContext, device);
    }

    @Override
    public String getTaskName() {
        return "Standard_BLE42_to_BLE42";
    }
}
