/*
 * Asks the device to start patch mode and announces success on the event bus. doWriteCharacter
 * accepts only firmware at or above 2.3.0.0003 on a VV330_1 model, with no ack-style or
 * FirmwareChecker test. The base class then writes a ten-slot frame with command 87 and value 2.
 * When the seven-byte ack echoing 87 arrives, onResponse posts a PatchModeEvent carrying the
 * device and then completes.
 */
package com.brirotro.sdk.command2;

import androidx.annotation.NonNull;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.common.utils.ByteUtils;
import com.brirotro.sdk.common.utils.EventBusHelper;
import com.brirotro.sdk.common.utils.VersionUtils;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceInfoUtils;
import com.brirotro.sdk.model.DeviceModel;
import com.brirotro.sdk.utils.GSON;

import java.util.UUID;

public class StartPatchModeCommand extends RealCommand {

    public static final String TEST_MODE_KEY = "testMode";
    public static final String BEGIN_TIME_KEY = "beginTime";

    public StartPatchModeCommand(@NonNull Device device, @NonNull CommandRequest request, @NonNull Callback complete) {
        super(device, request, complete);
    }

    @Override
    public void doWriteCharacter(UUID service, UUID characteristic) {
        String fwVersion = DeviceInfoUtils.getFwVersion(device);
        // Version is tested first: old firmware reports the params as JSON, while new firmware on
        // another model reports the model instead.
        if (VersionUtils.compareVersion(fwVersion, "2.3.0.0003") >= 0) {
            if (device.getModel() != DeviceModel.VV330_1) {
                onError(4024, "only support patch mode VV330_1. current = " + device.getModel());
                return;
            }
            super.doWriteCharacter(service, characteristic);
            return;
        }
        onError(4024, "unsupported command, params = " + GSON.toJson(params)
                + ", fwVersion = " + fwVersion);
    }

    @Override
    public byte[] getRequestData() {
        // Slots 4 through 9 stay zero; only the header, the command and the fixed value 2 are set.
        int[] input = new int[10];
        input[0] = 255;
        input[1] = 254;
        input[2] = 87;
        input[3] = 2;

        initCheckSum(input);

        return ByteUtils.intArray2ByteArray(input);
    }

    @Override
    public int getType() {
        return 2033;
    }

    @Override
    public void onResponse(byte[] data) {
        if (data != null && data.length == 7
                && (data[0] & 255) == 255
                && (data[1] & 255) == 254
                && (data[2] & 255) == 10//10==ack_type
                && (data[3] & 255) == 87//87==start_patch_mode
        ) {
            // Posted before onComplete; the event holds this command's device reference.
            EventBusHelper.getDefault().post(new PatchModeEvent(device));
            onComplete();
            return;
        }
        onDataParseError(data);
    }

    /**
     * Event type carrying the device whose patch-mode start was acknowledged.
     */
    public static class PatchModeEvent {
        public Device device;

        public PatchModeEvent(Device device) {
            this.device = device;
        }

    }

}
