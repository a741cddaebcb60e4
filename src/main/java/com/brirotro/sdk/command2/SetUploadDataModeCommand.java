/*
 * Sets the device's upload data mode to a value from 0 to 5. isParameterOK validates the Integer
 * under UPLOAD_DATA_MODE_KEY, and doWriteCharacter allows only non-old-ack devices on supported
 * firmware newer than 2.2.3. getRequestData places the mode in slot 3 of a six-slot frame with
 * command 72. onResponse completes without a result once a seven-byte ack echoing 72 arrives.
 */
package com.brirotro.sdk.command2;

import androidx.annotation.NonNull;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.base.ReadHelper;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.command.base.CommandAllType;
import com.brirotro.sdk.common.utils.ByteUtils;
import com.brirotro.sdk.common.utils.VersionUtils;
import com.brirotro.sdk.vv330.FirmwareChecker;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceInfoUtils;

import java.util.UUID;

public class SetUploadDataModeCommand extends RealCommand {
    public static final String UPLOAD_DATA_MODE_KEY = "uploadDataMode";

    public SetUploadDataModeCommand(@NonNull Device device, @NonNull CommandRequest request, @NonNull Callback complete) {
        super(device, request, complete);
    }

    @Override
    public void doWriteCharacter(UUID service, UUID characteristic) {
        String fwVersion = DeviceInfoUtils.getFwVersion(device);
        // Same gate as the data-stream read: 2.2.3 is rejected, 2.2.4 passes.
        if (ReadHelper.isOldAck(device)
                || !FirmwareChecker.isFirmwareSupported(DeviceInfoUtils.getFwVersion(device), device.getModel())
                || VersionUtils.compareVersion(fwVersion, "2.2.3") <= 0) {
            String message = "unsupported command, fwVersion = " + fwVersion;
            onError(4024, message);
            return;
        }

        super.doWriteCharacter(service, characteristic);
    }

    @Override
    public byte[] getRequestData() {
        // Cast without its own check; it depends on the value already being an Integer, else
        // unboxing throws.
        int uploadDataMode = (int) params.get(UPLOAD_DATA_MODE_KEY);
        int[] input = new int[6];
        input[0] = 255;
        input[1] = 254;
        input[2] = 72;
        input[3] = uploadDataMode;

        initCheckSum(input);

        return ByteUtils.intArray2ByteArray(input);
    }

    @Override
    public int getType() {
        return CommandAllType.writeUploadDataMode;
    }

    @Override
    public boolean isParameterOK() {
        boolean result = isTypeParameterOK(Integer.class, params.get(UPLOAD_DATA_MODE_KEY), UPLOAD_DATA_MODE_KEY);
        if (!result) return false;
        int uploadDataMode = (int) params.get(UPLOAD_DATA_MODE_KEY);
        // Accepts exactly the integers 0 through 5; for example, 6 or -1 triggers error 5000 and
        // isParameterOK returns false.
        if (uploadDataMode != 0
                && uploadDataMode != 1
                && uploadDataMode != 2
                && uploadDataMode != 3
                && uploadDataMode != 4
                && uploadDataMode != 5
        ) {
            onError(5000, UPLOAD_DATA_MODE_KEY + " must be one of "
                    + "[" + "0, 1, 2, 3, 4, 5" + "]"
                    + ", input " + UPLOAD_DATA_MODE_KEY + " = " + uploadDataMode);
            return false;
        }
        return true;
    }

    @Override
    public void onResponse(byte[] data) {
        // The reply is a generic ack frame, type 10 in byte 2, so byte 3 is what ties it to this
        // command.
        if (data != null && data.length == 7
                && (data[0] & 255) == 255
                && (data[1] & 255) == 254
                && (data[2] & 255) == 10//10==ack_type
                && (data[3] & 255) == 72//72==set_upload_data_mode
        ) {
            onComplete();
            return;
        }
        onDataParseError(data);
    }

}
