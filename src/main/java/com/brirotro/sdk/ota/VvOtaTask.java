/*
 * Adds an optional connection step before DFU. startDfu first announces the start. When
 * shouldConnectFirst holds and VitalClient reports the device as not connected, it connects and
 * runs prepareAndStart once the device is ready, failing with the connect error otherwise; in
 * every other case it calls prepareAndStart directly.
 */
package com.brirotro.sdk.ota;

import android.content.Context;

import androidx.annotation.NonNull;

import no.nordicsemi.android.dfu.DfuServiceListenerHelper;
import com.brirotro.sdk.VitalClient;
import com.brirotro.sdk.ble.BluetoothConnectListener;
import com.brirotro.sdk.device7.DeviceNameMatcher;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceInfoUtils;

public class VvOtaTask extends OtaTask {

    public static final String VV_OTA_NAME = "VV_OTA";


    public VvOtaTask(@NonNull Context mContext, Device device) {
        super(mContext, device);
    }

    @Override
    public void startDfu() {
        start();
        if (shouldConnectFirst()) {
            if (!VitalClient.getInstance().isConnected(device)) {
                connectDevice(new BluetoothConnectListener() {
                    @Override
                    public void onStart(Device device) {
                    }

                    @Override
                    public void onDeviceReady(Device device) {
                        prepareAndStart();
                    }

                    @Override
                    public void onError(Device device, int errorCode, String s) {
                        fail(errorCode, s);
                    }
                });
            } else {
                prepareAndStart();
            }
        } else {
            prepareAndStart();
        }
    }

    public boolean shouldConnectFirst() {
        // No connection is made for a device that DeviceInfoUtils reports as Checkme O2, or for
        // one whose name DeviceNameMatcher accepts as a DFU target name.
        if (DeviceInfoUtils.isCheckmeO2(device)) {
            return false;
        }
        return !DeviceNameMatcher.isDfuTargetName(device.getName());
    }

    public void prepareAndStart() {
        // Does not call start again, because startDfu has already done so before reaching here.
        if (checkFile && !isFileSupported()) {
            fail(4039, "not supported file: " + firmwareFile.getName());
            return;
        }
        DfuServiceListenerHelper.registerProgressListener(VitalClient.getInstance().getAppContext(), this, otaMac);
        launchDfuService();
    }
}
