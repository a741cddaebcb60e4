/*
 * Asks the device for its information and turns the JSON text of the reply into a map for the
 * callback. The request is a frame for command 20 with no payload; BaseCommand assembles the reply
 * and calls onRealParser with its payload.
 */
package com.brirotro.sdk.command.checkmeo2.command;

import com.google.gson.reflect.TypeToken;
import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.command.checkmeo2.PackageData;
import com.brirotro.sdk.command.checkmeo2.base.BaseCommand;
import com.brirotro.sdk.command.checkmeo2.base.CommandType;
import com.brirotro.sdk.command.checkmeo2.utils.CRC8;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.utils.GSON;
import com.brirotro.sdk.utils.LogCommon;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

public class GetDeviceInfo extends BaseCommand {

    /**
     * Type token that makes the parser build a LinkedHashMap<String, Object>, so the device's key
     * order is kept.
     */
    private static Type sMapType = new TypeToken<LinkedHashMap<String, Object>>() {
    }.getType();

    public GetDeviceInfo(Device device, CommandRequest request, Callback callback) {
        super(device, request, callback);
    }

    @Override
    public byte[] getRequestData() {
        // Same bytes as getEmptyRequest(20): -86, 20, -21, four zero bytes, then the CRC8.
        PackageData packageData = new PackageData();
        packageData.addBytes((byte) -86);
        packageData.addBytes((byte) 20);
        packageData.addBytes((byte) -21);
        packageData.addBytes(BaseCommand.getLittleEndian(0));
        packageData.addBytes(BaseCommand.getLittleEndian(0));
        packageData.addBytes((byte) CRC8.crc8(packageData.getData()));
        return packageData.getData();
    }

    @Override
    public int getType() {
        return CommandType.getDeviceInfo;
    }

    @Override
    public void onRealParser(PackageData response) {
        // trim strips leading and trailing characters up to the space, including any zero padding
        // after the JSON.
        String jsonStr = new String(response.buf).trim();
        try {
            Map<String, Object> info = GSON.fromJson(jsonStr, sMapType);

            // CurState is dropped from the result whatever its value.
            if (info.containsKey("CurState")) {
                info.remove("CurState");
            }

            onComplete(info);

        } catch (Exception e) {
            LogUtils.e("RealCommand", e, LogCommon.getPrefix(device) + ", error: ");
            onError(3200, e.getMessage() + ", json str: " + jsonStr);
        }
    }
}
