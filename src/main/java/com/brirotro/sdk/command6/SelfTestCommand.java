/*
 * Runs a device self-test and maps its two-byte result code to either battery information or an
 * error code. On success, the battery bytes go to the device master's stream protocol, whose
 * result is returned under the key batteryInfo. Codes 1 and 2 report specific test failures.
 */
package com.brirotro.sdk.command6;

import androidx.annotation.NonNull;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.common.utils.ByteUtils;
import com.brirotro.sdk.model.Device;

import java.util.HashMap;
import java.util.Map;

public class SelfTestCommand extends RealCommand {


    public SelfTestCommand(@NonNull Device device, @NonNull CommandRequest request, @NonNull Callback callback) {
        super(device, request, callback);
    }

    @Override
    public byte[] getRequestData() {
        int[] result = new int[]{0xff, 0xfe, 14, 0, 0};
        initCheckSum(result);
        return ByteUtils.intArray2ByteArray(result);
    }

    @Override
    public int getType() {
        return 1005;
    }

    @Override
    public void onResponse(byte[] response) {

        // response[2] is compared as a signed byte, which equals the unsigned value for 9.
        if (response == null || response.length != 11 || response[2] != 9) {
            onDataParseError(response);
            return;
        }
        Map<String, Object> data = new HashMap<>();
        // Each byte becomes hex without padding, and the two strings are joined before parsing in
        // base 16. For example, bytes 0x00 and 0x02 give "0"+"2" = "02", which is 2 and leads to
        // the flash test error.
        int testResultCode = Integer.parseInt(Integer.toHexString(response[3] & 0xFF) +
                Integer.toHexString(response[4] & 0xFF), 16);
        if (testResultCode == 0) {
            // Battery left, voltage and a two-byte total time sit at indices 5 to 8.
            // getBatteryInfo decides how they are read.
            byte batteryLeft = response[5];
            byte batteryVoltage = response[6];
            byte[] totalTime = new byte[]{response[7], response[8]};
            Object batteryInfo = getEcgDeviceMaster().streamProtocol.getBatteryInfo(batteryLeft, batteryVoltage, totalTime);
            data.put("batteryInfo", batteryInfo);
            onComplete(data);
        } else if (testResultCode == 1) {
            onError(4102, "patch acc test error");
        } else if (testResultCode == 2) {
            onError(4101, "patch flash test error");
        } else {
            // Any code other than 0, 1 or 2 ends here.
            onError(4013, "selfTest unknown failure");
        }
    }

}
