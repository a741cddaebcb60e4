/*
 * Builds a flash data status request frame and turns the device's reply into a map passed to
 * onComplete. The frame is five int slots: the first three are 0xFF, 0xFE and 0x0D, and
 * initCheckSum runs on the array before ByteUtils converts it to bytes. onResponse chooses between
 * a 17-byte reply layout and an older 7-byte one based on the device's acknowledgement format and
 * firmware version. Both parsers send null, wrongly sized, or non-0x08 replies to
 * onDataParseError.
 */
package com.brirotro.sdk.command6;

import androidx.annotation.NonNull;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.base.ReadHelper;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.common.utils.ByteUtils;
import com.brirotro.sdk.common.utils.VersionUtils;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceInfoUtils;
import com.brirotro.sdk.utils.TimeUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 闪存Data状态检测
 */
public class CheckFlashDataStatusCommand extends RealCommand {

    public CheckFlashDataStatusCommand(@NonNull Device device, @NonNull CommandRequest request, @NonNull Callback callback) {
        super(device, request, callback);
    }

    @Override
    public byte[] getRequestData() {
        int[] sendData = new int[5];
        sendData[0] = 0xFF;
        sendData[1] = 0xFE;
        sendData[2] = 0x0D;
        initCheckSum(sendData);
        return ByteUtils.intArray2ByteArray(sendData);
    }

    @Override
    public int getType() {
        return 1001;
    }

    @Override
    public void onResponse(byte[] result) {
        LogUtils.d("CheckFlashDataStatus: fwVersion= " + DeviceInfoUtils.getFwVersion(device));
        // isOldAck is tested first, so the firmware comparison only decides for devices not on the
        // old acknowledgement format. A result of 0 or more, meaning firmware at or above
        // 1.2.1.0027, selects the 17-byte layout.
        if (!ReadHelper.isOldAck(device) && VersionUtils.compareVersion(DeviceInfoUtils.getFwVersion(device), "1.2.1.0027") >= 0) {
            parseFlashDataStatus(result);
            return;
        } else {
            parseLegacyFlashStatus(result);
        }
    }

    public final void parseFlashDataStatus(byte[] result) {
        if (result == null || result.length != 17) {
            onDataParseError(result);
            return;
        }
        // Byte 2 is cast without masking, so it stays signed; 0x08 is below 0x80, so the
        // comparison is unaffected.
        int type = (int) result[2];
        if (type != 0x08) {
            onDataParseError(result);
            return;
        }
        Map<String, Object> map = new HashMap<>();
        // Each field is four bytes passed to TimeUtils.bytes2Time: bytes 3–6 go to totalNumber,
        // 7–10 to number and 11–14 to seconds. Bytes 15 and 16 are not read.
        long time1 = TimeUtils.bytes2Time(result[7], result[8], result[9], result[10]);
        long totalTime = TimeUtils.bytes2Time(result[3], result[4], result[5], result[6]);
        long time2 = TimeUtils.bytes2Time(result[11], result[12], result[13], result[14]);
        map.put("number", time1);
        map.put("totalNumber", totalTime);
        map.put("seconds", time2);
        onComplete(map);
    }

    public final void parseLegacyFlashStatus(byte[] result) {
        if (result == null || result.length != 7) {
            onDataParseError(result);
            return;
        }
        int type = ((int) result[2]);
        if (type == 0x08) {
            Map<String, Object> map = new HashMap<>();
            // Big-endian 16-bit count from bytes 3 and 4, each masked so a byte above 0x7F is not
            // sign-extended; e.g. 0x01 and 0x2C give 256 + 44 = 300. It is widened to long so
            // "number" has the same type as in the 17-byte layout.
            int dataPackageCount = (result[3] & 0xFF) << 8 | result[4] & 0xFF;
            map.put("number", (long) dataPackageCount);
            onComplete(map);
        } else {
            onDataParseError(result);
        }
    }

}
